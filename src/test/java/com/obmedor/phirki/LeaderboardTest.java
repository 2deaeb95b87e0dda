/*
 * Tests the leaderboard. It is opened from a welcome screen reached by the end_event broadcast,
 * and its rows are compared with the ranking the server returns for the same time range and count.
 * Paging is driven by scrolling to the last loaded row until the wanted count is reached, and
 * switching between this week and all time resets the list to a first page of 50. Two further
 * tests cover a tab tapped while its first page is loading and requests that fail.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.Winner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The leaderboard. */
public class LeaderboardTest extends AppTest {

    /** The welcome screen as end_event brings it, without sending the location. */
    static MainActivity welcomeByBroadcast() {
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        activity.sendBroadcast(new Intent("end_event"));
        waitForScreen(activity, WelcomeScreenFragment.class);
        return activity;
    }

    static void scrollToEndFor(LeaderboardListFragment board, RecyclerView list, int size) {
        // Scrolling to the last loaded row makes the list ask for its next page. The wait needs
        // exactly size rows, so one page too many or too few times out.
        list.scrollToPosition(board.winners.size() - 1);
        waitFor(size + " rows", () -> board.winners.size() == size);
    }

    /** The rows are the server's ranking: same names and amounts, not rising, ranks from 1. */
    static void assertRanking(String time, List<Winner> shown, String token) throws Exception {
        // Asks the server for as many rows as are shown, starting from the first, so the two lists
        // must match row for row.
        JSONArray rows = server("GET", "event/get_leader_board_list", token, "request_item_time", time,
                "start_count", "0", "request_item_length", String.valueOf(shown.size())).getJSONArray("winner_info");
        assertEquals(rows.length(), shown.size());
        for (int i = 0; i < rows.length(); i++) {
            // Name, amount and rank are compared together, and the ranks must count 1, 2, 3 down
            // the list.
            assertEquals(rows.getJSONObject(i).getString("name") + " " + rows.getJSONObject(i).getString("amount") + " " + (i + 1),
                    shown.get(i).getName() + " " + shown.get(i).getAmount() + " " + shown.get(i).getRank_id());
            // Amounts must parse as floats and must never rise from one row to the next.
            assertTrue(i == 0 || Float.parseFloat(shown.get(i - 1).getAmount()) >= Float.parseFloat(shown.get(i).getAmount()));
        }
    }

    @Test
    public void totalsListsPagingTabsAndBack() throws Exception {
        // The seeded user Asha, who has winnings.
        TriviaUser asha = signIn("Pune");
        // Re-registers the seeded number 9000000001 and overwrites the stored user's id, token,
        // name and phone with the reply, so the app acts as the seeded user who has winnings. The
        // referral code and location stay as they were from the fresh sign-in.
        JSONObject reply = server("POST", "user_register/phone_number_send", null, "phone_number", "9000000001", "country_code", "91");
        asha.UserID = reply.getInt("user_id");
        asha.AccessToken = reply.getString("access_token");
        asha.Name = reply.getString("name");
        asha.PhoneNo = "9000000001";
        asha.save();
        MainActivity activity = welcomeByBroadcast();
        EventsListTest.click(showing(activity).getView(), R.id.leader_board_btn);
        LeaderboardListFragment board = waitForScreen(activity, LeaderboardListFragment.class);
        RecyclerView list = board.getView().findViewById(R.id.rvleaderboard);
        // This week's and all-time totals, to compare with the header amount shown above the rows.
        JSONObject totals = server("GET", "event/get_standard_list_lb", asha.AccessToken);
        String week = totals.getString("user_amount_week"), allTime = totals.getString("user_amount_all_time");

        // Both tabs load a first page of 50 rows, and the header starts on the week amount.
        waitFor("header and first pages", () -> AnswerQuestionTest.text(board, R.id.winner_amount_lb1).equals(week)
                && board.winners.size() == 50 && board.winners_all_time.size() == 50);
        assertEquals("Asha Pune", AnswerQuestionTest.text(board, R.id.winner_name_lb1) + " " + AnswerQuestionTest.text(board, R.id.winner_location_lb1));

        scrollToEndFor(board, list, 75);
        assertRanking("this_week", board.winners, asha.AccessToken);
        list.scrollToPosition(74);
        waitFor("last row bound", () -> list.findViewHolderForAdapterPosition(74) != null);
        // Row 75 must show rank 75 and the name of the 75th winner loaded.
        LeaderboardAdapter.ViewHolder last = (LeaderboardAdapter.ViewHolder) list.findViewHolderForAdapterPosition(74);
        assertEquals("75 " + board.winners.get(74).getName(), last.rank_id.getText() + " " + last.nameTextView.getText());

        // The all-time tab changes the header amount at once, then reloads the winners from a
        // first page of 50, which scrolling grows to 100 and then 120.
        EventsListTest.click(board.getView(), R.id.all_time_button);
        assertEquals(allTime, AnswerQuestionTest.text(board, R.id.winner_amount_lb1));
        waitFor("all-time first page", () -> board.winners.size() == 50);
        scrollToEndFor(board, list, 100);
        scrollToEndFor(board, list, 120);
        assertRanking("all_time", board.winners, asha.AccessToken);

        // Switching back shows the week amount again and restarts the week list at 50 rows; only
        // those first 50 are compared with the server.
        EventsListTest.click(board.getView(), R.id.week_button);
        assertEquals(week, AnswerQuestionTest.text(board, R.id.winner_amount_lb1));
        waitFor("week first page again", () -> board.winners.size() == 50);
        assertRanking("this_week", board.winners.subList(0, 50), asha.AccessToken);

        EventsListTest.click(board.getView(), R.id.leader_board_arrow);
        waitForScreen(activity, WelcomeScreenFragment.class);
    }

    /** Rule: a tab tapped while its first page is on its way shows that page once. */
    @Test
    public void tabTappedDuringTheFirstPageShowsItOnce() throws Exception {
        signIn("Pune");
        MainActivity activity = welcomeByBroadcast();
        EventsListTest.click(showing(activity).getView(), R.id.leader_board_btn);
        // Runs the pending transaction so the board is present at once and the tab can be tapped
        // before its first page has arrived.
        activity.getSupportFragmentManager().executePendingTransactions();
        LeaderboardListFragment board = (LeaderboardListFragment) showing(activity);
        EventsListTest.click(board.getView(), R.id.week_button);
        waitFor("first pages", () -> board.winners.size() >= 50 && board.winners_all_time.size() == 50);
        // Once both first pages are in, another second of idling lets any further reply arrive;
        // the week list must still hold 50 rows, not 100.
        settle(1000);
        assertEquals(50, board.winners.size());
    }

    /** Rule: failed requests hide the spinner and say so. */
    @Test
    public void failedRequestsHideSpinnerAndSaySo() throws Exception {
        signIn("Pune");
        MainActivity activity = welcomeByBroadcast();
        // Set before the board is opened, so its very first requests already fail.
        serverFails();
        EventsListTest.click(showing(activity).getView(), R.id.leader_board_btn);
        LeaderboardListFragment board = waitForScreen(activity, LeaderboardListFragment.class);
        waitFor("spinner hidden", () -> board.getView().findViewById(R.id.busy_show_lb).getVisibility() == View.INVISIBLE);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }
}
