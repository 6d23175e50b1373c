/*
 * Shows the settings screen: a referral code row, a language picker, and links to the chat,
 * privacy and referral screens. The language dialog and changeLanguage take the same steps as on
 * the more tab: save the code, rewrite the resource locale, finish the base activity, then end the
 * process. The constructor takes the preferences and registration service from the notification
 * engine singleton.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.LanguageAlertListAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.wizzy.model.LinkItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends BaseCallFragment {
  private RelativeLayout chatSettingsLayout;
  private RelativeLayout privacySettingsLayout;
  private RelativeLayout referralCodeLayout;
  private TextView referralCodeText;
  private RelativeLayout languageLayout;
  /**
   * Both are fetched once in the constructor from the notification engine singleton and stay fixed
   * for the fragment's lifetime.
   */
  private final Preferences userSettings;
  private final MessageStore profileService;
  Locale locale;

  public SettingsFragment() {
    // Registers this screen's tag under the more screen type; TAG is static, so it is set before
    // the constructor runs.
    setPendingNumber(TAG);
    setCurrentScreen(ScreenType.MORE_T);
    userSettings = NotificationEngine.getInstance2().getPreferences();
    profileService = NotificationEngine.getInstance2().getRegistrationService();
  }

  /**
   * Titles and codes are paired by index, so the code array needs at least as many entries as the
   * title array. The item whose code equals the saved code is enabled; the saved code is "default"
   * when nothing is stored.
   */
  private void showLanguageDialog() {
    List<LinkItem> languageItems = new ArrayList<LinkItem>();
    String[] mTitles = getResources().getStringArray(R.array.language_arrays);
    String[] lang_code = getResources().getStringArray(R.array.language_cod);
    String l_code = getNavigator().getString(AppConstants.LANGUAGE_CODE, "default");
    for (int i = 0; i < mTitles.length; i++) {
      LinkItem item = new LinkItem();
      item.setTitle(mTitles[i]);
      item.setUrl(lang_code[i]);
      if (l_code.equals(lang_code[i])) {item.setEnabled(true);}
      else {item.setEnabled(false);}
      languageItems.add(item);
    }

    LanguageAlertListAdapter adapter = new LanguageAlertListAdapter(languageItems, getActivity());
    AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
    alertDialog.setTitle(R.string.zangi_language);
    alertDialog.setCancelable(true);
    alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Saved before changeLanguage runs because changeLanguage kills the process, and a later
        // write would never happen.
        getNavigator().putString(AppConstants.LANGUAGE_CODE, languageItems.get(which).getUrl(), true);
        changeLanguage(languageItems.get(which).getUrl());
      }
    });

    AlertDialog dialog = alertDialog.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  public void changeLanguage(String lang) {
    // "default" maps to the device's current language, such as "fr" on a French device. Any other
    // code is used as given.
    if (lang.equals("default")) {
      lang = Locale.getDefault().getLanguage();
    }
    Logger.debug("ZANGI_LANGUAGE_CODE", "CODE ====== " + lang);
    locale = new Locale(lang);
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    // Applies the new locale to this fragment's Resources. Finishing the base activity and killing
    // the process then make the app start again from scratch.
    resources.updateConfiguration(configuration, metrics);
    if (BaseFragmentActivity.sInstance != null) {
      BaseFragmentActivity.sInstance.finish();
    }
    // Restart the process so the new locale is applied everywhere
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.settings_fragment_layout, viewGroup, false);
    languageLayout = (RelativeLayout) view.findViewById(R.id.language_layout);
    chatSettingsLayout = (RelativeLayout) view.findViewById(R.id.chat_settings_layout);
    privacySettingsLayout = (RelativeLayout) view.findViewById(R.id.privace_settings_layout);
    referralCodeLayout = (RelativeLayout) view.findViewById(R.id.referral_code_layout);
    referralCodeText = (TextView) view.findViewById(R.id.referral_code_text);
    // A non-empty stored referral code is shown as is; an empty one shows the "none" string. The
    // value is read only when the view is created, so a code saved later appears only after the
    // view is rebuilt.
    if (getContactService().getString(AppConstants.REFERRAL_CODE, "").length() > 0) {
      referralCodeText.setText(getContactService().getString(AppConstants.REFERRAL_CODE, ""));
    } else {
      referralCodeText.setText(R.string.settings_referral_menu_none);
    }
    languageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLanguageDialog();
      }
    });
    // Each row opens its own screen through the same navigator.
    chatSettingsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadContacts().navigate(ChatSettingsFragment.class);
      }
    });
    privacySettingsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadContacts().navigate(PrivacySettingsFragment.class);
      }
    });
    referralCodeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadContacts().navigate(ReferralCodeFragment.class);
      }
    });
    return view;
  }

  /**
   * Used as the pending-number key passed to the base class in the constructor.
   */
  private static final String TAG = SettingsFragment.class.getCanonicalName();

}
