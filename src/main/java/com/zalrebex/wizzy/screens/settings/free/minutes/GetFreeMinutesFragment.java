/*
 * Shows a screen with three collapsible promotion rows and a running counter built from a server
 * value plus locally tracked elapsed time. onCreateView starts loadFreeMinutes, whose background
 * task fetches the server value; its onPostExecute stores serverMinutes and posts timerRunnable
 * whether the fetch worked or not. The runnable reposts itself while today's tracked time stays
 * within the configured limit, and writes that time back once the limit is passed. onPause stops
 * the ticking, onResume restarts it only after the fetch has finished, and onDetach cancels both.
 * The runnable and these lifecycle methods share serverMinutes, totalMillis and timerRunning, plus
 * mining keys kept in navigator and contact-service storage.
 */
package com.zalrebex.wizzy.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.text.AesCipher;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.connection.keepalive.CipherKeyProvider;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GetFreeMinutesFragment extends BaseCallFragment {

    private static final String logTag = GetFreeMinutesFragment.class.getCanonicalName();

    private RelativeLayout rateGetLayout;
    private RelativeLayout rateGetDropDownMenu;
    private RelativeLayout shareGetLayout;
    private RelativeLayout shareGetDropDownMenu;
    private RelativeLayout sendGiftLayout;
    private RelativeLayout sendGiftDropDownMenu;
    private RelativeLayout progressLayout;

    private Button rateGetButton;
    private Button shareGetButton;
    private Button sendGiftButton;

    private TextView rateGateText;
    private TextView shareGetTextView;
    private TextView sendGiftTextView;
    private TextView sendGiftText;

    private ImageView rateGetArrow;
    private ImageView shareGetArrow;
    private ImageView sendGiftArrow;
    private ImageView sendGiftDividerLine;

    private TextView millisText;
    private TextView secondsText;
    private TextView minutesText;
    private TextView hoursText;

    /**
     * Set in onPostExecute, or 0 when the fetch fails; the runnable treats it as a count of
     * seconds (it is multiplied by 1000 before elapsed time is added).
     */
    private long serverMinutes;
    /**
     * Set by the ticking branch and cleared by onPause; once the limit is hit it decides whether
     * the last totalMillis can be reused or the saved time must be decrypted again.
     */
    private boolean timerRunning;

    private long lastUpdate = 0;

    /**
     * Kept so onDetach can cancel the fetch and onResume can check that it finished before
     * restarting the timer.
     */
    private AsyncTask loadTask;


    private View.OnClickListener rateGetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadContacts().showFragment(FreeMinutesListFragment.class);
        }
    };

    private View.OnClickListener shareGetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent fbIntent = new Intent(getActivity(), SendInviteShareFacebook.class);
            startActivity(fbIntent);
        }
    };

    private View.OnClickListener sendGiftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadContacts().showFragment(SendGiftFragment.class);
        }
    };

    /**
     * Each header listener flips its own arrow, closes whichever menu hideDropDownMenus finds
     * open, then shows its own menu, so opening one row collapses the other.
     */
    private View.OnClickListener rateGetLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            hideDropDownMenus();
            showView(rateGetDropDownMenu);
        }
    };

    private View.OnClickListener shareGetLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            hideDropDownMenus();
            showView(shareGetDropDownMenu);
        }
    };

    private View.OnClickListener sendGiftLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            hideDropDownMenus();
            showView(sendGiftDropDownMenu);
        }
    };

    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs the
     * fragment; the runnable updates views through it.
     */
    private Handler timerHandler = new Handler();

    /**
     * elapsedMillis is saved time plus time since the start mark, pendingMillis is today's tracked
     * total checked against the limit, and totalMillis is the value shown, in milliseconds.
     */
    long elapsedMillis = 0, pendingMillis = 0, totalMillis = 0;

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // When mining is not enabled (flag not 1), only serverMinutes is shown as seconds and
            // nothing is reposted, so the counter stays still; the millisecond part comes from
            // totalMillis, which stays 0 until the ticking branch has run.
            if (getNavigator().getInt(AppConstants.MINING_ENABLED, 0) != 1) {
                int timeToSeconds = (int) serverMinutes;
                int seconds = (int) (timeToSeconds % 60);
                int minutes = timeToSeconds / 60;
                int hours = minutes / 60;
                int minutes2 = minutes % 60;
                int milis = (int) (totalMillis % 1000);
                String mils = String.format("%03d", milis);
                String sec = String.format("%02d", seconds);
                String min = String.format("%02d", minutes2);
                String hour = String.format("%02d", hours);
                millisText.setText("." + mils);
                secondsText.setText(":" + sec);
                minutesText.setText(":" + min);
                hoursText.setText(hour);
                return;

            }

            // The start mark is written only when none is stored, so every later tick measures
            // from the same point.
            long currentTime = System.currentTimeMillis();
            if (getNavigator().getLong(AppConstants.MINING_START_TIME, 0L) == 0L) {
                getNavigator().putLong(AppConstants.MINING_START_TIME, currentTime);
            }
            // Today's stored time is read from contact-service storage, falling back to the
            // navigator value; e.g. stored 100000, start 1000000, now 1030000 gives pendingMillis
            // 130000.
            pendingMillis = getContactService().readLong(AppConstants.MINING_TIME_TODAY, getNavigator().getLong(AppConstants.MINING_TIME_TODAY, 0L)) + currentTime - getNavigator().getLong(AppConstants.MINING_START_TIME, 0L);
            // The limit is in seconds, scaled to milliseconds and by speed: limit 600 and speed 2
            // allow up to 1200000 ms, and reaching it exactly still ticks.
            if (pendingMillis <= (getNavigator().getInt(AppConstants.MINING_TIME_LIMIT, 0)) * 1000 * getNavigator().getInt(AppConstants.MINING_SPEED, 1)) {
                timerRunning = true;
                long savedElapsedMillis = 0;
                // The saved elapsed time is kept encrypted; a null or empty decryption leaves it
                // at 0, while non-numeric text would make parseLong throw.
                AesCipher.setKey(settingsStore.getKey());
                AesCipher.decrypt(getContactService().readString(AppConstants.ENCRYPTED_MINING_TIME, ""));

                if (AesCipher.getDecrypted() != null && AesCipher.getDecrypted().length() > 0) {
                    savedElapsedMillis = Long.parseLong(AesCipher.getDecrypted());
                }
                elapsedMillis = savedElapsedMillis + (currentTime - getNavigator().getLong(AppConstants.MINING_START_TIME, 0L));

                // Elapsed time is divided by speed before adding; e.g. serverMinutes 90, elapsed
                // 20000, speed 2 gives 90000 + 10000 = 100000 ms.
                totalMillis = serverMinutes * 1000 + ((elapsedMillis) / getNavigator().getInt(AppConstants.MINING_SPEED, 1));
                // Splitting 3723456 ms gives 3723 s, so seconds 3, minutes 62, hours 1, minutes2
                // 2, milis 456, shown as 01:02:03.456.
                int timeToSeconds = (int) (totalMillis / 1000);
                int seconds = timeToSeconds % 60;
                int minutes = timeToSeconds / 60;
                int hours = minutes / 60;
                int minutes2 = minutes % 60;
                int milis = (int) (totalMillis % 1000);


                String mils = String.format("%03d", milis);
                String sec = String.format("%02d", seconds);
                String min = String.format("%02d", minutes2);
                String hour = String.format("%02d", hours);
                millisText.setText("." + mils);
                secondsText.setText(":" + sec);
                minutesText.setText(":" + min);
                hoursText.setText(hour);
                // Keep ticking, once a frame, while the daily limit is not reached
                timerHandler.postDelayed(timerRunnable, 16);

            } else {
                // With the limit passed, today's total is persisted and nothing is reposted, so
                // the counter stops at the value computed below.
                getContactService().writeString(AppConstants.MINING_TIME_TODAY, String.valueOf(pendingMillis));
                int timeToSeconds;
                // If the ticking branch ran since the last pause, its totalMillis is reused;
                // otherwise the value is rebuilt from the saved encrypted time.
                if (timerRunning) {
                    timeToSeconds = (int) (totalMillis / 1000);
                } else {
                    long savedElapsedMillis = 0;
                    AesCipher.setKey(settingsStore.getKey());
                    AesCipher.decrypt(getContactService().readString(AppConstants.ENCRYPTED_MINING_TIME, ""));
                    if (AesCipher.getDecrypted() != null && AesCipher.getDecrypted().length() > 0) {
                        savedElapsedMillis = Long.parseLong(AesCipher.getDecrypted());
                    }
                    timeToSeconds = (int) (serverMinutes + (savedElapsedMillis / getNavigator().getInt(AppConstants.MINING_SPEED, 1)) / 1000);
                }

                int seconds = (int) (timeToSeconds % 60);
                int minutes = timeToSeconds / 60;
                int hours = minutes / 60;
                int minutes2 = minutes % 60;
                int milis = (int) (totalMillis % 1000);
                String mils = String.format("%03d", milis);
                String sec = String.format("%02d", seconds);
                String min = String.format("%02d", minutes2);
                String hour = String.format("%02d", hours);
                millisText.setText("." + mils);
                secondsText.setText(":" + sec);
                minutesText.setText(":" + min);
                hoursText.setText(hour);
            }
        }
    };


    CipherKeyProvider settingsStore;

    public GetFreeMinutesFragment() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    /**
     * The fetch runs getUserMining(true) off the main thread, and onPostExecute runs back on it,
     * where it hides the progress layout and starts the timer.
     */
    private void loadFreeMinutes() {
        progressLayout.setVisibility(View.VISIBLE);
        class FreeMinutesAsyncTask extends AsyncTask<String, Void, ServiceResult<String>> {
            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                HttpApiClient client = HttpApiClient.getInstance();
                return client.getUserMining(true);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                progressLayout.setVisibility(View.GONE);
                if (result != null) {
                    if (result.getBody() != null) {
                        // The body is parsed as a float and truncated, e.g. "12.9" becomes 12; a
                        // non-numeric body throws NumberFormatException.
                        serverMinutes = (long) Float.parseFloat(result.getBody());
                        timerHandler.postDelayed(timerRunnable, 0);
                    } else {
                        // A null body is treated like a null result: serverMinutes becomes 0, the
                        // timer still starts so local time is shown, and an error toast appears.
                        serverMinutes = 0;
                        timerHandler.postDelayed(timerRunnable, 0);
                        showToastResource(R.string.not_connected_server_error);
                    }

                } else {
                    serverMinutes = 0;
                    timerHandler.postDelayed(timerRunnable, 0);
                    showToastResource(R.string.not_connected_server_error);
                }
            }
        }

        loadTask = new FreeMinutesAsyncTask().execute();
    }

    /**
     * The else-if chain hides only the first visible menu and resets its arrow, which is enough
     * while the header listeners keep one menu open at a time.
     */
    private void hideDropDownMenus() {
        if (rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(rateGetDropDownMenu);

        } else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(shareGetDropDownMenu);

        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(sendGiftDropDownMenu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
        // The runnable reads its decryption key from settingsStore, so it must exist before
        // loadFreeMinutes can lead to a tick.
        settingsStore = new CipherKeyProvider();
        progressLayout = (RelativeLayout) view.findViewById(R.id.free_minutes_progress_layout);

        loadFreeMinutes();

        // onPostExecute is posted to the main thread, so it cannot run before this method returns;
        // the daily reset below therefore always happens before the first tick.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd" + ":" + "MMMM" + ":" + "yyyy");
        String formattedDate = df.format(c.getTime());
        // A stored date that differs from today's day:month:year string resets today's tracked
        // time to 0 and stores the new date; the stored date is read from contact-service storage,
        // falling back to the navigator.
        if (!formattedDate.equals(getContactService().readString(AppConstants.MINING_DATE, getNavigator().getString(AppConstants.MINING_DATE, "")))) {
            getContactService().writeString(AppConstants.MINING_TIME_TODAY, String.valueOf(0));
            getContactService().writeString(AppConstants.MINING_DATE, formattedDate);
        }


        rateGateText = (TextView) view.findViewById(R.id.rate_gate_text_view);
        shareGetTextView = (TextView) view.findViewById(R.id.share_get_text_view_id);
        sendGiftTextView = (TextView) view.findViewById(R.id.send_gift_text_view_id);
        sendGiftText = (TextView) view.findViewById(R.id.send_gift_text);
        sendGiftDividerLine = (ImageView) view.findViewById(R.id.send_gift_divider_line);

        // Each promotion text gets its minute count wrapped in bold tags, then is rendered through
        // Html.fromHtml.
        String rateGetString = String.format(getResources().getString(R.string.rate_get_text), "<b>" + getNavigator().getInt(AppConstants.RATE_GET_MINUTES, 0) + "</b>");
        String shareGetString = String.format(getResources().getString(R.string.share_get_txt), "<b>" + getNavigator().getInt(AppConstants.SHARE_GET_MINUTES, 0) + "</b>");
        String sendGiftString = String.format(getResources().getString(R.string.send_gift), "<b>" + getNavigator().getInt(AppConstants.SEND_GIFT_MINUTES, 0) + "</b>");
        // The gift text shows half the gift minutes by integer division, e.g. 15 gives 7.
        String sendGiftTextString = String.format(getResources().getString(R.string.send_gift_text), "<b>" + (getNavigator().getInt(AppConstants.SEND_GIFT_MINUTES, 0)) / 2 + "</b>");

        rateGateText.setText(Html.fromHtml(rateGetString));
        shareGetTextView.setText(Html.fromHtml(shareGetString));
        sendGiftTextView.setText(Html.fromHtml(sendGiftString));
        sendGiftText.setText(Html.fromHtml(sendGiftTextString));

        millisText = (TextView) view.findViewById(R.id.timer_value_mils);
        secondsText = (TextView) view.findViewById(R.id.timer_value_sec);
        minutesText = (TextView) view.findViewById(R.id.timer_value_min);
        hoursText = (TextView) view.findViewById(R.id.timer_value_hour);

        rateGetArrow = (ImageView) view.findViewById(R.id.rate_get_item_image);
        shareGetArrow = (ImageView) view.findViewById(R.id.share_get_item_image);
        sendGiftArrow = (ImageView) view.findViewById(R.id.send_gift_item_image);

        rateGetButton = (Button) view.findViewById(R.id.rate_get_button);
        shareGetButton = (Button) view.findViewById(R.id.share_get_btn);
        sendGiftButton = (Button) view.findViewById(R.id.send_gift_btn);
        rateGetButton.setOnClickListener(rateGetButtonListener);
        shareGetButton.setOnClickListener(shareGetButtonListener);
        sendGiftButton.setOnClickListener(sendGiftButtonListener);


        rateGetLayout = (RelativeLayout) view.findViewById(R.id.rate_get);
        rateGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.rate_get_drop_down_menu);
        rateGetLayout.setOnClickListener(rateGetLayoutListener);


        shareGetLayout = (RelativeLayout) view.findViewById(R.id.share_get);
        shareGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.share_get_drop_down_menu);
        shareGetLayout.setOnClickListener(shareGetLayoutListener);

        sendGiftLayout = (RelativeLayout) view.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = (RelativeLayout) view.findViewById(R.id.send_gift_drop_down_menu);
        sendGiftLayout.setOnClickListener(sendGiftLayoutListener);

        // Each row is shown only when its flag equals 1; a missing flag reads as 0 and hides it.
        if (getNavigator().getInt(AppConstants.RATE_GET_ENABLED, 0) == 1) {
            rateGetLayout.setVisibility(View.VISIBLE);
        } else {
            rateGetLayout.setVisibility(View.GONE);
        }

        if (getNavigator().getInt(AppConstants.SEND_GIFT_ENABLED, 0) == 1) {
            sendGiftLayout.setVisibility(View.VISIBLE);
        } else {
            sendGiftLayout.setVisibility(View.GONE);
        }

        if (getNavigator().getInt(AppConstants.SHARE_GET_ENABLED, 0) == 1) {
            shareGetLayout.setVisibility(View.VISIBLE);
        } else {
            shareGetLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        // Pending ticks are removed and the fetch cancelled so neither touches this fragment's
        // views after it detaches; cancel(true) may also interrupt the running request.
        if(timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }

        if(loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing timerRunning makes a limit-reached tick after resume recompute from saved time
        // instead of a stale totalMillis.
        timerHandler.removeCallbacks(timerRunnable);
        timerRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the fetch finishes, onPostExecute starts the timer itself; removing callbacks
        // first keeps a single chain of ticks running.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.post(timerRunnable);
        }
    }

}
