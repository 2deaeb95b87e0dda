/*
 * Checks that RealTimeMessaging.processIncomingMessages turns each websocket JSON message into the
 * Intent the live show expects. For the same messages, MQTTStarter's MQTT callback broadcasts
 * intents with identical actions and extras. Both paths keep one duplicate rule through the stored
 * SyncPointer row. A message stamped at or below the pointer is dropped, and a later stamp moves
 * the pointer up. Bad JSON, unknown events and a start_event without a VideoURL give no intent,
 * while a message with no stamp skips the comparison.
 */
package com.obmedor.phirki;

import static com.obmedor.phirki.LiveShowTest.event;
import static com.obmedor.phirki.LiveShowTest.question;
import static com.obmedor.phirki.LiveShowTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obmedor.phirki.Utils.MQTTHelperSingelton;
import com.obmedor.phirki.Utils.MQTTStarter;
import com.obmedor.phirki.Utils.MqttHelper;
import com.obmedor.phirki.Utils.RealTimeMessaging;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.SyncPointer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Websocket messages become the live show's intents; the duplicate rule it shares with MQTT. */
public class WebsocketMessageTest extends AppTest {
    static final String VIDEO = "http://localhost:8085/live/show.mp4";

    static Intent websocket(String message) {
        // Returns null when a message is dropped, so tests assert on null directly.
        return RealTimeMessaging.processIncomingMessages(message);
    }

    static String winners(long stamp) {
        // Two winners, the second with an empty image name. This checks that empty strings survive
        // into the list extras.
        return "{\"event\":\"show_winner\",\"message_time_stamp\":" + stamp + ",\"winner_info\":["
                + "{\"name\":\"Asha\",\"amount\":\"Rs 100.00\",\"location\":\"Pune\",\"user_image\":\"a.jpeg\",\"user_id\":1},"
                + "{\"name\":\"Ravi\",\"amount\":\"Rs 50.00\",\"location\":\"Delhi\",\"user_image\":\"\",\"user_id\":9}]}";
    }

    /**
     * Installs MQTTStarter's handler on the shared helper and returns it, so messages can be handed
     * to it as Paho would. The main looper is left alone, so no broker connection is made.
     */
    static MqttCallback mqttHandler(MainActivity activity) throws Exception {
        // The shared helper is fetched first, so the callback read below belongs to the same
        // client that startMqtt configures.
        MqttHelper helper = MQTTHelperSingelton.getInstance(activity);
        new MQTTStarter(activity).startMqtt();
        // MqttAndroidClient keeps its callback in a private field, so reflection reads it.
        // Messages handed to it never touch the network.
        Field callback = MqttAndroidClient.class.getDeclaredField("callback");
        callback.setAccessible(true);
        return (MqttCallback) callback.get(helper.mqttAndroidClient);
    }

    static List<Intent> broadcasts() {
        // Robolectric records every broadcast on the application, oldest first. Callers slice from
        // a remembered size to see only new ones.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    static long pointer() {
        // Throws NullPointerException when no pointer row exists, so it is only called after some
        // message has been accepted.
        return SyncPointer.getCurrentSyncPointer().LastMessageTimeStamp;
    }

    @Test
    public void messagesBecomeTheSameIntentsAsMqtt() throws Exception {
        // Stamps rise from 1001 to 1007, so none is dropped as a duplicate during the websocket
        // run.
        List<String> messages = Arrays.asList(
                "{\"event\":\"start_event\",\"message_time_stamp\":1001,\"VideoURL\":\"" + VIDEO + "\"}",
                question(1002), result(1003), winners(1004), event("hide_question", 1005),
                "{\"event\":\"show_users_count\",\"message_time_stamp\":1006,\"users_count\":\"57\"}",
                event("end_event", 1007));
        List<Intent> intents = new ArrayList<>();
        for (String m : messages)
            intents.add(websocket(m));

        assertEquals(VIDEO, intents.get(0).getStringExtra("VideoURL"));
        Intent q = intents.get(1);
        assertEquals("101", q.getStringExtra("question_id"));
        assertEquals("7", q.getStringExtra("contest_id"));
        assertEquals("103", q.getStringExtra("last_question_id"));
        assertEquals("Which planet is known as the Red Planet?", q.getStringExtra("title"));
        assertEquals("Mars", q.getStringExtra("option_b"));
        assertEquals("1013", q.getStringExtra("option_c_id"));
        assertEquals("42", q.getStringExtra("users_count"));
        Intent r = intents.get(2);
        assertEquals("1012", r.getStringExtra("correct_answer_id"));
        // The result message yields two integer lists in option order: the option ids and the
        // response count for each option.
        assertEquals(Arrays.asList(1011, 1012, 1013), r.getIntegerArrayListExtra("options_ids"));
        assertEquals(Arrays.asList(3, 5, 1), r.getIntegerArrayListExtra("user_responses_count"));
        Intent w = intents.get(3);
        assertEquals(Arrays.asList("Asha", "Ravi"), w.getStringArrayListExtra("names"));
        assertEquals(Arrays.asList("Rs 100.00", "Rs 50.00"), w.getStringArrayListExtra("amounts"));
        assertEquals(Arrays.asList("Pune", "Delhi"), w.getStringArrayListExtra("locations"));
        assertEquals(Arrays.asList(1, 9), w.getIntegerArrayListExtra("users"));
        assertEquals(Arrays.asList("a.jpeg", ""), w.getStringArrayListExtra("image_url_list"));
        assertEquals("57", intents.get(5).getStringExtra("users_count"));

        // MQTTStarter, given the same messages as MainActivity's live show, broadcasts the same intents.
        signIn("Pune");
        MqttCallback mqtt = mqttHandler(launch());
        // The websocket run left the pointer at 1007, which would make all seven stamps
        // duplicates. Deleting it lets the same messages pass on the MQTT path.
        new Delete().from(SyncPointer.class).execute();
        int before = broadcasts().size();
        for (String m : messages)
            mqtt.messageArrived("hello", new MqttMessage(m.getBytes("UTF-8")));
        // Only broadcasts sent after the remembered count are compared, ignoring any produced by
        // the launch.
        List<Intent> sent = broadcasts().subList(before, broadcasts().size());
        assertEquals(Arrays.asList("start_event", "display_question", "display_result", "show_winner", "hide_question",
                "show_users_count", "end_event"), sent.stream().map(Intent::getAction).toList());
        for (int i = 0; i < messages.size(); i++) {
            assertEquals(sent.get(i).getAction(), intents.get(i).getAction());
            // A missing extras bundle is treated as empty, so intents without extras still compare
            // equal.
            Bundle mine = intents.get(i).getExtras() == null ? new Bundle() : intents.get(i).getExtras();
            Bundle theirs = sent.get(i).getExtras() == null ? new Bundle() : sent.get(i).getExtras();
            assertEquals(theirs.keySet(), mine.keySet());
            for (String key : theirs.keySet())
                assertEquals(key, theirs.get(key), mine.get(key));
        }
    }

    @Test
    public void websocketDropsDuplicatesUnknownEventsAndBadJson() {
        SyncPointer stored = new SyncPointer();
        stored.SyncPointerID = 1;
        stored.LastMessageTimeStamp = 5000L;
        stored.save();
        // Stamps equal to and below the stored 5000 are both dropped. Each drop writes a log row
        // whose JSON contains DUPLICATE_MESSAGE.
        assertNull(websocket(event("end_event", 5000)));
        assertNull(websocket(event("end_event", 4999)));
        assertEquals(2, new Select().from(PhirkiLog.class).where("DataJSON LIKE ?", "%DUPLICATE_MESSAGE%").execute().size());
        assertEquals("end_event", websocket(event("end_event", 5001)).getAction());
        assertEquals(5001L, pointer());
        // Once 5001 has been accepted, another message at 5001 is a duplicate even though its
        // event differs.
        assertNull(websocket(event("hide_question", 5001)));
        // An unknown event and a start_event without a URL both return null. The pointer still
        // ends at 5003 below, so a parsed stamp is recorded even when no intent results.
        assertNull(websocket(event("dance", 5002)));
        assertNull(websocket("{\"event\":\"start_event\",\"message_time_stamp\":5003}"));
        assertNull(websocket("not json"));
        // A message with a stamp but no event leaves the pointer at 5003, like text that is not
        // JSON.
        assertNull(websocket("{\"message_time_stamp\":5004}"));
        assertEquals(5003L, pointer());
        // Without a stamp there is nothing to compare: the event goes through.
        assertEquals("hide_question", websocket("{\"event\":\"hide_question\"}").getAction());
        // Every accepted stamp rewrote the same single pointer row.
        assertEquals(1, new Select().from(SyncPointer.class).execute().size());
    }

    @Test
    public void mqttDropsStampsAtOrBelowThePointer() throws Exception {
        signIn("Pune");
        MqttCallback mqtt = mqttHandler(launch());
        int before = broadcasts().size();
        // Trace: end_event at 1000 passes and sets the pointer. The second 1000 and the 999 are
        // dropped, and hide_question at 1001 passes. end_event at 1001 is dropped as equal,
        // leaving two broadcasts and the pointer at 1001.
        for (String m : new String[]{event("end_event", 1000), event("hide_question", 1000), event("hide_question", 999),
                event("hide_question", 1001), event("end_event", 1001)})
            mqtt.messageArrived("hello", new MqttMessage(m.getBytes("UTF-8")));
        List<Intent> sent = broadcasts().subList(before, broadcasts().size());
        assertEquals(Arrays.asList("end_event", "hide_question"), sent.stream().map(Intent::getAction).toList());
        assertEquals(1001L, pointer());
        assertEquals(1, new Select().from(SyncPointer.class).execute().size());
    }
}
