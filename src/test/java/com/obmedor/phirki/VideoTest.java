/*
 * Follows one player through a live show driven by broadcasts. start_event opens the full-screen
 * view playing the given video. display_question moves that same Player object into the question
 * screen's circular view and detaches it from the full-screen view. The loading spinner is watched
 * as it appears while buffering and hides afterwards.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

/** One player carries the live video from screen to screen. */
public class VideoTest extends AppTest {
    static final String VIDEO = "http://localhost:8085/live/show.mp4";

    @Test
    public void livePlayerShowsBufferingAndMovesToTheQuestion() throws Exception {
        // The app must be signed in and on the location screen before the show broadcasts are
        // sent.
        signIn("Pune");
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);

        activity.sendBroadcast(new Intent("start_event").putExtra("VideoURL", VIDEO));
        FullScreenFragment live = waitForScreen(activity, FullScreenFragment.class);
        PlayerView full = live.getView().findViewById(R.id.full_screen_view);
        Player player = full.getPlayer();
        assertNotNull(player);
        // The player's media item carries exactly the URL from the start_event extra.
        assertEquals(Uri.parse(VIDEO), player.getCurrentMediaItem().playbackProperties.uri);
        // The stand-in answers 404: the player buffers, then fails, which ends the buffering.
        View spinner = live.getView().findViewById(R.id.video_load);
        // Waiting for visible before invisible fixes the order: a spinner that never showed would
        // fail the first wait.
        waitFor("spinner while buffering", () -> spinner.getVisibility() == View.VISIBLE);
        waitFor("spinner hidden after buffering", () -> spinner.getVisibility() == View.INVISIBLE);

        activity.sendBroadcast(new Intent("display_question").putExtra("question_id", "101").putExtra("contest_id", "7")
                .putExtra("last_question_id", "103").putExtra("title", "Which planet is known as the Red Planet?")
                .putExtra("option_a", "Venus").putExtra("option_a_id", "1011").putExtra("option_b", "Mars")
                .putExtra("option_b_id", "1012").putExtra("option_c", "Jupiter").putExtra("option_c_id", "1013")
                .putExtra("users_count", "42"));
        QuestionFragment question = waitForScreen(activity, QuestionFragment.class);
        // assertSame proves the question view reuses the same Player instance. The full-screen
        // view gives it up, so its getPlayer returns null.
        assertSame(player, ((PlayerView) question.getView().findViewById(R.id.circular_video_view)).getPlayer());
        assertNull(full.getPlayer());
    }
}
