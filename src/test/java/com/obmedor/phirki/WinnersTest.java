/*
 * Checks the winners screen opened by a show_winner broadcast. The signed-in user's own row is
 * swapped to the top and highlighted, and amounts are trimmed. The heading depends on whether the
 * user won, and an empty list shows a no-winner message. The screen pauses and resumes the shared
 * player with the activity. Winner.updateAmount and WinnerAmountComparator format and order
 * amounts. Each test joins the show through AnswerQuestionTest and leaves it afterwards.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obmedor.phirki.Utils.WinnerAmountComparator;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.Winner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The winners (WinnerListFragment, from show_winner). */
public class WinnersTest extends AppTest {
    /**
     * Row backgrounds: OWN marks the signed-in user's row, and every other row is white.
     */
    static final int OWN = Color.parseColor("#ff8080"), OTHER = Color.WHITE;

    @After
    public void leaveShow() {
        // Leaves the show that each test joined.
        AnswerQuestionTest.leave();
    }

    /** The show_winner intent MQTTStarter builds; each winner: name, amount, location, user id. */
    static Intent winners(Object... rows) {
        ArrayList<String> names = new ArrayList<>(), amounts = new ArrayList<>(), places = new ArrayList<>(), images = new ArrayList<>();
        ArrayList<Integer> users = new ArrayList<>();
        // Rows are read four at a time: name, amount, location and user id. A count that is not a
        // multiple of four throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 4) {
            names.add((String) rows[i]);
            amounts.add((String) rows[i + 1]);
            places.add((String) rows[i + 2]);
            users.add((Integer) rows[i + 3]);
            // An empty image name per winner keeps image_url_list the same length as the other
            // lists.
            images.add("");
        }
        return new Intent("show_winner").putStringArrayListExtra("names", names).putStringArrayListExtra("amounts", amounts)
                .putStringArrayListExtra("locations", places).putIntegerArrayListExtra("users", users)
                .putStringArrayListExtra("image_url_list", images);
    }

    static WinnerListFragment show(MainActivity activity, Intent intent) {
        activity.sendBroadcast(intent);
        // The names must match as well. A second broadcast therefore waits for its new screen
        // instead of returning the previous one.
        waitFor("winners", () -> showing(activity) instanceof WinnerListFragment
                && showing(activity).getArguments().getStringArrayList("names").equals(intent.getStringArrayListExtra("names")));
        return (WinnerListFragment) showing(activity);
    }

    static void assertRow(WinnerListFragment screen, int position, String name, String amount, String place, int background) {
        RecyclerView list = screen.getView().findViewById(R.id.rvWinners);
        // Scrolling first ensures the row has a bound holder; otherwise the lookup below can stay
        // null.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        WinnersAdapter.ViewHolder h = (WinnersAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
        // Name, amount and place are joined into one string, so a mismatch shows the whole row.
        assertEquals(name + " " + amount + " " + place, h.nameTextView.getText() + " " + h.winnerAmount.getText() + " " + h.winnerLocation.getText());
        assertEquals(background, ((ColorDrawable) h.itemView.getBackground()).getColor());
    }

    static String heading(WinnerListFragment screen) {
        return AnswerQuestionTest.text(screen, R.id.winner_string);
    }

    @Test
    public void ownRowFirstHighlightedWithCongratulationsAndClose() throws Exception {
        TriviaUser me = signIn("Pune");
        MainActivity activity = AnswerQuestionTest.join();
        // The own row, third, is swapped with the first.
        WinnerListFragment screen = show(activity, winners("Asha", "Rs 100.00", "Pune", 1, "Ravi K.", "Rs 1234.567", "Delhi", 2,
                me.Name, "Rs 50.5", "Pune", me.UserID));
        assertEquals("Congratulations... You Won!!", heading(screen));
        // Amounts pass through updateAmount: "Rs 50.5" shows as 50.5 and "Rs 1234.567" rounds to
        // 1234.57.
        assertRow(screen, 0, me.Name, "50.5", "Pune", OWN);
        assertRow(screen, 1, "Ravi K.", "1234.57", "Delhi", OTHER);
        assertRow(screen, 2, "Asha", "100", "Pune", OTHER);
        // Paused, the screen pauses the shared video; resumed, and on the next screen, it plays.
        Player player = ((PlayerView) screen.getView().findViewById(R.id.ciruclar_video_view_result)).getPlayer();
        // The controller drives the activity lifecycle. Pausing it clears play-when-ready on the
        // shared player, and resuming sets it again.
        AnswerQuestionTest.controller.pause();
        assertFalse(player.getPlayWhenReady());
        AnswerQuestionTest.controller.resume();
        assertTrue(player.getPlayWhenReady());
        // The close button leads to the full-screen video, where the same player keeps playing.
        EventsListTest.click(screen.getView(), R.id.winner_button);
        waitForScreen(activity, FullScreenFragment.class);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void othersWonOrNobodyWon() throws Exception {
        signIn("Pune");
        MainActivity activity = AnswerQuestionTest.join();
        WinnerListFragment screen = show(activity, winners("Asha", "Rs 100.00", "Pune", 1, "Ravi K.", "Rs ", "Delhi", 2));
        assertEquals("Winners", heading(screen));
        assertRow(screen, 0, "Asha", "100", "Pune", OTHER);
        // "Rs " has no number, so it is shown unchanged.
        assertRow(screen, 1, "Ravi K.", "Rs ", "Delhi", OTHER);

        // An empty broadcast still opens a fresh screen, because its empty names list differs from
        // the previous one.
        screen = show(activity, winners());
        TextView none = screen.getView().findViewById(R.id.no_winner);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("Sorry no one is winner today. \nWe will roll over the money to the next game", none.getText().toString());
        assertEquals("Winners", heading(screen));
    }

    @Test
    public void amountsFormattedAndComparatorOrder() throws Exception {
        assertEquals("100", Winner.updateAmount("Rs 100.00"));
        // Two places at most, with trailing zeros dropped: "Rs 100.00" gives 100 and "Rs 1234.567"
        // gives 1234.57.
        assertEquals("1234.57", Winner.updateAmount("Rs 1234.567"));
        assertEquals("Rs ", Winner.updateAmount("Rs "));

        List<Winner> sorted = new ArrayList<>();
        for (String amount : new String[]{"20", "100.5", "5", "100.5", "0.75"})
            sorted.add(new Winner("w", amount, "", "", 0));
        // Sorts largest first by numeric value. Compared as text, "20" would come before "100.5"
        // in descending order, so the expected order shows the amounts are compared as numbers.
        sorted.sort(new WinnerAmountComparator());
        StringBuilder amounts = new StringBuilder();
        for (Winner w : sorted)
            amounts.append(w.getAmount()).append(' ');
        assertEquals("100.5 100.5 20 5 0.75 ", amounts.toString());
        // Equal amounts compare as 0.
        assertEquals(0, new WinnerAmountComparator().compare(sorted.get(0), sorted.get(1)));
    }
}
