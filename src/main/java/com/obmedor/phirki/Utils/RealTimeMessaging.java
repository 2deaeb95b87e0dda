/*
 * Turns one incoming websocket text message into the intent a caller should broadcast, or null
 * when nothing should be sent. It uses the same JSON protocol and timestamp deduplication as
 * MQTTStarter's message handler, but returns the intent instead of sending it. Repeats are
 * recorded as DUPLICATE_MESSAGE together with the user id. The stored SyncPointer is shared: a
 * message accepted here raises the same last-seen timestamp that the MQTT path compares against.
 */
package com.obmedor.phirki.Utils;

import android.content.Intent;
import android.util.Log;

import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.SyncPointer;
import com.obmedor.phirki.persistence.TriviaUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeMessaging {
    /**
     * Returns null for a duplicate, for an event name with no branch here (including the
     * advertisement events), or for any parse error. Callers must check for null before
     * broadcasting.
     */
    public static Intent processIncomingMessages(String mqtt_message) {
        Intent intent = null;
        try {
            Log.d("Websocket", "Websocket arrived" + mqtt_message);
            // Invalid JSON or a missing event field falls to the outer catches below and yields
            // null.
            JSONObject jObject = new JSONObject(mqtt_message);
            String event_name = jObject.getString("event");
            // This is logged before the duplicate check, so a repeat appears both here and as
            // DUPLICATE_MESSAGE.
            PhirkiLog.Log(PhirkiLog.WEBSOCKET_MESSAGE_RECEIVED, jObject);

                 /*
                    Try to see if the message is duplicate from MQTT QoS
                    */
            try {
                Long arrive_message_timestamp = jObject.getLong("message_time_stamp");
                SyncPointer current_pointer = SyncPointer.getCurrentSyncPointer();
                if (current_pointer == null) {
                    current_pointer = new SyncPointer();
                }
                // A message is accepted only if its timestamp is strictly newer than the stored
                // one. Example: with 2000 stored, an arriving 1999 or 2000 returns null, while
                // 2001 is accepted and becomes the stored value.
                if (arrive_message_timestamp <= current_pointer.LastMessageTimeStamp) {
                    JSONObject obj = new JSONObject();

                    try {
                        // A failure while building the entry is caught, so the duplicate is still
                        // logged, possibly with fewer fields.
                        obj.put("UserId", TriviaUser.getLoggedInUserID());
                        obj.put("Message", mqtt_message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PhirkiLog.Log(PhirkiLog.DUPLICATE_MESSAGE, obj);

                    // intent is still null at this point, so a duplicate returns null.
                    return intent;
                } else {
                    // update pointer
                    current_pointer.LastMessageTimeStamp = arrive_message_timestamp;
                    // The pointer is saved before the intent is built, so a message that later
                    // fails to parse is still marked as seen.
                    current_pointer.save();

                }
            } catch (Exception ex) {
                // A missing timestamp or a storage error only echoes the exception. The message is
                // then processed without deduplication.
                ex.printStackTrace();
                LoggerHelper.sendMQTTEchoResp(ex.toString());
            }


            // The event-to-action mapping matches MQTTStarter: send_question gives
            // display_question and send_result gives display_result. Other names keep intent null.
            if (event_name.equals("start_event")) {
                intent = new Intent("start_event");
                intent.putExtra("VideoURL", jObject.getString("VideoURL"));
            } else if (event_name.equals("end_event")) {
                intent = new Intent("end_event");
            } else if (event_name.equals("send_question")) {
                intent = new Intent("display_question");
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
            } else if (event_name.equals("send_result")) {
                intent = new Intent("display_result");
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
                intent.putExtra("users_count", jObject.getString("users_count"));

                ArrayList<Integer> option_ids = new ArrayList<Integer>();
                ArrayList<Integer> option_responses_count = new ArrayList<Integer>();

                // options_ids and user_responses_count are parallel: element i of each comes from
                // element i of user_responses.
                JSONArray respones_count = jObject.getJSONArray("user_responses");

                for (int i = 0; i < respones_count.length(); i++) {
                    JSONObject user_response = (JSONObject) respones_count.get(i);
                    option_ids.add(user_response.getInt("AnswerId"));
                    option_responses_count.add(user_response.getInt("Total"));
                }

                intent.putIntegerArrayListExtra("options_ids", option_ids);
                intent.putIntegerArrayListExtra("user_responses_count", option_responses_count);

            } else if (event_name.equals("hide_question")) {
                intent = new Intent("hide_question");
            } else if (event_name.equals("show_users_count")) {
                intent = new Intent("show_users_count");
                intent.putExtra("users_count", jObject.getString("users_count"));
            } else if (event_name.equals("show_winner")) {


                JSONArray winner_data = jObject.getJSONArray("winner_info");
                Log.d("Mqtt", "count is " + winner_data.length());
                ArrayList<String> list_names = new ArrayList<String>();
                ArrayList<String> list_amounts = new ArrayList<String>();
                ArrayList<String> list_locations = new ArrayList<String>();
                ArrayList<Integer> list_users = new ArrayList<Integer>();
                ArrayList<String> image_url_list = new ArrayList<>();

                // Each list gets one entry per winner at the same index. A winner missing any key
                // aborts the whole message, which then returns null.
                for (int i = 0; i < winner_data.length(); i++) {
                    JSONObject winner = (JSONObject) winner_data.get(i);
                    Log.d("debug_data", " location is " + winner.getString("location"));
                    list_names.add(winner.getString("name"));
                    list_amounts.add(winner.getString("amount"));
                    list_locations.add(winner.getString("location"));
                    image_url_list.add(winner.getString("user_image"));
                    list_users.add(winner.getInt("user_id"));
                }

                intent = new Intent("show_winner");
                intent.putStringArrayListExtra("names", list_names);
                intent.putStringArrayListExtra("amounts", list_amounts);
                intent.putStringArrayListExtra("locations", list_locations);
                intent.putStringArrayListExtra("image_url_list", image_url_list);
                intent.putIntegerArrayListExtra("users", list_users);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            intent = null;
        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }

        return intent;


    }


}
