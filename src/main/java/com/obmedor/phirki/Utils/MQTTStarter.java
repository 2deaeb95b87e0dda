/*
 * Connects the shared MQTT client and turns each incoming JSON message into a broadcast sent
 * through the held activity. startMqtt installs a callback on the singleton helper before
 * connecting, so messages arriving on that connection go through messageArrived here.
 * messageArrived drops repeats by comparing the message timestamp with the stored SyncPointer,
 * then maps the event field to an intent action and extras. stopMQTT and reStartMqtt tear the
 * singleton down. A restart builds a new helper and repeats the same set-callback-then-connect
 * sequence.
 */
package com.obmedor.phirki.Utils;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.SyncPointer;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTStarter {

    /**
     * The activity sends every broadcast, and it is the context for building the helper, but only
     * when the singleton does not exist yet.
     */
    private AppCompatActivity activity;

    public MQTTStarter(AppCompatActivity activity) {
        this.activity = activity;
    }


    public void startMqtt() {

        // If the singleton already exists, the passed activity is ignored and the existing helper
        // is reused with its current connection.
        MqttHelper mqttHelper = MQTTHelperSingelton.getInstance(activity);
        Log.d("MQTT", "start check");


        // Replaces the logging-only callback installed by the MqttHelper constructor. It must be
        // set before connect so that messages from the new session reach this handler.
        mqttHelper.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                Log.d("MQTT", "connected");
                try {
                    PhirkiLog.Log(PhirkiLog.MQTT_CONNECT_SUCCESS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void connectionLost(Throwable throwable) {
                Log.d("MQTT", "connection lost");
                try {
                    JSONObject obj = new JSONObject();
                    // A null throwable leaves the object empty, and the loss event is still
                    // logged.
                    if (throwable != null) {
                        obj.put("throwable", throwable.toString());
                        obj.put("message", throwable.getMessage());
                    }
                    PhirkiLog.Log(PhirkiLog.MQTT_CONNECTION_LOST, obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {


                String mqtt_message = mqttMessage.toString();
                Log.d("MQTT", "Message arrived" + mqtt_message);

                // A body that is not JSON, or that has no event field, throws here. The exception
                // leaves messageArrived to the client library and nothing is broadcast.
                JSONObject jObject = new JSONObject(mqtt_message);
                String event_name = jObject.getString("event");

                // This is logged before the duplicate check, so repeated messages are also
                // recorded as received data.
                PhirkiLog.Log(PhirkiLog.MQTT_DATA_RECEIVED, jObject);

                 /*
                    Try to see if the message is duplicate from MQTT QoS
                    */
                try {
                    // Subscriptions use QoS 1, which can redeliver a message, so a message whose
                    // timestamp is not newer than the last accepted one is dropped. Example: with
                    // 1000 stored, an arriving 1000 is dropped, while 1001 is accepted and 1001 is
                    // saved.
                    Long arrive_message_timestamp = jObject.getLong("message_time_stamp");
                    SyncPointer current_pointer = SyncPointer.getCurrentSyncPointer();
                    // With no stored pointer a new one is made, and it is saved only when a
                    // message is accepted.
                    if (current_pointer == null) {
                        current_pointer = new SyncPointer();
                    }
                    if (arrive_message_timestamp <= current_pointer.LastMessageTimeStamp) {
                        Log.d("MQTT", "Duplicate message from QoS");
                        return;
                    } else {
                        // update pointer
                        current_pointer.LastMessageTimeStamp = arrive_message_timestamp;
                        // The pointer is saved before dispatch. A message whose later fields fail
                        // to parse is still counted as seen, so its redelivery is dropped.
                        current_pointer.save();

                    }
                } catch (Exception ex) {
                    // If the timestamp is missing, or the pointer cannot be read or saved, the
                    // error is echoed and processing continues. The message is then dispatched
                    // without deduplication.
                    ex.printStackTrace();
                    LoggerHelper.sendMQTTEchoResp(ex.toString());
                }


                // Most event names map to the same broadcast action. send_question becomes
                // display_question and send_result becomes display_result. An unmatched name sends
                // nothing. Each getString throws on a missing key, which aborts before
                // sendBroadcast.
                if (event_name.equals("start_event")) {
                    Intent intent = new Intent("start_event");
                    intent.putExtra("VideoURL", jObject.getString("VideoURL"));
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("end_event")) {
                    Intent intent = new Intent("end_event");
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("send_question")) {
                    Intent intent = new Intent("display_question");
                    intent.putExtra("question_id", jObject.getString("question_id"));
                    intent.putExtra("contest_id", jObject.getString("contest_id"));
                    intent.putExtra("last_question_id", jObject.getString("last_question_id"));
                    intent.putExtra("title", jObject.getString("title"));
                    intent.putExtra("option_a", jObject.getString("option_a"));
                    intent.putExtra("option_a_id", jObject.getString("option_a_id"));
                    intent.putExtra("option_b", jObject.getString("option_b"));
                    intent.putExtra("option_b_id", jObject.getString("option_b_id"));
                    intent.putExtra("option_c", jObject.getString("option_c"));
                    intent.putExtra("option_c_id", jObject.getString("option_c_id"));
                    intent.putExtra("users_count", jObject.getString("users_count"));
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("send_result")) {
                    Intent intent = new Intent("display_result");
                    intent.putExtra("question_id", jObject.getString("question_id"));
                    intent.putExtra("contest_id", jObject.getString("contest_id"));
                    intent.putExtra("title", jObject.getString("title"));
                    intent.putExtra("option_a", jObject.getString("option_a"));
                    intent.putExtra("option_a_id", jObject.getString("option_a_id"));
                    intent.putExtra("option_b", jObject.getString("option_b"));
                    intent.putExtra("option_b_id", jObject.getString("option_b_id"));
                    intent.putExtra("option_c", jObject.getString("option_c"));
                    intent.putExtra("option_c_id", jObject.getString("option_c_id"));
                    intent.putExtra("correct_answer_id", jObject.getString("correct_answer_id"));
                    intent.putExtra("users_count", jObject.getString("users_count"));

                    // The two lists are parallel: index i of options_ids and of
                    // user_responses_count describe the same option. Example:
                    // [{AnswerId:7,Total:3},{AnswerId:9,Total:5}] gives [7,9] and [3,5].
                    ArrayList<Integer> option_ids = new ArrayList<Integer>();
                    ArrayList<Integer> option_responses_count = new ArrayList<Integer>();

                    JSONArray respones_count = jObject.getJSONArray("user_responses");

                    for (int i = 0; i < respones_count.length(); i++) {
                        // The cast assumes every array element is a JSON object.
                        JSONObject user_response = (JSONObject) respones_count.get(i);
                        option_ids.add(user_response.getInt("AnswerId"));
                        option_responses_count.add(user_response.getInt("Total"));
                    }

                    intent.putIntegerArrayListExtra("options_ids", option_ids);
                    intent.putIntegerArrayListExtra("user_responses_count", option_responses_count);
                    activity.sendBroadcast(intent);

                } else if (event_name.equals("hide_question")) {
                    Intent intent = new Intent("hide_question");
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("show_users_count")) {
                    Intent intent = new Intent("show_users_count");
                    intent.putExtra("users_count", jObject.getString("users_count"));
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("show_winner")) {
                    JSONArray winner_data = jObject.getJSONArray("winner_info");
                    // Five parallel lists hold one entry per winner at the same index, so a
                    // receiver reads winner i across all of them.
                    ArrayList<String> list_names = new ArrayList<String>();
                    ArrayList<String> list_amounts = new ArrayList<String>();
                    ArrayList<String> list_locations = new ArrayList<String>();
                    ArrayList<Integer> list_users = new ArrayList<Integer>();
                    ArrayList<String> image_url_list = new ArrayList<>();

                    for (int i = 0; i < winner_data.length(); i++) {
                        JSONObject winner = (JSONObject) winner_data.get(i);
                        Log.d("debug_data", " location is " + winner.getString("location"));
                        list_names.add(winner.getString("name"));
                        list_amounts.add(winner.getString("amount"));
                        list_locations.add(winner.getString("location"));
                        image_url_list.add(winner.getString("user_image"));
                        list_users.add(winner.getInt("user_id"));
                    }

                    Intent intent = new Intent("show_winner");
                    intent.putStringArrayListExtra("names", list_names);
                    intent.putStringArrayListExtra("amounts", list_amounts);
                    intent.putStringArrayListExtra("locations", list_locations);
                    intent.putIntegerArrayListExtra("users", list_users);
                    intent.putStringArrayListExtra("image_url_list", image_url_list);
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("hide_advertisement")) {
                    Intent intent = new Intent("hide_advertisement");
                    activity.sendBroadcast(intent);
                } else if (event_name.equals("show_advertisement")) {
                    Intent intent = new Intent("show_advertisement");
                    activity.sendBroadcast(intent);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                PhirkiLog.Log(PhirkiLog.MQTT_ON_DELIVERY_COMPLETE);
            }
        });

        mqttHelper.connect();

    }

    /**
     * Logs the request and tears down the singleton. A later startMqtt or subscribeTopic builds a
     * new helper.
     */
    public void stopMQTT() {
        PhirkiLog.Log(PhirkiLog.MQTT_STOP_REQUST);
        MQTTHelperSingelton.disconnect();
    }

    /**
     * Channel only acts as a guard: an empty value or the default topic name leaves the connection
     * alone. Otherwise the helper is rebuilt and reconnected. On connect it subscribes to the
     * channel stored in Event, not to this argument directly.
     */
    public void reStartMqtt(String Channel) {
        if (Channel.equals("") || Channel.equals("hello"))
            return;
        MQTTHelperSingelton.disconnect();
        this.startMqtt();
    }

    /**
     * This goes through getInstance. After stopMQTT it creates a fresh helper that startMqtt has
     * not connected and that has no handler from this class.
     */
    public void subscribeTopic(String topic) {
        MqttHelper mqttHelper = MQTTHelperSingelton.getInstance(activity);
        mqttHelper.subscribeToTopic(topic);
    }

}
