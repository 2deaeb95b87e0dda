/*
 * Checks the welcome screen. It first shows the cached Event and user fields, then the server's
 * next event once its reply is handled. At that point it stores the event in the single Event row
 * and refreshes the stored user. It is also reached from the location screen, and a rejected token
 * sends the app back to the phone-number screen with no stored user. Each of its buttons opens its
 * own screen.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.activeandroid.query.Select;
import com.obmedor.phirki.persistence.Event;
import com.obmedor.phirki.persistence.TriviaUser;

import org.json.JSONObject;
import org.junit.Test;

/** The welcome screen. */
public class WelcomeTest extends ScreenTest {

    @Test
    public void showsCachedTextsThenTheNextEvent() throws Exception {
        TriviaUser user = referredUser();
        // A distinct lifeline count and cached titles let the first render be told apart from the
        // server's reply.
        user.AvailableRefCount = "7";
        user.save();
        Event cached = new Event();
        cached.Title_2 = "Friday";
        cached.Title_3 = "500";
        cached.save();
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);

        WelcomeScreenFragment screen = openWelcome(activity);
        assertEquals(user.Name, text(screen, R.id.user_name));
        assertEquals(user.SelfRefCode, text(screen, R.id.self_ref_code));
        assertEquals("7", text(screen, R.id.life_line_count));
        // The next-event text is Title_1, Title_2 and "₹" plus Title_3, separated by line breaks.
        assertEquals("NEXT SHOW\nFriday\n₹500", text(screen, R.id.next_event));

        // Fetches the same reply the app receives, to build the expected text. Time and date are
        // joined by a comma and a space.
        JSONObject next = server("GET", "event/getNextEvent", user.AccessToken);
        String when = next.getString("EventTime") + ", " + next.getString("EventDate");
        // Once the screen handles its pending reply, the cached values on screen are replaced.
        answered(screen);
        assertEquals("NEXT SHOW\n" + when + "\n₹" + next.getString("Amount"), text(screen, R.id.next_event));
        assertEquals("1", text(screen, R.id.life_line_count));
        Event event = Event.getEvent();
        // Storing the new event replaces the cached row rather than adding a second.
        assertEquals(1, new Select().from(Event.class).execute().size());
        assertEquals(when, event.Title_2);
        assertEquals(next.getString("Amount"), event.Title_3);
        assertEquals(next.getString("ChannelName"), event.ChannelName);
        TriviaUser stored = TriviaUser.getLoggedInUser();
        assertEquals("1", stored.AvailableRefCount);
        assertEquals("", stored.PaymentMessage);
        assertEquals(false, stored.ShouldShowUPIHandleOption);
    }

    @Test
    public void reachedFromLocationScreen() throws Exception {
        referredUser();
        answered(waitForScreen(sendLocation(), WelcomeScreenFragment.class));
        assertEquals("NEXT SHOW", Event.getEvent().Title_1);
        assertEquals("1", TriviaUser.getLoggedInUser().AvailableRefCount);
    }

    /** Rule: a 401 deletes the stored users and goes back to the phone number. */
    @Test
    public void rejectedTokenDeletesUsers() throws Exception {
        TriviaUser user = signIn("Pune");
        user.AccessToken = "not-a-token";
        user.save();
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        openWelcome(activity);
        // The token is refused, so the app leaves the welcome screen for the phone-number screen.
        waitForScreen(activity, PhoneNumberAskFragment.class);
        assertNull(new Select().from(TriviaUser.class).executeSingle());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        referredUser();
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        opens(activity, R.id.leader_board_btn, LeaderboardListFragment.class);
        opens(activity, R.id.events_schedules, EventsListFragment.class);
        // Two different buttons both lead to the events list.
        opens(activity, R.id.event_screen, EventsListFragment.class);
        opens(activity, R.id.faq, FAQSummaryFragment.class);
    }

    /** Only that the screen opens: its own replies are left unhandled (other tests cover those screens). */
    static void opens(MainActivity activity, int button, Class<?> screen) {
        click(answered(openWelcome(activity)), button);
        // Pending fragment transactions are run so the new screen is showing before the check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(screen, showing(activity).getClass());
    }
}
