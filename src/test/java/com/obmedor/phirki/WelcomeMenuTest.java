/*
 * Drives the welcome screen's menu and share buttons for a signed-in user. Rating, mail and
 * sharing start activities, read back from Robolectric in order. The balance and referral items
 * open dialogs, and the menu's items depend on whether the referral option is offered. The helpers
 * open the support PopupMenu, find an item by id in its list and click it. welcome stores the
 * chosen referral flag on the user before opening the screen, so the menu is built from that
 * value.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmedor.phirki.persistence.TriviaUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The welcome screen's menu and its share buttons. */
public class WelcomeMenuTest extends ScreenTest {

    /** The support PopupMenu shows its items in a popup window's list (ShadowPopupMenu sees only the framework's). */
    static ListView openMenu(WelcomeScreenFragment screen) {
        // Clicking the menu button opens the popup, and its content view is the list of menu
        // items.
        click(screen, R.id.short_menu);
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<String> menuTitles(WelcomeScreenFragment screen) {
        ListView list = openMenu(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    static void tap(WelcomeScreenFragment screen, int itemId) {
        ListView list = openMenu(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // No row view is passed; the click is made by position and adapter id alone.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        // Reached only when no entry has that id, as happens to the referral item while it is not
        // offered.
        fail("no menu item " + itemId);
    }

    static WelcomeScreenFragment welcome(boolean offerReferral) throws Exception {
        TriviaUser user = offerReferral ? signIn("Pune") : referredUser();
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        // Reloads the stored user after launch and sets the flag on that copy, so the welcome
        // screen opened next reads the chosen value.
        user = TriviaUser.getLoggedInUser();
        user.ShouldShowApplyRefOption = offerReferral;
        user.save();
        return answered(openWelcome(activity));
    }

    static Intent started() {
        // Each call consumes one recorded intent, returning the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rateUsOpensStoreOrFallsBackToWeb() throws Exception {
        WelcomeScreenFragment screen = welcome(false);
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent no activity handles fails. That failure is
        // what makes the store link fall back to the web page.
        shadowOf(app).checkActivities(true);
        handle("https", new ComponentName("org.example.browser", "org.example.browser.Browser"));
        // Only https has a handler so far, so the market link fails and the Play web page is
        // started instead.
        tap(screen, R.id.four);
        assertEquals("https://play.google.com/store/apps/details?id=com.obmedor.phirki", started().getDataString());

        // Once a market handler exists, the store intent is started directly, with NO_HISTORY set.
        handle("market", new ComponentName("org.example.store", "org.example.store.Store"));
        tap(screen, R.id.four);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obmedor.phirki", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    static void handle(String scheme, ComponentName activity) {
        // Registers an activity for VIEW intents with this scheme, so Robolectric's package
        // manager resolves them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void balanceDialogSendsUpiHandle() throws Exception {
        WelcomeScreenFragment screen = welcome(false);
        TriviaUser user = TriviaUser.getLoggedInUser();
        user.ShouldShowUPIHandleOption = true;   // as getNextEvent sets it for a user with pending winnings
        user.PaymentMessage = "₹150 will be paid to your UPI handle";
        user.PendingPayment = "₹150";
        user.TotalWinAmount = "₹1200";
        user.save();
        // R.id.five opens the balance dialog, filled from the stored user's amounts and payment
        // message.
        tap(screen, R.id.five);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("₹150", ((TextView) dialog.findViewById(R.id.pending_amount)).getText().toString());
        assertEquals("₹1200", ((TextView) dialog.findViewById(R.id.total_amount)).getText().toString());
        assertEquals(user.PaymentMessage, ((TextView) dialog.findViewById(R.id.balance_user_info)).getText().toString());
        TextView upi = dialog.findViewById(R.id.upi_handle);
        assertEquals(View.VISIBLE, upi.getVisibility());
        // Pressing OK closes the dialog at once. The handle is saved later, hence the wait, and
        // the server's copy is checked as well.
        upi.setText("player@upi");
        dialog.findViewById(R.id.balance_ok).performClick();
        assertTrue(!dialog.isShowing());
        waitFor("UPI handle saved", () -> "player@upi".equals(TriviaUser.getLoggedInUser().UPIHandle));
        assertEquals("player@upi", serverUser(user).getString("upi_handle"));
    }

    @Test
    public void balanceDialogHidesUpiFieldWithoutWinnings() throws Exception {
        tap(welcome(false), R.id.five);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A user without pending winnings gets the UPI field and the payment message hidden, not
        // merely empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.upi_handle).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.balance_user_info).getVisibility());
    }

    @Test
    public void contactAndFeedbackWriteMail() throws Exception {
        WelcomeScreenFragment screen = welcome(false);
        // Both mail items send this same body and recipient; only the subject differs.
        String body = "App Version 1.3.1.0 Userid: " + TriviaUser.getLoggedInUser().UserID;
        // Each pair holds a menu item id and a selector: 0 expects the Contact subject, 1 expects
        // Feedback.
        for (int[] item : new int[][]{{R.id.three, 0}, {R.id.two, 1}}) {
            tap(screen, item[0]);
            Intent mail = started();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(item[1] == 0 ? "Contact" : "Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(Arrays.asList("support@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
            assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void referralItemOnlyWhileOffered() throws Exception {
        WelcomeScreenFragment screen = welcome(false);
        // Without the referral offer the menu has four items; with it, "Apply referral code" comes
        // first.
        assertEquals(Arrays.asList("Feedback", "Contact us", "Rate us", "Check balance"), menuTitles(screen));
        TriviaUser user = TriviaUser.getLoggedInUser();
        user.ShouldShowApplyRefOption = true;
        user.save();
        // The menu follows the flag only on a newly opened welcome screen, so the screen is
        // reopened after saving.
        assertEquals(Arrays.asList("Apply referral code", "Feedback", "Contact us", "Rate us", "Check balance"),
                menuTitles(answered(openWelcome((MainActivity) screen.getActivity()))));
    }

    @Test
    public void referralDialogAppliesCodeAndReloads() throws Exception {
        WelcomeScreenFragment screen = welcome(true);
        MainActivity activity = (MainActivity) screen.getActivity();
        tap(screen, R.id.one);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_send).performClick();
        // An empty code is refused at once with a toast, with no wait needed.
        assertEquals("Ref code is invalid", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.ref_code_text)).setText("NO-SUCH-CODE");
        dialog.findViewById(R.id.ok_send).performClick();
        // An unknown code comes back as the INVALID_REF_CODE toast, and the dialog stays open.
        waitFor("refusal", () -> "INVALID_REF_CODE".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        ((TextView) dialog.findViewById(R.id.ref_code_text)).setText(otherPlayersCode());
        dialog.findViewById(R.id.ok_send).performClick();
        // A valid code from another player closes the dialog and replaces this screen with a new
        // welcome screen.
        waitFor("reloaded welcome", () -> showing(activity) instanceof WelcomeScreenFragment && showing(activity) != screen);
        assertTrue(!dialog.isShowing());
        TriviaUser user = TriviaUser.getLoggedInUser();
        // The stored user then has one available ref, the referral option off and a zero pending
        // payment.
        assertEquals("1", user.AvailableRefCount);
        assertEquals(false, user.ShouldShowApplyRefOption);
        assertEquals("₹0", user.PendingPayment);
        assertNotSame(screen, showing(activity));
    }

    @Test
    public void shareButtonsCarryOwnCode() throws Exception {
        WelcomeScreenFragment screen = welcome(false);
        String code = TriviaUser.getLoggedInUser().SelfRefCode;
        // Both buttons start a chooser wrapping a plain-text send that carries the user's own
        // code. The double space before the code is part of the expected text.
        for (int button : new int[]{R.id.sharing_button, R.id.earn_lifelines}) {
            click(screen, button);
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("referral code  " + code + " "));
        }
    }
}
