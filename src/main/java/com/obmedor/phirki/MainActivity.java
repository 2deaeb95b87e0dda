/*
 * Opens on the busy screen, then on the next main-loop turn picks the phone-number screen or the
 * location screen from the stored user. A receiver registered in onCreate maps show broadcasts to
 * screens. It copies each intent's extras into the new fragment's arguments, with an optional
 * mode, and every switch goes through loadFragment. onCreate also schedules the repeating
 * log-upload alarm, and onDestroy unregisters the receiver.
 */
package com.obmedor.phirki;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.obmedor.phirki.Utils.SendDataToServerStartServiceReceiver;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

/**
 * Holds every screen in fragment_holder, and switches screens on the live show's broadcasts that
 * MQTTStarter sends.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * How often the queued logs are sent to the server.
     */
    private static final long LOG_UPLOAD_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TriviaUser user = TriviaUser.getLoggedInUser();
            // Every show screen reads the signed-in user: with none, the screen stays as it is.
            if (user == null)
                return;
            // Any show broadcast may carry a users count, whatever its action. It is saved on the
            // user row before the action is dispatched. show_users_count has no branch below, so
            // for it this update is all that happens.
            if (intent.hasExtra("users_count")) {
                user.OnlineUsersCount = intent.getStringExtra("users_count");
                user.save();
            }
            if (action.equals("start_event")) {
                user.VideoURL = intent.getStringExtra("VideoURL");
                // A new show: the last show's elimination is over, and its message may show once.
                user.IsEliminated = false;
                user.ShouldShowEliminatedPopup = true;
                user.save();
                PhirkiLog.Log(PhirkiLog.REMOVED_ELIMINATION_FLAG);
                loadFragment(new FullScreenFragment());
            } else if (action.equals("display_question")) {
                // display_question and display_result build the same fragment; only the mode
                // argument tells them apart.
                loadFragment(withArguments(new QuestionFragment(), intent, "QUESTION"));
            } else if (action.equals("display_result")) {
                loadFragment(withArguments(new QuestionFragment(), intent, "RESULT"));
            } else if (action.equals("hide_question")) {
                loadFragment(new FullScreenFragment());
            } else if (action.equals("show_winner")) {
                // No mode is added, so the winner screen receives the intent's extras exactly as
                // sent.
                loadFragment(withArguments(new WinnerListFragment(), intent, null));
            } else if (action.equals("end_event")) {
                loadFragment(new WelcomeScreenFragment());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadFragment(new BusyScreenFragment());

        IntentFilter filter = new IntentFilter();
        // Each action registered here needs a branch in onReceive to change the screen;
        // show_users_count only updates the count.
        for (String action : new String[]{"start_event", "display_question", "display_result",
                "hide_question", "show_winner", "end_event", "show_users_count"}) {
            filter.addAction(action);
        }
        registerReceiver(showReceiver, filter);

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every onCreate.
        // Setting the alarm again therefore replaces the earlier schedule instead of adding a
        // second one.
        PendingIntent send_logs = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SendDataToServerStartServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC does not wake a sleeping device. The first upload comes one interval after now, and
        // inexact repeating lets the system batch it with other alarms.
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + LOG_UPLOAD_INTERVAL,
                LOG_UPLOAD_INTERVAL, send_logs);

        // The busy screen shows until the stored user is read; a returning user resends the
        // stored location.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                TriviaUser user = TriviaUser.getLoggedInUser();
                // A stored user without an access token counts as signed out and goes back to the
                // phone-number screen.
                if (user == null || user.AccessToken == null || user.AccessToken.equals("")) {
                    loadFragment(new PhoneNumberAskFragment());
                } else {
                    loadFragment(new UserLocationAskFragment());
                }
            }
        });
    }

    private Fragment withArguments(Fragment fragment, Intent intent, String mode) {
        // Copying the extras keeps the fragment's arguments apart from the intent's bundle. With
        // no extras the fragment still gets an empty bundle to hold the mode.
        Bundle args = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        if (mode != null)
            args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFragment(Fragment fragment_to_start) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_holder, fragment_to_start);
        ft.commitAllowingStateLoss();
    }

    /**
     * The welcome screen starts the camera and gallery through the activity, so their results
     * are handed on to the screen showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment currently in fragment_holder gets the result; with an empty holder the
        // result is dropped.
        Fragment showing = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (showing != null)
            showing.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registerReceiver in onCreate; a receiver left registered
        // would keep this activity alive.
        unregisterReceiver(showReceiver);
        super.onDestroy();
    }
}
