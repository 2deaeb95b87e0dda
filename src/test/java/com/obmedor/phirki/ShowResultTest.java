/*
 * Checks the result screen that QuestionFragment shows after a question: the verdict text,
 * per-option answer counts, the backgrounds and text colours marking the pick and the correct
 * option, and the elimination dialog. Questions and results are pushed with AnswerQuestionTest's
 * show, question and result helpers after join. A test taps an answer and waits until the reply is
 * stored in UserResponse or TriviaUser. Only then does it show the result, which is judged against
 * that stored reply. leaveShow runs after each test so one test's show does not carry into the
 * next.
 */
package com.obmedor.phirki;

import static com.obmedor.phirki.AnswerQuestionTest.question;
import static com.obmedor.phirki.AnswerQuestionTest.result;
import static com.obmedor.phirki.AnswerQuestionTest.show;
import static com.obmedor.phirki.AnswerQuestionTest.tap;
import static com.obmedor.phirki.AnswerQuestionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.UserResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Showing a result (QuestionFragment, mode RESULT, from display_result). */
public class ShowResultTest extends AppTest {
    /**
     * WHITE is the text colour of a marked option; PLAIN is the colour an option's text keeps when
     * it is neither picked nor correct.
     */
    static final int WHITE = Color.WHITE, PLAIN = Color.parseColor("#3F4152");

    @After
    public void leaveShow() {
        AnswerQuestionTest.leave();
    }

    static int color(QuestionFragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getCurrentTextColor();
    }

    static int background(QuestionFragment screen, int id) {
        // Reads the drawable resource id set as the view's background, using EventsListTest's
        // helper.
        return EventsListTest.resOf(screen.getView().findViewById(id));
    }

    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void correctAnswerWithCountsAndHighlight() throws Exception {
        signIn("Pune");
        MainActivity activity = AnswerQuestionTest.join();
        tap(show(activity, question(0)), R.id.answer_b);
        // The result is judged against the stored reply, so the test waits until the reply to
        // question(0) is marked correct.
        waitFor("reply stored", () -> UserResponse.getUserResponse(101).IsCorrect);

        // result(0, 3, 5, 1) carries the counts 3, 5 and 1 for options a, b and c, as the joined
        // text "3 5 1" shows; b is the correct option here.
        QuestionFragment r = show(activity, result(0, 3, 5, 1));
        assertEquals("Correct Answer", text(r, R.id.correct_incorrect));
        assertEquals("3 5 1", text(r, R.id.answer_a_count) + " " + text(r, R.id.answer_b_count) + " " + text(r, R.id.answer_c_count));
        assertEquals(View.VISIBLE, r.getView().findViewById(R.id.answer_c_count).getVisibility());
        // The correct pick gets the correct-selected oval and white text, while an unpicked option
        // keeps PLAIN.
        assertEquals(R.drawable.ovalcorrectselected, background(r, R.id.option_group_b));
        assertEquals(WHITE, color(r, R.id.answer_b));
        assertEquals(PLAIN, color(r, R.id.answer_a));
        // A correct answer raises no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongAnswerThenEliminationWithItsDialog() throws Exception {
        TriviaUser user = signIn("Pune");
        // The lifeline lets the first wrong answer be saved instead of eliminating the user.
        AnswerQuestionTest.addLifeline(user);
        MainActivity activity = AnswerQuestionTest.join();

        // Wrong but saved by the lifeline: "Wrong Answer", own pick and the correct one marked, no dialog.
        tap(show(activity, question(0)), R.id.answer_a);
        waitFor("reply stored", () -> AnswerQuestionTest.SAVED.equals(UserResponse.getUserResponse(101).PopupMessage));
        QuestionFragment r = show(activity, result(0, 3, 5, 1));
        assertEquals("Wrong Answer", text(r, R.id.correct_incorrect));
        // Both the wrong pick a and the correct option b are marked, each with its own oval.
        assertEquals(R.drawable.ovalincorrectselected, background(r, R.id.option_group_a));
        assertEquals(R.drawable.ovalcorrectselected, background(r, R.id.option_group_b));
        assertEquals(WHITE, color(r, R.id.answer_a));
        assertNull(ShadowDialog.getLatestDialog());

        // Wrong again: "Eliminated", and the server's message in the dialog.
        tap(show(activity, question(1)), R.id.answer_b);
        // With the lifeline spent, a second wrong answer eliminates; the test waits for the stored
        // flag before showing the result.
        waitFor("elimination stored", () -> TriviaUser.getLoggedInUser().IsEliminated);
        r = show(activity, result(1, 6, 2, 1));
        assertEquals("Eliminated", text(r, R.id.correct_incorrect));
        assertEquals(R.drawable.ovalincorrectselected, background(r, R.id.option_group_b));
        // In question 1, a is the correct option, so the marks are the reverse of the first round.
        assertEquals(R.drawable.ovalcorrectselected, background(r, R.id.option_group_a));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog carries the server's elimination message, a continue button and a visible
        // share button.
        assertEquals(AnswerQuestionTest.ELIMINATED, dialogText(dialog, R.id.elimination_message));
        assertEquals("Continue watching", dialogText(dialog, R.id.dismiss_continue));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.eliminated_share).getVisibility());
    }

    @Test
    public void lateJoinDialogShownOnceWithShare() throws Exception {
        TriviaUser user = signIn("Pune");
        MainActivity activity = AnswerQuestionTest.join();
        // The user joined but answered nothing, so the first result counts as a late join:
        // "Eliminated" plus the late_joined dialog.
        QuestionFragment r = show(activity, result(0, 3, 5, 1));
        assertEquals("Eliminated", text(r, R.id.correct_incorrect));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.late_joined), dialogText(dialog, R.id.elimination_message));
        assertEquals("7", TriviaUser.getLoggedInUser().ContestId);

        dialog.findViewById(R.id.eliminated_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must hold the user's own referral code as a separate word, with a space
        // on each side.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" " + user.SelfRefCode + " "));
        dialog.findViewById(R.id.dismiss_continue).performClick();
        assertFalse(dialog.isShowing());

        // The contest's next result: still no response, but no second dialog.
        r = show(activity, result(1, 6, 2, 1));
        assertEquals("Eliminated", text(r, R.id.correct_incorrect));
        // Only one dialog was ever shown, so the next result in the same contest raises no second
        // late-join dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
