/*
 * Drives the live show through MQTT. A signed-in user is taken to the referral screen, the test
 * waits until the app logs its subscription to the hello topic, and then show events built as JSON
 * strings are published. Each event carries a message_time_stamp, and the tests check which
 * fragment MainActivity shows and what the stored TriviaUser holds afterwards. Other cases cover
 * stopping and restarting MQTT on a stored channel, a message older than the last one, a show
 * event with no signed-in user, and a new show clearing the last one's elimination.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obmedor.phirki.Utils.MQTTHelperSingelton;
import com.obmedor.phirki.Utils.MQTTStarter;
import com.obmedor.phirki.Utils.MqttHelper;
import com.obmedor.phirki.persistence.Event;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.UserResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** The live show over MQTT switches MainActivity's screens. */
public class LiveShowTest extends AppTest {

    static String question(long stamp) {
        // A question with three options whose ids are 1011 to 1013; only the stamp varies from one
        // call to the next.
        return "{\"event\":\"send_question\",\"message_time_stamp\":" + stamp + ",\"question_id\":\"101\","
                + "\"contest_id\":\"7\",\"last_question_id\":\"103\",\"title\":\"Which planet is known as the Red Planet?\","
                + "\"option_a\":\"Venus\",\"option_a_id\":\"1011\",\"option_b\":\"Mars\",\"option_b_id\":\"1012\","
                + "\"option_c\":\"Jupiter\",\"option_c_id\":\"1013\",\"users_count\":\"42\"}";
    }

    static String result(long stamp) {
        // Turns a question into its result by renaming the event and inserting the correct answer
        // id and the per-option totals before the closing brace. This works because the question
        // JSON has no nested objects, so its only closing brace is the last character.
        return question(stamp).replace("send_question", "send_result")
                .replace("}", ",\"correct_answer_id\":\"1012\",\"user_responses\":[{\"AnswerId\":1011,\"Total\":3},"
                        + "{\"AnswerId\":1012,\"Total\":5},{\"AnswerId\":1013,\"Total\":1}]}");
    }

    static String event(String name, long stamp) {
        return "{\"event\":\"" + name + "\",\"message_time_stamp\":" + stamp + "}";
    }

    static String start(long stamp) {
        // A start_event whose VideoURL points at the server's port.
        return event("start_event", stamp).replace("}", ",\"VideoURL\":\"http://localhost:8085/live/show.mp4\"}");
    }

    static String usersCount(QuestionFragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.users_count)).getText().toString();
    }

    /** Signs in, sends the location and waits until the app listens on "hello". */
    static MainActivity joinShow() throws Exception {
        signIn("Pune");
        MainActivity activity = launch();
        UserLocationAskFragment location = waitForScreen(activity, UserLocationAskFragment.class);
        location.getView().findViewById(R.id.send_user_location).performClick();
        waitForScreen(activity, ReferralAskFragment.class);
        // Waits for the logged subscription rather than for a screen, because published messages
        // are not retained and would be lost to a client that is not yet subscribed.
        waitForSubscription("hello");
        return activity;
    }

    static void waitForSubscription(String topic) {
        // Matches log rows that record a subscription and name exactly this topic as
        // subscribed_topic.
        waitFor("subscription to " + topic, () -> new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%MQTT_TOPIC_SUBSCRIBED%")
                .where("DataJSON LIKE ?", "%\"subscribed_topic\":\"" + topic + "\"%").executeSingle() != null);
    }

    @Test
    public void eventsSwitchScreens() throws Exception {
        MainActivity activity = joinShow();
        // Every publish below uses ++stamp, so each message is newer than the one before it.
        long stamp = System.currentTimeMillis();

        publish("hello", start(++stamp));
        waitForScreen(activity, FullScreenFragment.class);
        assertEquals("http://localhost:8085/live/show.mp4", TriviaUser.getLoggedInUser().VideoURL);

        publish("hello", question(++stamp));
        QuestionFragment q = waitForScreen(activity, QuestionFragment.class);
        assertEquals("Which planet is known as the Red Planet?", ((TextView) q.getView().findViewById(R.id.question)).getText().toString());
        assertEquals("Mars", ((TextView) q.getView().findViewById(R.id.answer_b)).getText().toString());
        // The question's users_count is stored on the user as well as shown on screen.
        assertEquals("42", TriviaUser.getLoggedInUser().OnlineUsersCount);

        publish("hello", "{\"event\":\"show_users_count\",\"message_time_stamp\":" + (++stamp) + ",\"users_count\":\"57\"}");
        waitFor("users count", () -> "57".equals(usersCount(q)));
        assertEquals("57", TriviaUser.getLoggedInUser().OnlineUsersCount);

        publish("hello", event("hide_question", ++stamp));
        waitForScreen(activity, FullScreenFragment.class);

        publish("hello", result(++stamp));
        QuestionFragment r = waitForScreen(activity, QuestionFragment.class);
        assertEquals("RESULT", r.getArguments().getString("mode"));
        assertEquals("42", usersCount(r));   // the result's own count

        publish("hello", "{\"event\":\"show_winner\",\"message_time_stamp\":" + (++stamp) + ",\"winner_info\":[{\"name\":\"Asha\","
                + "\"amount\":\"Rs 100.00\",\"location\":\"Pune\",\"user_image\":\"\",\"user_id\":1}]}");
        waitForScreen(activity, WinnerListFragment.class);

        publish("hello", event("end_event", ++stamp));
        waitForScreen(activity, WelcomeScreenFragment.class);
    }

    @Test
    public void stopAndRestartSubscribesTheStoredChannel() throws Exception {
        MainActivity activity = joinShow();
        MqttHelper helper = MQTTHelperSingelton.getInstance(activity);
        MQTTStarter starter = new MQTTStarter(activity);
        // The old connection's last callback carries the same client handle as the new client's:
        // restart once it has arrived, as a player would some time after a stop.
        AtomicBoolean disconnected = new AtomicBoolean();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareAndSet only ever changes false to true, so once a disconnect callback has
                // been seen the flag stays true, whatever callbacks come later.
                disconnected.compareAndSet(false, "disconnect".equals(intent.getStringExtra("MqttService.callbackAction")));
            }
        }, new IntentFilter("MqttService.callbackToActivity.v0"));
        // Stopping clears the helper's client at once; the service's disconnect callback arrives
        // later.
        starter.stopMQTT();
        assertNull(helper.mqttAndroidClient);
        waitFor("the old connection's disconnect", disconnected::get);

        // The restart is expected to subscribe to the channel of this stored Event.
        Event event = new Event();
        event.ChannelName = "private_quiz_night";
        event.save();
        starter.reStartMqtt("private_quiz_night");
        waitForSubscription("private_quiz_night");
        // An end_event on the new channel reaching the welcome screen shows that the restarted
        // client receives messages on it.
        publish("private_quiz_night", event("end_event", System.currentTimeMillis()));
        waitForScreen(activity, WelcomeScreenFragment.class);
    }

    @Test
    public void oldMessageChangesNothing() throws Exception {
        MainActivity activity = joinShow();
        long stamp = System.currentTimeMillis();
        publish("hello", event("end_event", stamp));
        Fragment welcome = waitForScreen(activity, WelcomeScreenFragment.class);
        // After the end_event at stamp, a question 1 ms older must not open the question screen,
        // while a hide_question 1 ms newer still acts. Ending on FullScreenFragment therefore
        // shows that the old question changed nothing.
        publish("hello", question(stamp - 1));
        publish("hello", event("hide_question", stamp + 1));
        waitForScreen(activity, FullScreenFragment.class);
        // The older message was received and logged, so its absence on screen does not come from a
        // lost message.
        assertTrue(new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%\"message_time_stamp\":" + (stamp - 1) + "%").executeSingle() != null);
        assertSame(FullScreenFragment.class, showing(activity).getClass());
    }

    @Test
    public void showEventWithoutSignedInUserLeavesTheScreen() throws Exception {
        MainActivity activity = joinShow();
        new Delete().from(TriviaUser.class).execute();   // as a refused token does
        long stamp = System.currentTimeMillis();
        publish("hello", start(stamp));
        // Waits for this start_event's log row, then idles once more so its handling has run
        // before the screen is checked.
        waitFor("start_event received", () -> new Select().from(PhirkiLog.class)
                .where("DataJSON LIKE ?", "%\"message_time_stamp\":" + stamp + "%").executeSingle() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // With no signed-in user, the screen stays the referral screen.
        assertSame(ReferralAskFragment.class, showing(activity).getClass());
    }

    @Test
    public void nextShowClearsTheLastShowsElimination() throws Exception {
        MainActivity activity = joinShow();
        long stamp = System.currentTimeMillis();
        publish("hello", question(++stamp));
        // Option A is not the correct answer id that result() sends, so tapping it leads to
        // elimination.
        AnswerQuestionTest.tap(waitForScreen(activity, QuestionFragment.class), R.id.answer_a);
        waitFor("elimination", () -> TriviaUser.getLoggedInUser().IsEliminated);

        // Sets the server's show status to LIVE; the finally block sets it back to NOT_LIVE even
        // if the test fails.
        server("POST", "admin/show", null, "status", "LIVE", "video_url", "");
        try {
            publish("hello", start(++stamp));
            waitForScreen(activity, FullScreenFragment.class);
            // A new start_event clears the elimination but keeps the flag to show the eliminated
            // popup.
            assertFalse(TriviaUser.getLoggedInUser().IsEliminated);
            assertTrue(TriviaUser.getLoggedInUser().ShouldShowEliminatedPopup);
            publish("hello", question(++stamp));
            AnswerQuestionTest.tap(waitForScreen(activity, QuestionFragment.class), R.id.answer_b);
            // Waits until the server's verdict on answer B has been stored for question 101 before
            // checking elimination.
            waitFor("the stand-in's reply", () -> UserResponse.getUserResponse(101).IsCorrect);
            assertFalse(TriviaUser.getLoggedInUser().IsEliminated);
            publish("hello", result(++stamp));
            waitFor("result", () -> showing(activity) instanceof QuestionFragment && "RESULT".equals(showing(activity).getArguments().getString("mode")));
            assertEquals("Correct Answer", AnswerQuestionTest.text(showing(activity), R.id.correct_incorrect));
        } finally {
            server("POST", "admin/show", null, "status", "NOT_LIVE", "video_url", "");
        }
    }
}
