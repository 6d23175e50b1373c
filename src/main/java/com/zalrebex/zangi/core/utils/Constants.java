package com.zalrebex.zangi.core.utils;

/**
 * Preference keys of the sign-in, PIN and push registration screens.
 */
public final class Constants {

    private Constants() {
    }

    public static final String CHANGED_DISPLAY_NAME = "CHANGED_DISPLAY_NAME";
    public static final String CODE_ALREADY_SENT = "CODE_ALREADY_SENT";
    public static final String CODE_RESEND_TIMEOUT = "CODE_RESEND_TIMEOUT";
    public static final String GCM_APP_VERSION = "GCM_APP_VERSION";
    public static final String GCM_REG_EXPIRATION_TIME = "GCM_REG_EXPIRATION_TIME";
    public static final String GCM_REG_ID = "GCM_REG_ID";
    public static final String GCM_SDK_VERSION = "GCM_SDK_VERSION";
    public static final String LAST_CODE_REQUEST_NUMBER = "LAST_CODE_REQUEST_NUMBER";
    public static final String LAST_CODE_REQUEST_TIME = "LAST_CODE_REQUEST_TIME";
    public static final String LAST_PIN_REQUEST_TIME = "LAST_PIN_REQUEST_TIME";
    public static final String NEW_VERIFY_NUMBER = "NEW_VERIFY_NUMBER";
    /** Default of the stored password when none was saved. */
    public static final String PASSWORD = "";
    public static final String PIN_BY_CALL = "PIN_BY_CALL";
    public static final String PIN_TIMER_ACTIVE = "PIN_TIMER_ACTIVE";
    public static final String PIN_TIMER_PAUSE_TIME = "PIN_TIMER_PAUSE_TIME";
    public static final String PIN_TIMER_SAVED_AT = "PIN_TIMER_SAVED_AT";
    public static final String PIN_TIMER_SECONDS = "PIN_TIMER_SECONDS";
    public static final String PIN_TIMER_STARTED = "PIN_TIMER_STARTED";
    public static final String PIN_TIMER_START_TIME = "PIN_TIMER_START_TIME";
    public static final String PIN_TIMER_STATE = "PIN_TIMER_STATE";
    public static final String PIN_VALID_TIME = "PIN_VALID_TIME";
    public static final String REAL_SCREEN_HEIGHT_KEY = "REAL_SCREEN_HEIGHT";
    public static final String SCREEN_SIZE = "SCREEN_SIZE";
    public static final String SELECTED_COUNTRY_CODE = "SELECTED_COUNTRY_CODE";
    public static final String USE_EXISTING_PIN = "USE_EXISTING_PIN";
    public static final String VERIFY_OWN_NUMBER = "VERIFY_OWN_NUMBER";

    // One value read and written under several names.
    public static final String REG_ID = GCM_REG_ID;
    public static final String AUDIO_PIN_SELECTED = PIN_BY_CALL;
    public static final String IS_AUDIO_PIN = PIN_BY_CALL;
    public static final String COUNTRY_LIST_ACTION = AppConstants.COUNTRY_LIST_ACTION;
    public static final String COUNTRY_LIST_MODE = AppConstants.COUNTRY_LIST_MODE;
    public static final String RECENT_ITEM = AppConstants.RECENT_CALL_EXTRA;
    public static final String SELECTED_TAB = AppConstants.HOME_TAB_INDEX;
    public static final String SHARED_MEDIA_NUMBERS = AppConstants.SHARED_MEDIA_NUMBERS;
}
