/*
 * Exercises the queue of PhirkiLog rows and its upload. MainActivity schedules a repeating alarm
 * for SendDataToServerStartServiceReceiver, and each firing uploads up to fifty of the oldest rows
 * and deletes them; a refused token keeps the rows. LoggerHelper echo messages must reach the
 * server from any thread. Progress is read from the local table with rows() and from the server's
 * per-user counters with count(). Because uploads run in the background, every check polls with
 * waitFor.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obmedor.phirki.Utils.LoggerHelper;
import com.obmedor.phirki.Utils.SendDataToServerStartServiceReceiver;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The log queue, its scheduled upload and the echo messages. */
public class LogUploadTest extends AppTest {

    /**
     * Counts every PhirkiLog row, including rows the app logs by itself while the test runs.
     */
    static int rows() {
        return new Select().from(PhirkiLog.class).execute().size();
    }

    /**
     * Reads one counter from the server's copy of the user; the checked exception is rethrown
     * unchecked so this can be called inside waitFor lambdas.
     */
    static int count(TriviaUser user, String what) {
        try {
            return serverUser(user).getInt(what);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh queue of n rows logged by the app. */
    static void queue(int n) {
        // Deleting first keeps the counts exact; rows logged earlier would otherwise join the
        // upload.
        new Delete().from(PhirkiLog.class).execute();
        for (int i = 0; i < n; i++)
            PhirkiLog.Log("TEST_EVENT_" + i);
    }

    /** The repeating alarm MainActivity set for the log receiver. */
    static ScheduledAlarm logAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm is recognised by its target, a broadcast PendingIntent whose explicit
        // component is the log receiver; all other alarms are skipped.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (shadowOf(alarm.operation).isBroadcast() && target.getComponent() != null
                    && target.getComponent().getClassName().equals(SendDataToServerStartServiceReceiver.class.getName()))
                return alarm;
        }
        // fail throws, so the return after it is never reached.
        fail("no alarm for SendDataToServerStartServiceReceiver");
        return null;
    }

    /** Waits until the tasks queued on AsyncTask's serial executor so far have run. */
    static void waitForAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in order, so when this marker runs, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("queued tasks", done::get);
    }

    @Test
    public void scheduledUploadSendsTheOldestFiftyAndDeletesThem() throws Exception {
        TriviaUser user = signIn("Pune");
        MainActivity activity = launch();
        waitForScreen(activity, UserLocationAskFragment.class);
        ScheduledAlarm alarm = logAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        // 55 rows need two firings: the first sends fifty and leaves 5, and the second sends the
        // last 5, so the server counter rises by 50 and then by 5.
        queue(55);
        // The server counter may already hold earlier logs, so the checks below are relative to
        // this value.
        int sent = count(user, "logs");

        alarm.operation.send();
        waitFor("first upload", () -> rows() == 5);
        assertEquals(sent + 50, count(user, "logs"));

        alarm.operation.send();
        waitFor("second upload", () -> rows() == 0);
        assertEquals(sent + 55, count(user, "logs"));
    }

    @Test
    public void refusedTokenKeepsTheRows() throws Exception {
        TriviaUser user = signIn("Pune");
        user.AccessToken = "bad";
        user.save();
        queue(3);
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is called directly instead of through the alarm; waitForAsyncTasks lets any
        // upload it queued on the serial executor finish before the rows are counted.
        new SendDataToServerStartServiceReceiver().onReceive(app, new Intent(app, SendDataToServerStartServiceReceiver.class));
        waitForAsyncTasks();
        // With the token refused, no row may be deleted and the server counts nothing.
        assertEquals(3, rows());
        assertEquals(0, count(user, "logs"));
    }

    @Test
    public void echoReachesTheServerFromMainAndBackgroundThreads() throws Exception {
        TriviaUser user = signIn("Pune");
        LoggerHelper.sendMQTTEchoResp("echo from the main thread");
        waitFor("echo from the main thread", () -> count(user, "echoes") == 1);

        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The echo is also sent from a plain thread with no Looper; the handler records any
        // exception it throws, and join makes that record visible to the null check.
        Thread worker = new Thread(() -> LoggerHelper.sendMQTTEchoResp("echo from a background thread"));
        worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        worker.start();
        worker.join();
        assertNull(failure.get());
        waitFor("echo from a background thread", () -> count(user, "echoes") == 2);
    }
}
