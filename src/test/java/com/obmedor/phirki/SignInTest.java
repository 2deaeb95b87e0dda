/*
 * Signs in through the phone-number screen. A valid number goes to the server, which returns the
 * user's id, token, name and referral code; the app stores these in a single TriviaUser row and
 * moves on to the location screen. An empty number is refused on the device before any request is
 * logged.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.activeandroid.query.Select;

/** Sign in by phone number. */
public class SignInTest extends AppTest {

    /**
     * Waits for the phone screen, fills the country code and number, and taps send; it does not
     * wait for the reply.
     */
    private PhoneNumberAskFragment type(MainActivity activity, String code, String phone) {
        PhoneNumberAskFragment screen = waitForScreen(activity, PhoneNumberAskFragment.class);
        ((EditText) screen.getView().findViewById(R.id.edit_country_code)).setText(code);
        ((EditText) screen.getView().findViewById(R.id.edit_phone_number)).setText(phone);
        screen.getView().findViewById(R.id.send_phone_number).performClick();
        return screen;
    }

    @Test
    public void phoneNumberSignsInAndOpensLocationScreen() throws Exception {
        MainActivity activity = launch();
        String phone = uniquePhone();
        type(activity, "91", phone);
        waitForScreen(activity, UserLocationAskFragment.class);

        TriviaUser user = TriviaUser.getLoggedInUser();
        // Sending the same number again returns the same account, so its fields serve as the
        // reference for what the app stored.
        JSONObject again = server("POST", "user_register/phone_number_send", null, "phone_number", phone, "country_code", "91");
        assertEquals(again.getInt("user_id"), (int) user.UserID);
        assertEquals(again.getString("access_token"), user.AccessToken);
        assertEquals(again.getString("name"), user.Name);
        assertEquals(again.getString("self_ref_code"), user.SelfRefCode);
        // The formatted number is the country code, a hyphen and the number.
        assertEquals("91-" + phone, user.getFormattedNo());
        // Sign-in leaves exactly one user row in the table.
        assertEquals(1, new Select().from(TriviaUser.class).execute().size());
        // The request is logged under PHONE_NO_SEND_REQUEST, and the empty-number test checks that
        // this entry is absent.
        assertTrue(new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%PHONE_NO_SEND_REQUEST%").executeSingle() != null);
    }

    @Test
    public void emptyNumberShowsToastAndSendsNothing() {
        MainActivity activity = launch();
        type(activity, "91", "");
        assertEquals("Phone number is required", ShadowToast.getTextOfLatestToast());
        // With no log entry, no request was attempted.
        assertNull(new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%PHONE_NO_SEND_REQUEST%").executeSingle());
        assertTrue(showing(activity) instanceof PhoneNumberAskFragment);
    }
}
