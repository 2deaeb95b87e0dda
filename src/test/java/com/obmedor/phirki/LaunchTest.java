/*
 * Checks what MainActivity shows first: a busy screen while start-up runs, then the phone screen
 * when no user or no token is stored, or the location screen prefilled for a signed-in user.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.obmedor.phirki.persistence.TriviaUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start. */
public class LaunchTest extends AppTest {

    @Test
    public void busyScreenThenPhoneScreenWithoutUser() {
        // With the looper paused, posted start-up work cannot run, so the busy screen can be seen
        // before it is replaced.
        shadowOf(Looper.getMainLooper()).pause();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(showing(activity) instanceof BusyScreenFragment);
        controller.resume().visible();
        waitForScreen(activity, PhoneNumberAskFragment.class);
    }

    @Test
    public void loggedInUserGetsLocationScreenPrefilled() throws Exception {
        signIn("Pune");
        MainActivity activity = launch();
        UserLocationAskFragment screen = waitForScreen(activity, UserLocationAskFragment.class);
        assertEquals("Pune", ((EditText) screen.getView().findViewById(R.id.edit_user_location)).getText().toString());
    }

    @Test
    public void userWithoutTokenGetsPhoneScreen() throws Exception {
        TriviaUser user = signIn("Pune");
        // An empty token counts as signed out, even though the user is still marked as logged in.
        user.AccessToken = "";
        user.save();
        waitForScreen(launch(), PhoneNumberAskFragment.class);
    }
}
