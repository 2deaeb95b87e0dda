/*
 * Shared steps for tests of the screens after sign-in: reaching a screen, typing into and clicking
 * its views, getting a referral code from a second account, and opening the welcome screen
 * directly. The view helpers look views up by resource id in a Fragment's view, so the fragment
 * must be attached with its view created.
 */
package com.obmedor.phirki;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import org.junit.Before;

/** Helpers for the location, referral and welcome screens. */
public abstract class ScreenTest extends AppTest {

    /**
     * Runs before every test in a subclass, so no test sees an image picked in an earlier one.
     */
    @Before
    public void forgetPickedImage() throws Exception {
        // A static that outlives one test's fragments.
        setStatic(WelcomeScreenFragment.class, "savedImageState", null);
    }

    /** A new player's own referral code, from a sign-in at the stand-in. */
    static String otherPlayersCode() throws Exception {
        // Each call registers a new unique phone number, so the returned code belongs to another
        // account and never to the signed-in user.
        return server("POST", "user_register/phone_number_send", null, "phone_number", uniquePhone(),
                "country_code", "91").getString("self_ref_code");
    }

    /** Signs in a new user who has already applied another player's code (so gets no referral screen). */
    static TriviaUser referredUser() throws Exception {
        TriviaUser user = signIn("Pune");
        // The code is applied on the server with the user's token before any launch, so the app
        // finds the referral already done.
        server("POST", "user/activity/ref", user.AccessToken, "ref_code", otherPlayersCode());
        return user;
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment screen, int id, String value) {
        ((TextView) screen.getView().findViewById(id)).setText(value);
    }

    static void click(Fragment screen, int id) {
        // performClick runs the listener on the test thread; any request it starts must still be
        // waited for by the caller.
        screen.getView().findViewById(id).performClick();
    }

    /** Launches, waits for the location screen and sends the prefilled location. */
    static MainActivity sendLocation() {
        MainActivity activity = launch();
        // Returns right after the click; callers wait for the next screen themselves.
        click(waitForScreen(activity, UserLocationAskFragment.class), R.id.send_user_location);
        return activity;
    }

    /** Puts a new welcome screen in the holder at once, before its getNextEvent reply is handled. */
    static WelcomeScreenFragment openWelcome(MainActivity activity) {
        WelcomeScreenFragment screen = new WelcomeScreenFragment();
        // commitNow finishes the replacement before returning, so the caller gets an attached
        // fragment with a view.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, screen).commitNow();
        return screen;
    }

    /** Waits until the welcome screen has handled the getNextEvent reply. */
    static WelcomeScreenFragment answered(WelcomeScreenFragment screen) {
        // The busy_show spinner is hidden once the reply is handled, so its visibility is the
        // signal.
        waitFor("getNextEvent", () -> screen.getView().findViewById(R.id.busy_show).getVisibility() == View.INVISIBLE);
        return screen;
    }

    static boolean logged(String name) {
        // Matches the name anywhere in the stored JSON text, so a longer name that contains it
        // also matches.
        return new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%" + name + "%").executeSingle() != null;
    }
}
