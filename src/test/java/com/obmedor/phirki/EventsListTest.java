/*
 * Tests the events list screen end to end. A signed-in user passes the location and referral
 * screens, opens the list, and each contest card is checked against what the server returns for
 * the same token. The helpers scroll the RecyclerView until a holder is bound, and read a
 * background drawable either by the resource it was made from or, with native graphics, by its
 * first pixel. Separate tests cover the interest heart, the private contest's passcode flow with
 * its MQTT subscription, rebinding a holder, and a failed unlock.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.activeandroid.query.Select;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The events list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real PNG decoding, to see the hearts' colours
public class EventsListTest extends AppTest {

    /** Sends the stored location, as a returning user does; a new user then puts the referral off. */
    static MainActivity welcomeAfterLocation() {
        MainActivity activity = launch();
        // For a signed-in user the location field is prefilled from the stored TriviaUser, so the
        // click sends that location.
        click(waitForScreen(activity, UserLocationAskFragment.class).getView(), R.id.send_user_location);
        waitForScreen(activity, ReferralAskFragment.class);
        // do_it_later skips the referral and leads on to the welcome screen.
        click(showing(activity).getView(), R.id.do_it_later);
        waitForScreen(activity, WelcomeScreenFragment.class);
        return activity;
    }

    static void click(View parent, int id) {
        // performClick returns true only when a click listener ran, so the assertion also fails on
        // a view with no listener.
        assertTrue(parent.findViewById(id).performClick());
    }

    static int resOf(View v) {
        // Tells heart_blank from heart by the resource the background was created from,
        // independent of how it was decoded.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static int shownColour(View v) {
        // Reads the colour of the top-left pixel. The cast throws ClassCastException unless the
        // background is a BitmapDrawable.
        return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(0, 0);
    }

    static EventsListAdapter.ViewHolder card(RecyclerView list, int position) {
        // Holders exist only for rows that are laid out, so the list is scrolled first and then
        // the looper is idled until the row at position is bound.
        list.scrollToPosition(position);
        waitFor("card " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return (EventsListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static RecyclerView openEvents(MainActivity activity, int button) {
        click(showing(activity).getView(), button);
        RecyclerView list = waitForScreen(activity, EventsListFragment.class).getView().findViewById(R.id.events_list);
        // Three is the number of contests these tests expect from the server.
        waitFor("contests", () -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    @Test
    public void contestsAsCardsWithInterestCtaAndHome() throws Exception {
        TriviaUser user = signIn("Pune");
        MainActivity activity = welcomeAfterLocation();
        RecyclerView list = openEvents(activity, R.id.events_schedules);
        // Fetches the same list with the user's token, so each card is compared with the server's
        // values in order.
        JSONArray contests = server("GET", "event/getEventsList", user.AccessToken).getJSONArray("AllContests");
        for (int i = 0; i < 3; i++) {
            JSONObject c = contests.getJSONObject(i);
            EventsListAdapter.ViewHolder h = card(list, i);
            assertEquals(c.getString("Title"), h.title.getText().toString());
            assertEquals(c.getString("Description"), h.description.getText().toString());
            // Expected texts follow the card format: a rupee prefix on the amount, and the time,
            // then a comma and two spaces, then the date.
            assertEquals("Prize ₹" + c.getString("Amount"), h.eventAmount.getText().toString());
            assertEquals(c.getString("EventTime") + ",  " + c.getString("EventDate"), h.schedule.getText().toString());
            assertTrue(h.event_interested_count.getText().toString().matches("\\d+ people interested"));
            // Banners load asynchronously, so each card waits for its drawable.
            waitFor("banner " + i, () -> h.banngerImage.getDrawable() != null);
        }
        // The first card shows no call to action.
        assertEquals(View.GONE, card(list, 0).cta_title.getVisibility());

        // Cricket Special: not yet interested, with a call to action.
        EventsListAdapter.ViewHolder cricket = card(list, 1);
        assertEquals(R.drawable.heart_blank, resOf(cricket.interested_show_ht));
        // Pixel checks confirm that the right image was actually decoded: grey for the blank
        // heart, red after the tap.
        assertEquals(Color.rgb(0xBD, 0xBD, 0xBD), shownColour(cricket.interested_show_ht));
        // The count text starts with the number, so splitting on spaces yields it. The tap must
        // add exactly one at once, before any server reply arrives.
        int before = Integer.parseInt(cricket.event_interested_count.getText().toString().split(" ")[0]);
        cricket.interested_show_ht.performClick();
        assertEquals(R.mipmap.heart, resOf(cricket.interested_show_ht));
        assertEquals(Color.rgb(0xD3, 0x2F, 0x2F), shownColour(cricket.interested_show_ht));
        assertEquals((before + 1) + " people interested", cricket.event_interested_count.getText().toString());
        // The server records the interest asynchronously; for this fresh user the admin view
        // should then list contest id 8 and nothing else.
        waitFor("interest at the server", () -> {
            try {
                return serverUser(user).getJSONArray("interested").toString().equals("[8]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Watch the trailer", cricket.cta_title.getText().toString());
        cricket.cta_title.performClick();
        // The call to action opens its URL through an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/phirki/cricket"), view.getData());

        // Both the list's welcome button and its home button lead back to the welcome screen;
        // event_screen is a second way onto the list.
        click(showing(activity).getView(), R.id.go_to_welcome_screen);
        waitForScreen(activity, WelcomeScreenFragment.class);
        openEvents(activity, R.id.event_screen);
        click(showing(activity).getView(), R.id.home_screen);
        waitForScreen(activity, WelcomeScreenFragment.class);
    }

    @Test
    public void privateContestUnlocksOnlyWithItsPasscode() throws Exception {
        TriviaUser user = signIn("Pune");
        MainActivity activity = welcomeAfterLocation();
        // Unlocking subscribes over MQTT, so the test first waits for the app's logged connect
        // success.
        waitFor("MQTT connected", () -> new Select().from(PhirkiLog.class)
                .where("DataJSON LIKE ?", "%MQTT_CONNECT_SUCCESS%").executeSingle() != null);
        EventsListAdapter.ViewHolder night = card(openEvents(activity, R.id.events_schedules), 2);
        assertEquals("Private Quiz Night", night.title.getText().toString());
        // A locked private contest shows its lock, label, passcode field and unlock button, with
        // the banner at half opacity.
        for (View v : new View[]{night.lockImage, night.privateText, night.passcode_text, night.event_cta_unlock})
            assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(0.5f, night.banngerImage.getAlpha(), 0.001f);

        // An empty passcode is refused with a toast, and no dialog appears.
        night.event_cta_unlock.performClick();
        assertEquals("Passkey is invalid", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong passcode brings a rejection dialog; its OK button closes it, clears the field
        // and leaves the card locked.
        night.passcode_text.setText("WRONG1");
        night.event_cta_unlock.performClick();
        waitFor("rejection dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog rejected = ShadowDialog.getLatestDialog();
        assertTrue(rejected.isShowing());
        click(rejected.getWindow().getDecorView(), R.id.ok_confirm);
        assertFalse(rejected.isShowing());
        assertEquals("", night.passcode_text.getText().toString());
        assertEquals(View.VISIBLE, night.lockImage.getVisibility());

        // The right passcode hides the lock controls, restores full opacity, subscribes to the
        // contest's channel and marks the contest as subscribed at the server.
        night.passcode_text.setText("OPEN42");
        night.event_cta_unlock.performClick();
        waitFor("unlocked card", () -> night.lockImage.getVisibility() == View.INVISIBLE);
        for (View v : new View[]{night.privateText, night.passcode_text, night.event_cta_unlock})
            assertEquals(View.INVISIBLE, v.getVisibility());
        assertEquals(1f, night.banngerImage.getAlpha(), 0.001f);
        waitFor("private_quiz_night subscribed", () -> new Select().from(PhirkiLog.class)
                .where("DataJSON LIKE ?", "%MQTT_TOPIC_SUBSCRIBED%").where("DataJSON LIKE ?", "%private_quiz_night%").executeSingle() != null);
        JSONObject c = server("GET", "event/getEventsList", user.AccessToken).getJSONArray("AllContests").getJSONObject(2);
        assertEquals("true", c.getString("IsSubscribed"));
    }

    /** Rule: a holder rebound to an event already marked keeps no heart listener of the event it showed. */
    @Test
    public void reboundHolderDropsTheOldHeartListener() throws Exception {
        TriviaUser user = signIn("Pune");
        // Marks contest 7 as interested at the server before launch, so the event bound at
        // position 0 arrives already marked.
        server("POST", "user/activity/add_interest", user.AccessToken, "contest_id", "7");
        RecyclerView list = openEvents(welcomeAfterLocation(), R.id.events_schedules);
        EventsListAdapter.ViewHolder holder = card(list, 1);
        ((EventsListAdapter) list.getAdapter()).onBindViewHolder(holder, 0);
        // After the holder of position 1 is rebound to position 0, the heart must have no click
        // listener, so performClick returns false.
        assertFalse(holder.interested_show_ht.performClick());
    }

    /** Rule: a failed unlock hides the card's spinner and says so. */
    @Test
    public void failedUnlockHidesSpinnerAndSaysSo() throws Exception {
        signIn("Pune");
        EventsListAdapter.ViewHolder night = card(openEvents(welcomeAfterLocation(), R.id.events_schedules), 2);
        // Set only after the list has loaded, so only the unlock request fails.
        serverFails();
        night.passcode_text.setText("OPEN42");
        night.event_cta_unlock.performClick();
        // The card's spinner must turn INVISIBLE, the error toast must show, and the card must
        // stay locked.
        waitFor("spinner hidden", () -> night.busy.getVisibility() == View.INVISIBLE);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, night.lockImage.getVisibility());
    }
}
