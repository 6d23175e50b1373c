/*
 * Builds the "more" tab screen. It wires rows to other screens, shows the account number, the
 * server host and a balance fetched in the background, and offers language and invitation dialogs.
 * onCreateView inflates the views and attaches listeners. onResume refreshes the displayed values
 * and registers two broadcast receivers, and onPause unregisters both, so the receivers are live
 * only while the fragment is resumed. onResume and both receivers all lead into updateBalance,
 * which queries the balance on a worker thread and posts the formatted text back to the UI thread.
 * Picking a language saves the code, rewrites the resource locale and then ends the whole process.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.WhyZangiFragmentActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.LanguageAlertListAdapter;
import com.zalrebex.wizzy.model.LinkItem;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.wizzy.screens.contactinfo.MultiSelectContactsFragment;
import com.zalrebex.wizzy.screens.verify.UserNumberScreen;
import com.zalrebex.wizzy.screens.settings.roaming.MyRoamingsScreen;
import com.zalrebex.wizzy.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MoreFragment extends BaseCallFragment {
  private RelativeLayout balanceLayout;
  private RelativeLayout aboutZangiLayout;
  private RelativeLayout serverLayout;
  private RelativeLayout aboutZangiFieldLayout;
  private RelativeLayout changeLanguageLayout;
  private RelativeLayout myAccountLayout;
  private RelativeLayout stickersStoreLayout;
  private TextView accountText;
  private TextView balanceText;
  private TextView addCreditButton;
  private TextView verifyText;
  private Button   verifyButton;
  private TextView serverText;
  private String   identityName;
  private BroadcastReceiver registrationReceiver;
  private boolean      creditEnabled;
  /**
   * Static, so the last fetched balance is shared by every instance of this fragment and survives
   * the fragment being recreated. It holds -1.0 until the first successful fetch.
   */
  private static double balance          = -1.0;
  private static final List<String> PUBLISH_PERMISSIONS        = Arrays.asList("publish_actions");
  private static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
  private LinearLayout verifyLayout;
  private ImageView    warningIcon;
  Locale locale;
  private BroadcastReceiver balanceReceiver;

  /**
   * Registers this screen's tag and screen type with the base class. TAG is a static field, so it
   * is already set when the constructor runs.
   */
  public MoreFragment() {
    setPendingNumber(TAG);
    setCurrentScreen(ScreenType.MORE_T);
  }

  /**
   * Creates and registers the receiver only when the field is null. onPause unregisters it and
   * resets the field to null, so each resume registers exactly one fresh receiver instead of
   * stacking duplicates.
   */
  private void registerRegistrationReceiver() {
    if (registrationReceiver == null) {
      registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
            ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
            // A broadcast without parcelable event args is logged and dropped.
            if (args == null) {
              Logger.error(TAG, "Invalid event args");
              return;
            }
            Logger.debug(TAG, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
            // Only REGISTRATION_OK refreshes the balance. Every other event type is logged above
            // and otherwise ignored.
            switch (args.getEventType()) {
              case REGISTRATION_OK:
                updateBalance(balanceText);
                break;
            }
          }
        }
      };
      getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED"));
    }
  }

  /**
   * Used both as the log tag and as the pending-number key passed to the base class.
   */
  private static final String TAG = MoreFragment.class.getCanonicalName();

  private boolean loading = false;

  private Facebook facebook = new Facebook(FACEBOOK_APP_ID);
  /**
   * Builds one list item per title, pairing titles and codes by index, so the code array must hold
   * at least as many entries as the title array. The entry whose code equals the saved code is
   * marked enabled, so the adapter can flag the current choice. The saved code is "default" when
   * nothing was stored.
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
        // The code is saved before changeLanguage runs because changeLanguage ends the process; a
        // write placed after it would never happen.
        getNavigator().putString(AppConstants.LANGUAGE_CODE, languageItems.get(which).getUrl(), true);
        changeLanguage(languageItems.get(which).getUrl());
      }
    });

    AlertDialog dialog = alertDialog.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * With no network, or with the connection service reporting disconnected, the text is cleared
   * and no request is made. Otherwise the HTTP call runs on a named worker thread so it stays off
   * the UI thread.
   */
  private void updateBalance(final TextView balanceText) {
    if (!isNetworkConnected() || !getConnectionService().isConnected()) {
      balanceText.setText("");
      return;
    }
    new Thread("get balance thread") {
      @Override
      public void run() {
        super.run();
        Logger.debug(TAG, "Balance request!!!!!!!!!!");
        ServiceResult<ZangiUserBalance> result = null;
        try {
          result = HttpApiClient.getInstance().getUserBalance(true);
        } catch (Exception e) {
          Logger.error(TAG, "Error" + e.getMessage());
        }
        // Three cases leave the text unchanged: a non-null result that is not ok, and an ok result
        // without a body or without a balance. Only a null result clears the text.
        if (result != null) {
          if (result.isOk()) {
            if (result.getBody() != null && result.getBody().getBalance() != null) {
              balance = result.getBody().getBalance().doubleValue();
              // The currency code is stored only while the stored value is empty, so later
              // responses never overwrite the first one.
              if (getContactService().getString(AppConstants.CURRENCY_CODE, "").length() < 1) {
                getContactService().putString(AppConstants.CURRENCY_CODE, result.getBody().getCurrencyCode());
              }
              // Two decimals, then the currency code. For example, a balance of 12.5 with code
              // "USD" becomes "12.50 USD".
              final String balanceVal = String.format("%.2f %s", balance, result.getBody().getCurrencyCode());
              // getActivity returns null if the fragment was detached while the request ran, and
              // the update is then dropped. The view must be changed through runOnUiThread because
              // this code runs on the worker thread.
              final Activity activity = getActivity();
              if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    balanceText.setText(balanceVal);
                  }
                });
              }
            }
          }
        } else {
          final Activity activity = getActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                balanceText.setText("");
              }
            });
          }
        }
      }
    }.start();
  }

  /**
   * "default" resolves to the device's current language; for example, a device set to German gives
   * "de". The method updates the shared Resources configuration, finishes the base activity
   * instance if one exists, then kills the process, so nothing after this call runs.
   */
  public void changeLanguage(String lang) {
    if (lang.equals("default")) {
      lang = Locale.getDefault().getLanguage();
    }
    Logger.debug("ZANGI_LANGUAGE_CODE", "CODE ====== " + lang);
    locale = new Locale(lang);
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    resources.updateConfiguration(configuration, metrics);
    if (BaseFragmentActivity.sInstance != null) {
      BaseFragmentActivity.sInstance.finish();
    }
    // Restart the process so the new locale is applied everywhere
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.screen_tab_more, viewGroup, false);
    accountText = (TextView) view.findViewById(R.id.account);
    balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_layout);
    aboutZangiLayout = (RelativeLayout) view.findViewById(R.id.about_zangi);
    serverLayout = (RelativeLayout) view.findViewById(R.id.server_layout);
    changeLanguageLayout = (RelativeLayout) view.findViewById(R.id.change_language);
    balanceText = (TextView) view.findViewById(R.id.balance_count);
    // The server row is hidden, but its text is still filled here and in onResume.
    serverLayout.setVisibility(View.GONE);
    addCreditButton = (TextView) view.findViewById(R.id.add_credit_button);

    serverText = (TextView) view.findViewById(R.id.server_text_view);
    myAccountLayout = (RelativeLayout) view.findViewById(R.id.my_accaunt);
    stickersStoreLayout = (RelativeLayout) view.findViewById(R.id.stickers_store);
    Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
    aboutZangiFieldLayout = (RelativeLayout) view.findViewById(R.id.about_zangi_fild);
    verifyLayout = (LinearLayout) view.findViewById(R.id.verify_layout);
    warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
    aboutZangiFieldLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WhyZangiFragmentActivity.class);
        startActivity(intent);
      }
    });
    verifyButton = (Button) view.findViewById(R.id.verify_number);
    verifyText = (TextView) view.findViewById(R.id.verif_text);
    // When a gift was sent, the stored amount is parsed as an integer and halved with integer
    // division, so "7" shows 3. The result is wrapped in bold tags, which Html.fromHtml renders.
    if (getNavigator().getBoolean(AppConstants.IS_GIFT_SENT, false)) {
      int amount = Integer.valueOf(getNavigator().getString(AppConstants.GIFT_AMOUNT, "0"));
      String bold = "<b>" + amount/2 + "</b>";
      String stringText = String.format(getResources().getString(R.string.screen_home_sanded_gift_text), bold);
      verifyText.setText(Html.fromHtml(stringText));
    } else {
      verifyText.setText(R.string.verify_your_number_text);
    }
    // The verify row and the warning icon start hidden, and onResume hides them again on every
    // resume.
    warningIcon.setBackgroundResource(0);
    warningIcon.setVisibility(View.INVISIBLE);
    verifyLayout.setVisibility(View.GONE);
    RelativeLayout mMyRoamingLayout = (RelativeLayout) view.findViewById(R.id.my_roaming);
    RelativeLayout inviteLayout = (RelativeLayout) view.findViewById(R.id.invite_to_zangi);

    balanceLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The balance row and the add-credit button both open the same balance screen.
        loadContacts().navigate(BalanceScreen.class);
      }
    });

    addCreditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadContacts().navigate(BalanceScreen.class);
      }
    });
    aboutZangiLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadContacts().navigate(SettingsFragment.class);
        }
      });

    // Reads the host saved by the server list screen. The null default leaves the view empty when
    // no host is stored.
    serverText.setText(getNavigator().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null));
    serverLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadContacts().navigate(ServerListFragment.class);
      }
    });

    inviteLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
        alertDialog.setTitle(R.string.send_invitation_more);
        alertDialog.setCancelable(true);
        alertDialog.setItems(new CharSequence[]{getString(R.string.invite_by_SMS), getString(R.string.invite_by_mail)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // which is the index into the two items above: 0 is SMS, 1 is mail.
              if (which == 0) {
                  Intent intent = new Intent();
                  // The SMS flag travels to the multi-select contacts screen in the intent's
                  // extras.
                  intent.putExtra(AppConstants.INVITE_BY_SMS, true);
                  loadContacts().navigate(MultiSelectContactsFragment.class, intent, null, false);
              }
              if (which == 1) {
                  shareInvitation(getString(R.string.send_mail));
              }
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
      }
    });

    mMyRoamingLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Unlike the other rows, this navigation passes an explicit intent, the hosting activity
        // and a true flag.
        loadContacts().navigate(MyRoamingsScreen.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), MoreFragment.this.getActivity(), true);
      }
    });

    myAccountLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadContacts().navigate(AccountSettingsFragment.class);
      }
    });
    verifyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Copies the current country ISO into the active slot before the number screen opens; an
        // empty string is used when none is stored.
        final String countryISO = getNavigator().getString("CURRENT_COUNTRY_ISO", "");
        getNavigator().putString("ACTIVE_COUNTRY_ISO", countryISO);
        loadContacts().navigate(UserNumberScreen.class);
      }
    });
    stickersStoreLayout.setOnClickListener(stickersClickListener);
    changeLanguageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLanguageDialog();
      }
    });
    // Created once per view and registered in onResume for the balance-request action; any
    // matching broadcast refreshes the balance.
    balanceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateBalance(balanceText);
      }
    };
  return view;
  }

  @Override
  public void onPause() {
    Logger.debug(TAG, "!!! onPause");
    super.onPause();
    // This pairs with the registrations in onResume. Android throws IllegalArgumentException when
    // unregistering a receiver that is not registered, so these calls rely on onResume having run
    // before.
    getActivity().unregisterReceiver(balanceReceiver);
    getActivity().unregisterReceiver(registrationReceiver);
    registrationReceiver = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The balance is refreshed on every resume, not only when the view is created.
    updateBalance(balanceText);
    verifyLayout.setVisibility(View.GONE);
    warningIcon.setImageResource(0);
    warningIcon.setVisibility(View.INVISIBLE);
    warningIcon.setBackgroundResource(0);
    // The stored identity name is shown with a "+" prefix; an empty value shows just "+".
    identityName       = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
    accountText.setText("+" + identityName);
    // Defaults to true when no flag is stored.
    creditEnabled = getNavigator().getBoolean(AppConstants.CREDIT_ENABLED, true);
      serverText.setText(getNavigator().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null));
        getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.wizzy.GET_BALANCE_REQUEST"));
    registerRegistrationReceiver();
  }

  /**
   * Opens the sticker store only while the messaging service reports connected; otherwise a
   * not-connected toast is shown.
   */
  private View.OnClickListener stickersClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
      } else {
        showToastResource(R.string.not_connected);
      }
    }
  };
}
