/*
 * Drives the location screen end to end: each test signs in a user whose location is prefilled,
 * launches MainActivity, sends the location and checks three things. It checks which screen comes
 * next, what the stored TriviaUser holds, and what the server recorded. The helpers from
 * ScreenTest and AppTest do the sign-in, launch, typing and waiting. The show-state call in
 * liveShowOpensVideo is undone in a finally block, so later tests never see a live show.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.obmedor.phirki.persistence.TriviaUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Send the location. */
public class LocationTest extends ScreenTest {

    @Test
    public void newUserGetsAmountsMqttAndReferralScreen() throws Exception {
        // The argument to signIn is the location the screen starts with; it is overwritten with
        // "Nashik" here, so the check on the server shows that the typed value was sent, not the
        // prefilled one.
        TriviaUser signedIn = signIn("Pune");
        MainActivity activity = launch();
        UserLocationAskFragment screen = waitForScreen(activity, UserLocationAskFragment.class);
        type(screen, R.id.edit_user_location, "Nashik");
        click(screen, R.id.send_user_location);
        waitForScreen(activity, ReferralAskFragment.class);
        TriviaUser user = TriviaUser.getLoggedInUser();
        // A new user has no winnings yet, and the amounts come back as formatted rupee strings;
        // the referral flag is true because no code has been applied.
        assertEquals("₹0", user.TotalWinAmount);
        assertEquals("₹0", user.PendingPayment);
        assertEquals("Nashik", user.Location);
        assertEquals(true, user.ShouldShowApplyRefOption);
        assertEquals("Nashik", serverUser(signedIn).getString("location"));
        // The MQTT connection is only visible through the log table, so the test polls for the
        // success entry instead of asserting at once.
        waitFor("MQTT connection", () -> logged("MQTT_CONNECT_SUCCESS"));
    }

    @Test
    public void userWhoAppliedACodeGetsWelcome() throws Exception {
        // referredUser has already applied a code, so the referral screen is skipped and the flag
        // comes back false.
        referredUser();
        waitForScreen(sendLocation(), WelcomeScreenFragment.class);
        assertEquals(false, TriviaUser.getLoggedInUser().ShouldShowApplyRefOption);
    }

    @Test
    public void liveShowOpensVideo() throws Exception {
        signIn("Pune");
        String video = "http://localhost:8085/live/location-test.mp4";
        // The show is set live before launch so the location reply carries the video URL; the
        // finally block resets it even when the wait times out, otherwise later tests would open
        // the video too.
        server("POST", "admin/show", null, "status", "LIVE", "video_url", video);
        try {
            waitForScreen(sendLocation(), FullScreenFragment.class);
        } finally {
            server("POST", "admin/show", null, "status", "NOT_LIVE", "video_url", "");
        }
        assertEquals(video, TriviaUser.getLoggedInUser().VideoURL);
    }

    @Test
    public void emptyLocationShowsToast() throws Exception {
        // An empty location is refused on the device, so the toast is there right after the click
        // with no wait, and the screen stays.
        signIn("");
        MainActivity activity = sendLocation();
        assertEquals("Location is required", ShadowToast.getTextOfLatestToast());
        assertSame(UserLocationAskFragment.class, showing(activity).getClass());
    }

    @Test
    public void refusedLocationShowsServerMessageAndStays() throws Exception {
        // A digit-only location is refused by the server, so its toast arrives later and needs a
        // wait; the spinner must be hidden again and the amounts stay empty because nothing was
        // stored.
        signIn("12345");
        MainActivity activity = sendLocation();
        waitFor("toast", () -> "Please enter a valid location".equals(ShadowToast.getTextOfLatestToast()));
        UserLocationAskFragment screen = (UserLocationAskFragment) showing(activity);
        assertEquals(View.INVISIBLE, screen.getView().findViewById(R.id.busy_send_user_location).getVisibility());
        assertEquals("", TriviaUser.getLoggedInUser().TotalWinAmount);
    }

    /** Rule: a failed request hides the spinner and says so. */
    @Test
    public void failedRequestHidesSpinnerAndSaysSo() throws Exception {
        signIn("Pune");
        UserLocationAskFragment screen = waitForScreen(launch(), UserLocationAskFragment.class);
        // Failure is switched on only after the screen is shown, so the launch itself still
        // succeeds.
        serverFails();
        click(screen, R.id.send_user_location);
        waitFor("spinner hidden", () -> screen.getView().findViewById(R.id.busy_send_user_location).getVisibility() == View.INVISIBLE);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a refusal that comes after the screen was left is dropped. */
    @Test
    public void refusalAfterLeavingIsDropped() throws Exception {
        signIn("12345");
        MainActivity activity = sendLocation();
        // The screen is replaced before the refusal arrives; the 2000 ms settle gives the reply
        // time to come back, and no toast at all may appear.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new FAQSummaryFragment()).commitNow();
        settle(2000);
        assertNull(ShadowToast.getLatestToast());
    }

    /** Rule: a 401 clears the stored token and goes back to the phone number. */
    @Test
    public void rejectedTokenGoesBackToPhoneScreen() throws Exception {
        TriviaUser user = signIn("Pune");
        // A saved token the server does not accept makes the location request get a 401.
        user.AccessToken = "not-a-token";
        user.save();
        waitForScreen(sendLocation(), PhoneNumberAskFragment.class);
        assertEquals("", TriviaUser.getLoggedInUser().AccessToken);
    }
}
