/*
 * Runs the dial pad: keypad taps build a number of at most 15 characters in a non-editable field,
 * and the field's text watcher updates the underline colour, the add and delete buttons,
 * focusability and font size after each change. The options button opens a dialog that leads to an
 * audio or video call, a chat, a call-out through callOutNumber or a callback through
 * startDialing. Every call path saves the dialled number under one preference key, and an empty
 * field is refilled from that key. That key, together with the FROM_CALL_ACTIVITY flag, restores
 * the number when the view is created or resumed after a call.
 */
package com.zalrebex.wizzy.screens.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.DialerAlertDialogAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.text.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;

/**
 * The fragment is usable only after onCreateView, which assigns every view field that the
 * listeners and helpers dereference.
 */
public class DialerScreen extends BaseCallFragment {
    private static String TAG = DialerScreen.class.getCanonicalName();
    Animation zoomInAnimation;
    Animation zoomOutAnimation;
    private ImageView lineImage;
    private AudioManager audioManager;
    private FrameLayout addButton;
    private ImageView deleteButton;
    private EditText numberField;
    private View mainDialerLayout;
    private String lastNumber;
    private ProgressBar progressBar;
    /**
     * Holds the field's text size from the layout, captured at the end of onCreateView, and acts
     * as the upper limit for adjustTextSize. While it is still 0, adjustTextSize returns at once
     * for any positive size.
     */
    private float defaultTextSize = 0;
    private RelativeLayout progressLayout;
    private InputMode inputMode;
    private LinearLayout buttonsLayout;
    /**
     * Both services are fetched once in the constructor from the application instance, so they
     * exist before any view is created.
     */
    private final AppSettings appSettings;
    private final Preferences preferences;

    public DialerScreen() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.DIALER_T);
        this.appSettings = getAppInstance().getMessagingService();
        this.preferences = getAppInstance().getPreferences();
        // Nothing in this class changes this mode, so the text watcher's focus toggling always
        // applies here.
        this.inputMode = InputMode.Numbers;
    }

    public TextWatcher textWatcher;

    /**
     * Callback path: it saves the typed number, shows the progress overlay and asks makeCallback
     * to place the request. If makeCallback returns false, hideProgress restores the dialer,
     * because nothing else would remove the overlay. An empty field is filled with the last saved
     * number instead, or a toast asks for a number.
     */
    private void startDialing() {
        lastNumber = numberField.getText().toString();
        if (lastNumber.length() > 0) {
            preferences.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", lastNumber, true);
            showCallBackProgress(progressLayout, mainDialerLayout, progressBar);
            if(!makeCallback(lastNumber, progressLayout, mainDialerLayout)) {
                hideProgress();
            }
        } else {
            if (numberField.length() > 0) {
                if (PhoneNumberUtils.normalizeNumber(numberField.getText().toString(), initAdapter()) != null) {
                    preferences.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);
                    if (!getConnectionService().isConnected()) {
                        showToastResource(R.string.not_connected_system_error);
                    }
                } else {
                    showToastResource(R.string.invalid_number);
                }
            } else {
                if (preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                    numberField.setText(preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                } else {
                    showToastResource(R.string.please_enter_calling_number);
                }
            }
        }
    }

    /**
     * Undoes the callback progress state by hiding the overlay and re-enabling the home tab bar
     * and the dialer layout, so the user can dial again.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeTabsFragment.tabWidget.setEnabled(true);
        setViewEnabled(mainDialerLayout, true);
    }

    /**
     * Each button's tag holds its key code: 0–9 are digits, 10 is '*', 11 is '#', 12 clears the
     * field when the settings service is enabled, and 15 deletes. Any other value plays a DTMF
     * tone and is appended.
     */
    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        public void onClick(View v) {
            int pos;
            pos = Integer.parseInt(v.getTag().toString());
            lastNumber = numberField.getText().toString();
            if (pos == 12) {
                if (appSettings.isEnabled() && !StringUtils.isEmpty(lastNumber)) {
                    numberField.setText(StringUtils.emptyString());
                }
            } else if (pos == 15) {
                // A cursor at position 0 is treated as the end of the text. For example, "123"
                // with the selection at 0 gives position 3, so '3' is removed and the cursor lands
                // at 2. As a result, backspace never deletes from the very start.
                int position = numberField.getSelectionStart();
                if (position == 0) {
                    position = numberField.length();
                }
                getAppInstance().getCallAudio().setDeleteSound(R.raw.delete);
                getAppInstance().getCallAudio().playDeleteSound();
                if (position > 0) {
                    StringBuffer stringBuffer = new StringBuffer(lastNumber);
                    stringBuffer.delete(position - 1, position);
                    numberField.setText(stringBuffer.toString());
                    numberField.setSelection(position - 1);
                }
            } else {
                getAppInstance().getCallAudio().playDtmf(pos);
                String val = "";
                if (pos == 10) {
                    val = "*";
                } else if (pos == 11) {
                    val = "#";
                } else {
                    val = Integer.toString(pos);
                }
                appendDigit(val);
            }
        }
    };

    /**
     * Shrinks or grows the field's font in 2 px steps by recursion, measuring the text with a
     * Paint at the current size each time. The target width is seven eighths of the field width,
     * e.g. 800 px measured gives 800 - 100 = 700 px available. When text grows (increase true), it
     * shrinks while the text is wider than that and the size is above 2. When text shrinks, it
     * grows while the text is narrower, stopping once the size reaches defaultTextSize.
     */
    private void adjustTextSize(String str, boolean increase) {
        Paint textPaint = new Paint();
        Rect textBounds = new Rect();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberField.getTextSize());
        textPaint.getTextBounds(str, 0, str.length(), textBounds);
        int width = Math.abs(textBounds.left + textBounds.right);
        int fullScreenWidth = numberField.getMeasuredWidth();
        int availableSpace = fullScreenWidth - fullScreenWidth / 8;
        if (availableSpace < 0) {
            return;
        }
        float textSize = numberField.getTextSize();
        if (textSize < 2) {
            return;
        }
        // Sizes above the captured default are never adjusted. This also makes the call a no-op
        // before defaultTextSize is set.
        if (textSize > defaultTextSize) {
            return;
        }
        if (increase) {
            if (width > availableSpace && textSize > 2) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
                adjustTextSize(str, true);
            }
        } else {
            if (numberField.getTextSize() >= defaultTextSize) {
                return;
            }
            if (width < availableSpace) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 2);
                adjustTextSize(str, false);
            }
        }
    }

    /**
     * Inserts at the cursor rather than appending and moves the cursor one place past the
     * insertion. When the field already holds 15 characters the input is silently dropped, e.g. a
     * 16th digit or a long-press '+'.
     */
    private void appendDigit(String digit) {
        int cursor = numberField.getSelectionStart();
        StringBuilder builder = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 15) {
            builder.insert(cursor, digit);
            numberField.setText(builder.toString());
            numberField.setSelection(cursor + 1);
        }
    }

    /**
     * Bound to the button tagged 13: a non-empty number opens the call options dialog, and an
     * empty field is refilled with the last saved number with the cursor moved to the end.
     */
    private final View.OnClickListener videoListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (numberField.length() > 0) {
                showCallOptions(numberField.getText().toString(), getActivity());
            } else {
                numberField.setText(preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                numberField.setSelection(numberField.length());
            }
        }
    };

    /**
     * Call-out path: PhoneNumberUtils.normalizeNumber returning null marks the number invalid.
     * Only with a valid number and a live connection does it set CALL_OUT_ACTION to true and call
     * startCall with both the raw and the normalized number. An empty field is refilled from the
     * last saved number rather than dialled.
     */
    private void callOutNumber() {
        if (numberField.length() > 0) {
            if (PhoneNumberUtils.normalizeNumber(numberField.getText().toString(), initAdapter())!= null) {
                preferences.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);
                if (!getConnectionService().isConnected()) {
                    showToastResource(R.string.not_connected_system_error);
                } else {
                    preferences.putBoolean("CALL_OUT_ACTION", true);
                    startCall(numberField.getText().toString(), PhoneNumberUtils.normalizeNumber(numberField.getText().toString(), initAdapter()), true);
                }
            } else {
                showToastResource(R.string.invalid_number);
            }
        } else {
            if (preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                numberField.setText(preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showToastResource(R.string.please_enter_calling_number);
            }
        }
    }

    /**
     * Builds a five-entry list whose order must stay aligned with the icon array and with the
     * index checks in the click handler: 0 audio, 1 video, 2 chat, 3 call out, 4 callback.
     */
    public void showCallOptions(final String number, final Context context) {
        Context cc = ZangiMainApplication.getContext();
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(context);
        alertDialog.setTitle(number);
        String[] lst = {cc.getString(R.string.call_from_message), cc.getString(R.string.video_call), cc.getString(R.string.message_from_message)
                , cc.getString(R.string.call_out_from_message), cc.getString(R.string.call_back_from_message) };
        alertDialog.setAdapter(new DialerAlertDialogAdapter(lst, ZangiMainApplication.getContext(),
                new int[]{R.drawable.numpad_audiocall, R.drawable.numpad_videocall, R.drawable.numpad_message, R.drawable.numpad_zangi_out, R.drawable.numpad_callback}),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Audio Call
                        if (i == 0) {
                            // Audio and video differ only in the selection mode set before
                            // callContact. Both save the number and then clear the field.
                            setSelectionMode(false);
                            callContact(number);
                            preferences.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                            numberField.setText("");
                        }
                        // Video Call
                        if (i == 1) {
                            setSelectionMode(true);
                            callContact(number);
                            preferences.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                            numberField.setText("");
                        }
                        // Chat
                        if (i == 2) {
                            startConversation(number, number, null, false);
                        }
                        // Call Out
                        if (i == 3) {
                            callOutNumber();
                        }
                        // Call Back
                        if (i == 4) {
                            startDialing();
                        }
                    }
                });
        // The dialog must be shown before its title views exist. The platform title divider and
        // title are looked up by resource identifier and tinted with the app colour. The divider
        // is checked for null because it may be absent from the dialog's layout.
        Dialog dialog = alertDialog.show();
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) dialog.findViewById(textViewId);
        tv.setTextColor(getResources().getColor(R.color.app_main_color));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate dialer
        int layout = R.layout.screen_tab_dialer;
        // Wires the key buttons with their display labels and numeric tags for keypadListener,
        // while the options button gets videoListener.
        View rootView = inflater.inflate(layout, container, false);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        numberField = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_menu);
        if (Build.VERSION.SDK_INT > 15) {
            numberField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        zoomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        lineImage = (ImageView) rootView.findViewById(R.id.line_image);
        zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in2);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button0, "0", "+", 0, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button1, "1", "", 1, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button2, "2", "ABC", 2, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button3, "3", "DEF", 3, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button4, "4", "GHI", 4, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button5, "5", "JKL", 5, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button6, "6", "MNO", 6, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button7, "7", "PQRS", 7, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button8, "8", "TUV", 8, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button9, "9", "WXYZ", 9, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button_shape, "#", "", 11, keypadListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button_star, "*", "", 10, keypadListener);
        ViewUtils.setClickTagById(rootView, R.id.screen_tab_dialer_button_del, 15, keypadListener);
        ViewUtils.setClickTagById(rootView, R.id.screen_tab_dialer_button_video, 13, videoListener);
        addButton = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButton = (ImageView) rootView.findViewById(R.id.screen_tab_dialer_button_del);
        mainDialerLayout = rootView.findViewById(R.id.main_dialer_layout);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        // The field starts non-focusable. The watcher makes it focusable, including in touch mode,
        // only while it holds text.
        numberField.setFocusable(false);
        numberField.addTextChangedListener(textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this change. A setText to a
                // non-empty value gives count > 0, which turns the underline green and shows the
                // add and delete buttons. Clearing gives count 0, which greys the line and hides
                // both buttons.
                if (count > 0) {
                    lineImage.setBackgroundColor(Color.parseColor("#9dc02e"));
                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    lineImage.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    addButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                if (inputMode == InputMode.Numbers) {
                    boolean isgt = numberField.getText().toString().length() > 0;
                    numberField.setFocusableInTouchMode(isgt);
                    numberField.setFocusable(isgt);
                }
                // The watcher is detached around the resize and reattached afterwards, so the font
                // adjustment runs without this listener being called again.
                numberField.removeTextChangedListener(textWatcher);
                // A net gain in characters means the text grew and may need shrinking. For
                // example, setText from "12" to "123" gives count 3 and before 2, so increase is
                // true.
                boolean adjusted = count - before > 0 ? true : false;
                adjustTextSize(numberField.getText().toString(), adjusted);
                numberField.addTextChangedListener(textWatcher);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Long-pressing 0 inserts '+' at the cursor, subject to the same 15-character limit as
        // typed digits.
        rootView.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                appendDigit("+");
                return true;
            }
        });

        rootView.findViewById(R.id.screen_tab_dialer_button_del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberField.setText("");
                return true;
            }
        });

        // Passes the typed number to HomeActivity to open the native contact screen. It does
        // nothing while the field is empty.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (numberField.length() > 0) {
                    ((HomeActivity) getActivity()).startNativeContactActivity(true, numberField.getText().toString());
                }
            }
        });
        // When returning from a call, the saved number is restored here. This happens before
        // defaultTextSize is captured, so the watcher's resize step returns early on this first
        // setText.
        if (preferences.getBoolean("FROM_CALL_ACTIVITY", false)) {
            numberField.setText(preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }
        defaultTextSize = numberField.getTextSize();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag is reset after the saved number is restored, so it is reapplied only once per
        // return from a call. The clear before setText is skipped for a single character, since
        // setText replaces the text anyway.
        super.onResume();
        hideKeyboard(numberField);
        if (preferences.getBoolean("FROM_CALL_ACTIVITY", false)) {
            if (numberField.getText().length() > 1) {
                numberField.getText().clear();
            }
            numberField.setText(preferences.getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            preferences.putBoolean("FROM_CALL_ACTIVITY", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    enum InputMode {
        Numbers, Text
    }

}
