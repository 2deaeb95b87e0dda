/*
 * Covers the referral screen reached after the location. A valid code from another player adds a
 * referral and moves on to the welcome screen, and "do it later" skips to it. An empty, failed or
 * refused code keeps the user on the screen. Results are checked both in the stored TriviaUser and
 * in the server's ref_applied flag.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.obmedor.phirki.persistence.TriviaUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Apply a referral code at sign-up. */
public class ReferralTest extends ScreenTest {

    static ReferralAskFragment referralScreen(MainActivity activity) {
        return waitForScreen(activity, ReferralAskFragment.class);
    }

    @Test
    public void codeGivesLifelineAndWelcome() throws Exception {
        TriviaUser signedIn = signIn("Pune");
        MainActivity activity = sendLocation();
        ReferralAskFragment screen = referralScreen(activity);
        // otherPlayersCode signs up a fresh number and returns its own code, so each run has a
        // valid code that is not the user's.
        type(screen, R.id.edit_referral_code, otherPlayersCode());
        click(screen, R.id.send_referral_code);
        waitForScreen(activity, WelcomeScreenFragment.class);
        TriviaUser user = TriviaUser.getLoggedInUser();
        // Applying a code gives one referral, stored as the string "1".
        assertEquals("1", user.AvailableRefCount);
        assertEquals(false, user.ShouldShowApplyRefOption);
        assertEquals(true, serverUser(signedIn).getBoolean("ref_applied"));
    }

    @Test
    public void doItLaterGoesToWelcome() throws Exception {
        signIn("Pune");
        MainActivity activity = sendLocation();
        click(referralScreen(activity), R.id.do_it_later);
        waitForScreen(activity, WelcomeScreenFragment.class);
        // Skipping leaves the flag set, so the option is still offered later.
        assertEquals(true, TriviaUser.getLoggedInUser().ShouldShowApplyRefOption);
    }

    @Test
    public void emptyCodeShowsToast() throws Exception {
        signIn("Pune");
        MainActivity activity = sendLocation();
        // Nothing was typed, so the check happens on the device and the toast is there at once.
        click(referralScreen(activity), R.id.send_referral_code);
        assertEquals("Ref code is invalid", ShadowToast.getTextOfLatestToast());
        assertSame(ReferralAskFragment.class, showing(activity).getClass());
    }

    /** Rule: a failed request hides the spinner and says so. */
    @Test
    public void failedRequestHidesSpinnerAndSaysSo() throws Exception {
        signIn("Pune");
        ReferralAskFragment screen = referralScreen(sendLocation());
        // Failure is switched on after the screen is reached, so the location request before it
        // still succeeds.
        serverFails();
        type(screen, R.id.edit_referral_code, "ANY1");
        click(screen, R.id.send_referral_code);
        waitFor("spinner hidden", () -> screen.getView().findViewById(R.id.busy_send_Ref_code_server).getVisibility() == View.INVISIBLE);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a code the server refuses is shown and changes nothing. */
    @Test
    public void refusedCodeShowsServerErrorAndStays() throws Exception {
        TriviaUser signedIn = signIn("Pune");
        MainActivity activity = sendLocation();
        ReferralAskFragment screen = referralScreen(activity);
        type(screen, R.id.edit_referral_code, signedIn.SelfRefCode);   // one's own code is refused
        click(screen, R.id.send_referral_code);
        // The toast shows the server's error code exactly as sent.
        waitFor("toast", () -> "INVALID_REF_CODE".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(screen, showing(activity));
        TriviaUser user = TriviaUser.getLoggedInUser();
        // Nothing changed locally: the referral count stays empty and the option is still offered.
        assertEquals("", user.AvailableRefCount);
        assertEquals(true, user.ShouldShowApplyRefOption);
        assertEquals(false, serverUser(signedIn).getBoolean("ref_applied"));
    }
}
