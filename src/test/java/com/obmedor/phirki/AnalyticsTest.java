/*
 * Checks that App's initialisation ties Amplitude to the real application and key, and that events
 * logged through PhirkiLogging and the welcome screen reach the SDK's own event store. The @Before
 * clears Amplitude's static client and database registries by reflection and reruns App.onCreate.
 * storedEvent reads the client's private dbHelper, so these tests depend on those internal field
 * and method names.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.obmedor.phirki.logging.PhirkiLogging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Analytics events handed to the Amplitude SDK the app initialises. */
public class AnalyticsTest extends AppTest {

    /**
     * Amplitude keeps its clients (with their worker threads and databases) in statics, so a client
     * made for an earlier test's application would outlive it: drop them and start the app's own
     * initialisation again for this application. Offline keeps events in the SDK's queue.
     */
    @Before
    public void freshAmplitude() throws Exception {
        ((Map<?, ?>) field(Amplitude.class, "instances").get(null)).clear();
        ((Map<?, ?>) field(Class.forName("com.amplitude.api.DatabaseHelper"), "instances").get(null)).clear();
        // Rerunning onCreate also re-initialises ActiveAndroid and the Facebook SDK for this
        // application and points App.instance at it.
        RuntimeEnvironment.getApplication().onCreate();
        Amplitude.getInstance().setOffline(true);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The newest event of that type in Amplitude's own event store, or null. */
    static JSONObject storedEvent(String type) {
        try {
            // dbHelper is the store where the client keeps events while offline.
            Object db = field(AmplitudeClient.class, "dbHelper").get(Amplitude.getInstance());
            Method events = db.getClass().getDeclaredMethod("getEvents", long.class, long.class);
            events.setAccessible(true);
            JSONObject found = null;
            // The whole list is scanned, so the last match in the returned order is the one
            // returned.
            for (Object e : (List<?>) events.invoke(db, -1L, -1L))
                if (type.equals(((JSONObject) e).getString("event_type")))
                    found = (JSONObject) e;
            return found;
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked so the lambdas passed to waitFor need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void welcomeScreenTapReachesTheAppsAmplitude() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AmplitudeClient amplitude = Amplitude.getInstance();
        // The same key and the very same application object show that App.onCreate, not some other
        // initialisation, set up this client.
        assertEquals(app.getString(R.string.amplitude_api_key), field(AmplitudeClient.class, "apiKey").get(amplitude));
        assertSame(app, field(AmplitudeClient.class, "context").get(amplitude));

        signIn("Pune");
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        // end_event is the show broadcast that makes MainActivity load the welcome screen.
        activity.sendBroadcast(new Intent("end_event"));
        WelcomeScreenFragment welcome = waitForScreen(activity, WelcomeScreenFragment.class);
        welcome.getView().findViewById(R.id.earn_lifelines).performClick();
        // The SDK stores events on its own worker thread, so the test polls the store instead of
        // checking at once.
        waitFor("TAPPED_EARN in Amplitude's store", () -> storedEvent("TAPPED_EARN") != null);
    }

    @Test
    public void mapValuesBecomeEventProperties() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("contest_id", "8");
        data.put("status_code", 500);
        PhirkiLogging.log("CLICKED_INTERESTED", data);
        PhirkiLogging.log("VIDEO_PLAYING");
        waitFor("both events stored", () -> storedEvent("CLICKED_INTERESTED") != null && storedEvent("VIDEO_PLAYING") != null);

        JSONObject properties = storedEvent("CLICKED_INTERESTED").getJSONObject("event_properties");
        // Exactly two properties means both map entries arrived with nothing added, and the
        // integer kept its numeric type.
        assertEquals(2, properties.length());
        assertEquals("8", properties.getString("contest_id"));
        assertEquals(500, properties.getInt("status_code"));
        // An event logged without a map still stores an empty properties object; getJSONObject
        // would throw if it were missing.
        assertFalse(storedEvent("VIDEO_PLAYING").getJSONObject("event_properties").keys().hasNext());
    }
}
