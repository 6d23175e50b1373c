package com.zalrebex.wizzy.screens;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.extended.BadgeView;
import com.zalrebex.wizzy.screens.call.DialerScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactsTabFragment;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.recent.RecentFragment;
import com.zalrebex.wizzy.screens.settings.callrates.MoreFragment;
import com.zalrebex.wizzy.screens.sms.ConversationListFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.GcmRegistrar;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class HomeTabsFragment extends BaseCallFragment {

    private static final String TAG = HomeTabsFragment.class.getCanonicalName();
    private TabsAdapter tabsAdapter;
    public static TabHost tabHost;
    public static TabWidget tabWidget;
    private RelativeLayout tabIncrementBox;
    private ImageView tabIcon;

    private BadgeView messagesBadge;
    private BroadcastReceiver tabBadgeReceiver;
    private BadgeView recentBadge;
    private BroadcastReceiver recentBadgeReceiver;
    private BroadcastReceiver makeCallReceiver;
    private BroadcastReceiver loginSuccessReceiver;

    private View rootView;
    private RelativeLayout mainLayout;

    private ViewPager pager;

    private boolean pendingTabSwitch = false;

    public HomeTabsFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.HOME_T);
    }

    private void updateMessagesBadge() {
        if (messagesBadge == null) {
            return;
        }

        int unreadCount = getNavigator().getInt(AppConstants.UNSEEN_MISSED_CALLS, 0);

        if (tabsAdapter == null || tabsAdapter.tabHost == null) {
            return;
        }

        if (unreadCount > 0) {
            if (tabsAdapter.tabHost.getCurrentTab() == 2) {
                pendingTabSwitch = true;
            } else {
                HomeTabsFragment.tabHost.setCurrentTab(MainZangiActivity.getArguments().getInt(AppConstants.CURRENT_TAB, 2));
            }

            messagesBadge.setText(Integer.toString(unreadCount));
            Animation a = new TranslateAnimation(-100, 0, 0, 0);
            a.setInterpolator(new BounceInterpolator());
            a.setDuration(1000);
            messagesBadge.setBadgeMargin(BitmapUtils.dpToPx(20), BitmapUtils.dpToPx(15));
            messagesBadge.show(a);
        }
        if (unreadCount == 0) {
            pendingTabSwitch = false;
            messagesBadge.hide();
            HomeTabsFragment.tabHost.setCurrentTab(MainZangiActivity.getArguments().getInt(AppConstants.CURRENT_TAB, 2));
            getAppInstance().cancelMissedCallNotifications();
        }
    }

    private void requestSmsBadge() {
        getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
    }

    /**
     * Method to setup tab widget and create all tab contents
     */
    private void setUpTabHost() {
        tabHost.setup();
        Logger.d(TAG, "!!!!!setUpTabHost start");
        TabSpec tidMessages = tabHost.newTabSpec("tid1");
        TabSpec tidRecent = tabHost.newTabSpec("tid2");
        TabSpec tidContacts = tabHost.newTabSpec("tid3");
        TabSpec tidKeypad = tabHost.newTabSpec("tid4");
        TabSpec tidMore = tabHost.newTabSpec("tid5");

        RelativeLayout tabIndicatorMessages = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_messages, null);
        RelativeLayout tabIndicatorRecent = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_recent, null);
        RelativeLayout tabIndicatorContacts = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_contacts, null);
        RelativeLayout tabIndicatorKeypad = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_keypad, null);
        RelativeLayout tabIndicatorMore = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_zangi, null);

        tidMessages.setIndicator(tabIndicatorMessages).setContent(new Intent(getActivity(), ConversationListFragment.class));
        tidRecent.setIndicator(tabIndicatorRecent).setContent(new Intent(getActivity(), RecentFragment.class));
        tidContacts.setIndicator(tabIndicatorContacts).setContent(new Intent(getActivity(), ContactsTabFragment.class));
        tidKeypad.setIndicator(tabIndicatorKeypad).setContent(new Intent(getActivity(), DialerScreen.class));
        tidMore.setIndicator(tabIndicatorMore).setContent(new Intent(getActivity(), MoreFragment.class));

        tabsAdapter.addTab(tidMessages, ConversationListFragment.class, null);
        tabsAdapter.addTab(tidRecent, RecentFragment.class, null);
        tabsAdapter.addTab(tidContacts, ContactsTabFragment.class, null);
        tabsAdapter.addTab(tidKeypad, DialerScreen.class, null);
        tabsAdapter.addTab(tidMore, MoreFragment.class, null);

        final int currentTab = MainZangiActivity.getArguments().getInt(AppConstants.CURRENT_TAB, 2);
        tabHost.setCurrentTab(currentTab);

        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (getActivity() == null) {
                    return;
                }

                int savedTab = tabsAdapter.viewPager.getCurrentItem();
                tabsAdapter.onTabChanged(tabId);

                hideKeyboard(rootView);

                if (tabId.equals("tid2") || savedTab == 1) {
                    HomeTabsFragment.getNavigator().putInt(AppConstants.UNSEEN_MISSED_CALLS, 0);
                    updateMessagesBadge();
                } else if (pendingTabSwitch) {
                    HomeTabsFragment.getNavigator().putInt(AppConstants.UNSEEN_MISSED_CALLS, 0);
                    updateMessagesBadge();
                    pendingTabSwitch = false;
                }

                if (tabId.equals("tid3")) {
                    if (!HomeTabsFragment.getCallService().hasContacts()) {
                        showShortToastResource(R.string.no_contact);
                    }
                    HomeTabsFragment.getCallService().refreshContacts();
                }
                if (!tabId.equals("tid1")) {
                    HomeTabsFragment.getNavigator().putBoolean(AppConstants.CHAT_TAB_HIDDEN, true, true);
                } else {
                    HomeTabsFragment.getNavigator().putBoolean(AppConstants.CHAT_TAB_HIDDEN, false, true);
                }
                if (tabId.equals("tid1")) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge").putExtra("tabId", tabId));
                }

                if (tabId.equals("tid5")) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.GET_BALANCE_REQUEST").putExtra("tabId", tabId));
                }

                getActivity().sendBroadcast(new Intent(AppConstants.TAB_CHANGED_ACTION).putExtra("tabId", tabId));
            }
        });
    }

    private void createReceivers() {
        tabBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateRecentBadge();
            }
        };

        recentBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMessagesBadge();
            }
        };

        makeCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setVideoCall(false);
                makeCall(intent.getStringExtra("number"));
                HomeTabsFragment.getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
            }
        };

        loginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!getNavigator().getBoolean("continue", false) || getNavigator().getBoolean("IS_FROM_FIRST_LOGIN", false) == true) {
                    Bundle intentnew = MainZangiActivity.getArguments();
                    if (intentnew.getBoolean("com.zalrebex.wizzy.fromLogin")) {
                        HomeTabsFragment.getNavigator().putBoolean("continue", true, true);
                        HomeTabsFragment.getNavigator().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                if (isAvailable != ConnectionResult.SUCCESS) {
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, getActivity(), 69);
                    errorDialog.show();
                } else {
                    GcmRegistrar.registerInBackground(ZangiApplication.getContext());
                }
            }
        };
    }

    private void registerReceivers() {
        getActivity().registerReceiver(tabBadgeReceiver, new IntentFilter("com.zalrebex.wizzy.ScreenTabSms.badge"));
        getActivity().registerReceiver(recentBadgeReceiver, new IntentFilter("com.zalrebex.wizzy.ScreenRecent.badge"));
        getActivity().registerReceiver(makeCallReceiver, new IntentFilter("makeCall"), AppConstants.APP_BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(loginSuccessReceiver, new IntentFilter("com.zalrebex.wizzy.LOGIN_SUCCESS"));
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(tabBadgeReceiver);
        getActivity().unregisterReceiver(recentBadgeReceiver);
        getActivity().unregisterReceiver(makeCallReceiver);
        getActivity().unregisterReceiver(loginSuccessReceiver);
    }

    private void updateRecentBadge() {
        if (recentBadge == null) {
            return;
        }

        if (getContactService().getUnreadMessageCount() > 0) {
            pendingTabSwitch = false;
            recentBadge.setText(Integer.toString(getContactService().getUnreadMessageCount()));
            Animation a = new TranslateAnimation(-100, 0, 0, 0);
            a.setInterpolator(new BounceInterpolator());
            a.setDuration(1000);
            recentBadge.setBadgeMargin(BitmapUtils.dpToPx(20), BitmapUtils.dpToPx(15));
            recentBadge.show(a);
        } else {
            recentBadge.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        ImageWorker.addImageCache(getActivity().getSupportFragmentManager(), 0.05f);

        rootView = inflater.inflate(R.layout.screen_home_tabs, container, false);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        tabsAdapter = new TabsAdapter(getActivity(), tabHost, pager, this);

        getNavigator().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 4);

        if (getNavigator().getBoolean(AppConstants.FIRST_HOME_LAUNCH, true)) {
            getNavigator().putBoolean(AppConstants.FIRST_HOME_LAUNCH, false, true);
            getActivity().sendBroadcast(new Intent("showHideStatusIcon").putExtra("HideStatusIcon", true));
        }

        pager.setAdapter(tabsAdapter);

        setUpTabHost();
        tabIcon = (ImageView) tabHost.getTabWidget().getChildAt(4).findViewById(R.id.icon);
        tabIncrementBox = (RelativeLayout) tabHost.getTabWidget().getChildAt(4).findViewById(R.id.incrementing_box_animation);
        messagesBadge = new BadgeView(getActivity(), tabWidget, 1);
        recentBadge = new BadgeView(getActivity(), tabWidget, 0);
        getNavigator().putBoolean(AppConstants.CHAT_TAB_HIDDEN, false, true);
        if (getNavigator().getInt(Constants.SCREEN_SIZE, 0) == 0) {
            getNavigator().putInt(Constants.SCREEN_SIZE, BitmapUtils.getScreenSize(getActivity())[0], true);
        }
        getActivity().getIntent().getExtras();

        requestSmsBadge();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "!!!!! onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(TAG, "!!!!! onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "!!!! onPause");
        MainZangiActivity.getArguments().putInt(AppConstants.CURRENT_TAB, tabHost.getCurrentTab());
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
        updateRecentBadge();
        updateMessagesBadge();
        createReceivers();
        registerReceivers();
        Logger.d("TAG", "Screen Home Resume!!!!!");
        getMessageService().setCurrentChat((ChatSession) null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clearFirstLoginFlag();
        Logger.d(TAG, "!!!!! onViewCreated");
        if (!getNavigator().getBoolean("continue", false) || getNavigator().getBoolean("IS_FROM_FIRST_LOGIN", false) == true) {
            Bundle intentnew = MainZangiActivity.getArguments();
            if (intentnew.getBoolean("com.zalrebex.wizzy.fromLogin")) {
                tabHost.setCurrentTab(2);
                int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                if (isAvailable != ConnectionResult.SUCCESS) {
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, getActivity(), 69);
                    errorDialog.show();
                }
            }
            if (getConnectionService().isConnected()) {
                HomeTabsFragment.this.getNavigator().putBoolean("continue", true, true);
            }
            HomeTabsFragment.this.getNavigator().putBoolean("isRegistred", true, true);
        }
    }

    public void clearFirstLoginFlag() {
        if (!getNavigator().getBoolean("continue", false) || getNavigator().getBoolean("IS_FROM_FIRST_LOGIN", false) == true) {
            HomeTabsFragment.this.getNavigator().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    public static class TabsAdapter extends FragmentPagerAdapter implements
            OnPageChangeListener, OnTabChangeListener {
        static final class TabInfo {
            private final String tag;
            private final Class<?> contentClass;
            private final Bundle arguments;

            TabInfo(String tag, Class<?> contentClass, Bundle args) {
                this.tag = tag;
                this.contentClass = contentClass;
                this.arguments = args;
            }

        }

        static class DummyTabContentFactory implements TabContentFactory {
            private final Context context;

            public DummyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        public TabsAdapter(FragmentActivity activity, TabHost tabHost,
                           ViewPager pager, Fragment fragment) {
            super(fragment.getFragmentManager());
            context = activity;
            this.tabHost = tabHost;
            viewPager = pager;
            this.tabHost.setOnTabChangedListener(this);
            viewPager.setOnPageChangeListener(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                viewPager.setOffscreenPageLimit(4);
            } else {
                viewPager.setOffscreenPageLimit(1);

            }

        }

        public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabContentFactory(context));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            tabs.add(info);
            tabHost.addTab(tabSpec);
            fragments.add(Fragment.instantiate(context, info.contentClass.getName(), info.arguments));
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            MainZangiActivity.getArguments().putInt(AppConstants.CURRENT_TAB, position);
            TabWidget widget = tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Keep the tab widget from taking focus while the tab is switched
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabChanged(String tabId) {
            int position = tabHost.getCurrentTab();
            viewPager.setCurrentItem(position);

        }

    }

}
