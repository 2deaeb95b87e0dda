/*
 * Gives the app's Robolectric tests a shared base. Before each test it makes sure a GameServer
 * listens on port 8085 and binds a real MqttService into the test application; after each test it
 * disconnects the app's MQTT helper. Subclasses drive MainActivity through launch, waitFor and
 * waitForScreen, which pump the paused main looper until a fragment of the wanted class fills the
 * fragment holder. Test data comes from the server helper, which speaks HTTP to the same port, and
 * from signIn, which stores the server's reply as the logged-in TriviaUser. publish sends MQTT
 * messages to the broker on localhost:1883 as a separate client.
 */
package com.obmedor.phirki;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.obmedor.phirki.Utils.ExoPlayerVideoHandler;
import com.obmedor.phirki.Utils.MQTTHelperSingelton;
import com.obmedor.phirki.persistence.TriviaUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;

/**
 * Runs the app under Robolectric against the stand-in game server (started here unless it already
 * runs on the app's port) and the local MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Used by both the start-up probe and the server helper, so the test code and the server it
     * starts always agree on one port.
     */
    static final int SERVER_PORT = 8085;
    static final String BROKER = "tcp://localhost:1883";

    @Before
    public void startHost() throws Exception {
        // A successful connection means some server already listens, so none is started, and
        // try-with-resources closes the probe socket at once. Any failure, such as a refused
        // connection, starts GameServer on the port instead.
        try (Socket s = new Socket("localhost", SERVER_PORT)) {
            // already running
        } catch (Exception e) {
            GameServer.start(SERVER_PORT);
        }
        // Robolectric binds a service only where the test gives the host binding.
        Application app = RuntimeEnvironment.getApplication();
        // A new service is set up on every run of startHost, so each test's application binds a
        // fresh MqttService rather than one left over from an earlier test.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        // App-wide singletons outlive one test's application.
        setStatic(ExoPlayerVideoHandler.class, "instance", null);
        // With mInstance cleared, the next LocalBroadcastManager.getInstance builds a manager for
        // the new application, so receivers registered in an earlier test no longer get
        // broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // The Facebook SDK's static context is pointed at this test's application instead of being
        // cleared.
        setStatic(com.facebook.FacebookSdk.class, "applicationContext", app);
    }

    @After
    public void stopMqtt() {
        // Runs after every test, so the MQTT connection the app opened in one test does not carry
        // over into the next.
        MQTTHelperSingelton.disconnect();
    }

    /**
     * Writes a static field by reflection, even a private one, and a null value clears it.
     * getDeclaredField looks only at the class itself, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed once, before the first check. A condition that is already true
        // returns at once, without advancing the looper at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before idling, so the last test of the condition can come up
            // to one pass past the 20 s.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Runs the main-looper tasks that fall due in the next 50 ms of looper time, then
            // sleeps in real time so that background threads, such as HTTP and MQTT callbacks, can
            // post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so tests and their lambdas need not declare
                // it.
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper for the given time, so that replies which change nothing have come. */
    static void settle(long millis) {
        // The condition turns true only once the wall clock passes end, so the looper keeps being
        // idled the whole time. Each pass advances looper time by 50 ms but sleeps only 10 ms, so
        // settle(1000) moves the looper clock well past one second.
        long end = System.currentTimeMillis() + millis;
        waitFor("replies", () -> System.currentTimeMillis() > end);
    }

    /**
     * Toast text that tests expect after a failed request; they compare it with ShadowToast's
     * latest toast.
     */
    static final String FAILED = "Something went wrong. Please try again.";

    /** From now on the app's requests go to a path the stand-in doesn't serve, and fail (404). */
    static void serverFails() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Wraps the app's real assets, metrics and configuration. Only R.string.base_url gets
        // unserved/ appended; every other string passes through unchanged, so every request path
        // built on the base URL lands under that extra segment.
        Resources failing = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return super.getString(id) + (id == R.string.base_url ? "unserved/" : "");
            }
        };
        // Replaces App.instance with an App whose getResources returns the wrapper. This reaches
        // only code that reads resources through App.instance, and it lasts for the rest of the
        // test, since startHost does not reset App.instance.
        setStatic(App.class, "instance", new App() {
            @Override
            public Resources getResources() {
                return failing;
            }
        });
    }

    /**
     * Returns the fragment now in the activity's fragment_holder container, or null while none has
     * been added.
     */
    static Fragment showing(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        // Matches type or any subclass of it, then casts the same fragment; fails through waitFor
        // after 20 s.
        waitFor(type.getSimpleName(), () -> type.isInstance(showing(activity)));
        return type.cast(showing(activity));
    }

    static String uniquePhone() {
        // Builds a ten-digit number that starts with 7 from the low nine decimal digits of
        // nanoTime, zero-padded. For example, nanoTime 12345678901234 gives 678901234, so the
        // number is 7678901234.
        return "7" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** Calls the stand-in server directly; params are name, value pairs. */
    static JSONObject server(String method, String path, String token, String... params) throws Exception {
        // params alternate between name and value, and only the values are URL-encoded. For
        // example, ("a", "x y", "b", "1") gives a=x+y&b=1. An odd count throws
        // ArrayIndexOutOfBoundsException at params[i + 1].
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        boolean get = method.equals("GET");
        // GET sends the form as the query string, and only when it is not empty. Any other method
        // sends the form as the request body, so a POST with no params still writes an empty body.
        URL url = new URL("http://localhost:" + SERVER_PORT + "/" + path + (get && form.length() > 0 ? "?" + form : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header; the registration and admin calls rely on
        // this.
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
        }
        // Status 400 and above is read from the error stream, so error replies are still parsed as
        // JSON instead of throwing from getInputStream. A body that is not a JSON object makes the
        // JSONObject constructor throw.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Signs a new phone number in at the stand-in and stores it as the logged-in user. */
    static TriviaUser signIn(String location) throws Exception {
        String phone = uniquePhone();
        // Registers a fresh phone number, so each call gets a new user at the server. The id,
        // token, name and referral code from the reply are then copied into a TriviaUser that is
        // marked as logged in and saved, which is where the app finds it at launch.
        JSONObject reply = server("POST", "user_register/phone_number_send", null, "phone_number", phone, "country_code", "91");
        TriviaUser user = new TriviaUser();
        user.UserID = reply.getInt("user_id");
        user.AccessToken = reply.getString("access_token");
        user.Name = reply.getString("name");
        user.SelfRefCode = reply.getString("self_ref_code");
        user.PhoneNo = phone;
        user.CountryCode = "91";
        // The location is never sent to the server here; it is only stored locally, where the
        // location screen reads it as its prefilled value.
        user.Location = location;
        user.IsLoggedInUser = true;
        user.save();
        return user;
    }

    static JSONObject serverUser(TriviaUser user) throws Exception {
        // Calls the admin endpoint without a token to read the server's own view of the user, such
        // as its list of interests.
        return server("GET", "admin/user", null, "user_id", String.valueOf(user.UserID));
    }

    static MainActivity launch() {
        // Runs MainActivity through create, start, postCreate, resume and visible, and returns it
        // without waiting for any screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Publishes a live-show event as the show's operator would. */
    static void publish(String topic, String json) throws Exception {
        // Each call uses a new client with a unique id, so it never collides with the app's own
        // client. QoS 1 without retain means only subscribers connected when the message is
        // published get it.
        MqttClient client = new MqttClient(BROKER, "phirki-test-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        client.publish(topic, json.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
    }
}
