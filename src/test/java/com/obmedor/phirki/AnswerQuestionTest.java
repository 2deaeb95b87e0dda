/*
 * Drives MainActivity through show broadcasts and checks what QuestionFragment stores locally
 * (UserResponse rows and TriviaUser fields) and what the test server records. It covers a tap, a
 * second tap, a timeout without a lifeline, and a timeout that a lifeline survives. join starts
 * the activity and the show, and question and result build broadcasts from the server's
 * admin/quiz. leave runs after every test and tears the activity down, so no countdown from one
 * test reaches the next.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.UserResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Answering a question (QuestionFragment, mode QUESTION). */
public class AnswerQuestionTest extends AppTest {
    /**
     * Popup texts stored on the UserResponse, compared exactly.
     */
    static final String ELIMINATED = "Wrong answer, you are eliminated. Keep watching!";
    static final String TIMED_OUT = "Time's up, you are eliminated. Keep watching!";
    static final String SAVED = "Lifeline used! You are still in the game";

    static ActivityController<MainActivity> controller;

    /** MainActivity for the stored user, with the show started as start_event does. */
    static MainActivity join() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitForScreen(activity, UserLocationAskFragment.class);
        // MainActivity saves this URL on the user as VideoURL, marks the user as not eliminated,
        // and shows the full-screen fragment.
        activity.sendBroadcast(new Intent("start_event").putExtra("VideoURL", "http://localhost:" + SERVER_PORT + "/live/show.mp4"));
        waitForScreen(activity, FullScreenFragment.class);
        return activity;
    }

    /** Destroys the activity: its question screen stops listening, its countdown sends nothing. */
    static void leave() {
        // Pause, stop and destroy, in that order, take the activity through its real lifecycle,
        // including onDestroy and its unregisterReceiver.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void leaveShow() {
        leave();
    }

    /** The display_question intent MQTTStarter builds from send_question, for quiz question n. */
    static Intent question(int n) throws Exception {
        JSONObject quiz = server("GET", "admin/quiz", null);
        JSONArray questions = quiz.getJSONArray("questions");
        JSONObject q = questions.getJSONObject(n);
        Intent intent = new Intent("display_question").putExtra("contest_id", quiz.getString("contest_id"))
                .putExtra("last_question_id", questions.getJSONObject(questions.length() - 1).getString("question_id"))
                .putExtra("users_count", "42");
        for (String key : new String[]{"question_id", "title", "option_a", "option_a_id", "option_b", "option_b_id", "option_c", "option_c_id"})
            intent.putExtra(key, q.getString(key));
        return intent;
    }

    /** The display_result intent from send_result, with the counts of options a, b and c. */
    static Intent result(int n, int... totals) throws Exception {
        Intent intent = question(n).setAction("display_result");
        // Dropping last_question_id keeps it out of the result screen's arguments.
        intent.removeExtra("last_question_id");
        intent.putExtra("correct_answer_id", server("GET", "admin/quiz", null).getJSONArray("questions").getJSONObject(n)
                .getString("correct_answer_id"));
        // Option ids are parsed from the string extras and paired by index with totals. For
        // example, result(0, 5, 3, 2) gives counts [5, 3, 2] in option a, b, c order; fewer than
        // three totals throws ArrayIndexOutOfBoundsException.
        ArrayList<Integer> ids = new ArrayList<>(), counts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ids.add(Integer.parseInt(intent.getStringExtra("option_" + (char) ('a' + i) + "_id")));
            counts.add(totals[i]);
        }
        return intent.putIntegerArrayListExtra("options_ids", ids).putIntegerArrayListExtra("user_responses_count", counts);
    }

    static QuestionFragment show(MainActivity activity, Intent intent) {
        Fragment before = showing(activity);
        activity.sendBroadcast(intent);
        // Waits for a new fragment object, since the screen before may already be a
        // QuestionFragment.
        waitFor(intent.getAction(), () -> showing(activity) != before && showing(activity) instanceof QuestionFragment);
        return (QuestionFragment) showing(activity);
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    static void tap(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    /** Waits for the countdown's end; true if the screen then sent a timeout (as its log row says). */
    static boolean timeoutSent(Fragment screen, String questionId) {
        waitFor("time's up", () -> text(screen, R.id.correct_incorrect).equals("Time's up!"));
        // The two LIKE filters pick the QUESTION_TIME_OUT row for this question. executeSingle
        // gives null when no row matches, and the next line then throws.
        PhirkiLog row = new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%QUESTION_TIME_OUT%")
                .where("DataJSON LIKE ?", "%\"question_id\":\"" + questionId + "\"%").executeSingle();
        // The tests expect this row whether or not a timeout went out; the sending_timeput text in
        // DataJSON tells the two cases apart.
        return row.DataJSON.contains("sending_timeput");
    }

    static JSONArray answers(TriviaUser user) throws Exception {
        return serverUser(user).getJSONArray("answers");
    }

    /** A lifeline: the user applies another new user's referral code at the stand-in. */
    static void addLifeline(TriviaUser user) throws Exception {
        // A fresh number registers another user, whose self_ref_code the given user then applies
        // through user/activity/ref.
        String other = server("POST", "user_register/phone_number_send", null, "phone_number", uniquePhone(), "country_code", "91")
                .getString("self_ref_code");
        assertEquals("SUCCESS", server("POST", "user/activity/ref", user.AccessToken, "ref_code", other).getString("error_code"));
    }

    @Test
    public void firstTapSentAndStoredSecondTapRefused() throws Exception {
        TriviaUser user = signIn("Pune");
        QuestionFragment q = show(join(), question(0));
        // Tapping only once the countdown shows a single digit ensures the question is live.
        waitFor("countdown", () -> text(q, R.id.tv).matches("[0-9]"));

        tap(q, R.id.answer_b);
        // The tap is stored at once, before any reply: in the UserResponse for question 101 and in
        // the user's AnswerId and LastAnsweredQuestionId.
        assertEquals("1012", UserResponse.getUserResponse(101).AnswerId);
        assertEquals("1012", TriviaUser.getLoggedInUser().AnswerId);
        assertEquals("101", TriviaUser.getLoggedInUser().LastAnsweredQuestionId);
        assertEquals(R.drawable.overrectangleselected, EventsListTest.resOf(q.getView().findViewById(R.id.option_group_b)));
        // IsCorrect turns true only when the server's reply is stored, so this waits out the round
        // trip.
        waitFor("reply stored", () -> UserResponse.getUserResponse(101).IsCorrect);
        assertFalse(TriviaUser.getLoggedInUser().IsEliminated);
        JSONObject sent = answers(user).getJSONObject(0);
        assertEquals("101", sent.getString("question_id"));
        assertEquals("1012", sent.getString("answer_id"));

        // A second tap is refused with a toast. Neither the stored answer nor the server's record
        // changes, and no timeout goes out when the countdown ends.
        tap(q, R.id.answer_c);
        assertEquals("You can't change answer", ShadowToast.getTextOfLatestToast());
        assertEquals("1012", UserResponse.getUserResponse(101).AnswerId);
        assertFalse(timeoutSent(q, "101"));
        assertEquals(1, answers(user).length());
    }

    @Test
    public void timeoutWithoutLifelineEliminatesThenNothingIsSent() throws Exception {
        TriviaUser user = signIn("Pune");
        MainActivity activity = join();
        QuestionFragment q = show(activity, question(0));
        // With no tap, the UserResponse can only come from the timeout reply.
        waitFor("timeout reply", () -> UserResponse.getUserResponse(101) != null);
        assertTrue(timeoutSent(q, "101"));
        assertEquals(TIMED_OUT, UserResponse.getUserResponse(101).PopupMessage);
        assertTrue(TriviaUser.getLoggedInUser().IsEliminated);
        // Elimination leaves LastAnsweredQuestionId unset.
        assertNull(TriviaUser.getLoggedInUser().LastAnsweredQuestionId);
        // The server records the timeout as an answer that carries no answer id.
        assertEquals("", answers(user).getJSONObject(0).getString("answer_id"));

        // Eliminated: options greyed, a tap silently ignored, no timeout sent.
        QuestionFragment next = show(activity, question(1));
        // The eliminated user's options get the disabled drawable.
        assertEquals(R.drawable.disabled_button, EventsListTest.resOf(next.getView().findViewById(R.id.option_group_a)));
        tap(next, R.id.answer_a);
        // No toast at all in this test, so the eliminated tap is ignored without the refusal
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(UserResponse.getUserResponse(102));
        // The countdown still reaches Time's up and writes its log row, but no timeout is sent and
        // the server keeps a single answer.
        assertFalse(timeoutSent(next, "102"));
        assertEquals(1, answers(user).length());
    }

    @Test
    public void timeoutWithLifelineKeepsTheUserIn() throws Exception {
        TriviaUser user = signIn("Pune");
        // One lifeline is added before joining, so the timeout spends it instead of eliminating
        // the user.
        addLifeline(user);
        show(join(), question(0));
        waitFor("timeout reply", () -> UserResponse.getUserResponse(101) != null);
        assertEquals(SAVED, UserResponse.getUserResponse(101).PopupMessage);
        assertFalse(TriviaUser.getLoggedInUser().IsEliminated);
        assertEquals("101", TriviaUser.getLoggedInUser().LastAnsweredQuestionId);
        JSONObject remote = serverUser(user);
        // The server's lifeline count drops to zero and it keeps the user in the game.
        assertEquals("0", remote.getString("lifelines"));
        assertFalse(remote.getBoolean("eliminated"));
    }
}
