/*
 * Keeps a local queue of app event logs in the PhirkiLogs table. The Log methods wrap an event
 * name, with optional extra data, into a JSON string. The constructor stamps each row with the
 * logged-in TriviaUser ID, a UTC date string, a Unix time in seconds and fixed app version
 * details, and the row is then saved. getRecords reads the oldest fifty rows, and cleanUP deletes
 * a given list. A caller can therefore read a batch, handle it, and then remove exactly that
 * batch.
 */
package com.obmedor.phirki.persistence;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "PhirkiLogs")
public class PhirkiLog extends Model {
    /**
     * Human-readable UTC text; LogTimeStamp holds the same moment in whole seconds and is what
     * getRecords sorts on.
     */
    @Column(name = "LogDateTime")
    public String LogDateTime;
    @Column(name = "LogTimeStamp")
    public Long LogTimeStamp;
    @Column(name = "AppDetailsJSON")
    public String AppDetailsJSON;
    @Column(name = "DataJSON")
    public String DataJSON;
    /**
     * Holds -1 when no user was logged in at the time the row was made.
     */
    @Column(name = "UserID")
    public Integer UserID;

    /**
     * Event names that end up under the event_name key of DataJSON.
     */
    public static final String START_EVENT = "START_EVENT";
    public static final String END_EVENT = "END_EVENT";
    public static final String DISPLAYING_WINNER = "DISPLAYING_WINNER";
    public static final String DISPLAYING_QUESTION = "DISPLAYING_QUESTION";
    public static final String TAPPED_ANSWER = "TAPPED_ANSWER";
    public static final String TAPPED_SHARE = "TAPPED_SHARE";
    public static final String TAPPED_EARN = "TAPPED_EARN";
    public static final String TAPPED_ADD_REF = "TAPPED_ADD_REF";
    public static final String TAPPED_CHECK_BALANCE = "TAPPED_CHECK_BALANCE";
    public static final String TAPPED_RATE_US = "TAPPED_RATE_US";
    public static final String TAPPED_FEEDBACK = "TAPPED_FEEDBACK";
    public static final String TAPPED_CONTACT = "TAPPED_CONTACT";

    public static final String TAP_SEND_RESPONSE_FAILURE = "TAP_SEND_RESPONSE_FAILURE";
    public static final String TIMEOUT_SEND_RESPONSE_FAILURE = "TIMEOUT_SEND_RESPONSE_FAILURE";
    public static final String OPENED_HOME_SCREEN = "OPENED_HOME_SCREEN";
    public static final String PHONE_NO_SEND_REQUEST = "PHONE_NO_SEND_REQUEST";
    public static final String PHONE_NO_SEND_FAILED = "PHONE_NO_SEND_FAILED";
    public static final String VIDEO_BUFFERING = "VIDEO_BUFFERING";
    public static final String VIDEO_PLAYING = "VIDEO_PLAYING";
    public static final String VIDEO_ENDED = "VIDEO_ENDED";
    public static final String VIDEO_PAUSED = "VIDEO_PAUSED";
    public static final String REMOVED_ELIMINATION_FLAG = "REMOVED_ELIMINATION_FLAG";
    public static final String TAPPED_EARN_FROM_ELIMINATION = "TAPPED_EARN_FROM_ELIMINATION";
    public static final String ADDED_UPI_HANDLE_SCUCCESS = "ADDED_UPI_HANDLE_SCUCCESS";
    public static final String CLICKED_SCHEDULE_CHECK = "CLICKED_SCHEDULE_CHECK";

    public static final String QUESTION_TIME_OUT = "QUESTION_TIME_OUT";

    public static final String MQTT_CONNECT_SUCCESS = "MQTT_CONNECT_SUCCESS";
    public static final String MQTT_CONNECT_ON_FAILURE = "MQTT_CONNECT_ON_FAILURE";
    public static final String MQTT_CONNECT_COMPLETE = "MQTT_CONNECT_COMPLETE";
    public static final String MQTT_CONNECTION_LOST = "MQTT_CONNECTION_LOST";
    public static final String MQTT_TOPIC_SUBSCRIBED = "MQTT_TOPIC_SUBSCRIBED";
    public static final String MQTT_DATA_RECEIVED = "MQTT_DATA_RECEIVED";
    public static final String MQTT_ON_DELIVERY_COMPLETE = "MQTT_ON_DELIVERY_COMPLETE";
    public static final String MQTT_ALREADY_CONNECTED = "MQTT_ALREADY_CONNECTED";
    public static final String MQTT_STOP_REQUST = "MQTT_STOP_REQUST";
    public static final String WEBSOCKET_OPENED = "WEBSOCKET_OPENED";
    public static final String WEBSOCKET_MESSAGE_RECEIVED = "WEBSOCKET_MESSAGE_RECEIVED";
    public static final String WEBSOCKET_MESSAGE_ARRIVED = "WEBSOCKET_MESSAGE_ARRIVED";
    public static final String WEBSOCKET_FAILURE = "WEBSOCKET_FAILURE";
    public static final String WEBSOCKET_CLOSING = "WEBSOCKET_CLOSING";
    public static final String DUPLICATE_MESSAGE = "DUPLICATE_MESSAGE";



    /**
     * Used by ActiveAndroid when it loads rows; it leaves every column null.
     */
    public PhirkiLog() {

    }

    /**
     * DataJSON must already be a JSON string. Every other column is filled here from the current
     * user and the clock.
     */
    public PhirkiLog(String DataJSON){
        UserID = getLoggedInUserID();
        LogDateTime = getUTCDatetime();
        // Integer division truncates to whole seconds; for example, 12999 ms becomes 12.
        LogTimeStamp = System.currentTimeMillis() / 1000;
        // The version values are fixed in code. They are stored as strings under version_code and
        // version_name.
        int version_code = 37;
        String version_name = "1.3.1.0";
        HashMap<String, String> app_data = new HashMap<>();
        app_data.put("version_code", String.valueOf(version_code));
        app_data.put("version_name", version_name);
        JSONObject obj = new JSONObject(app_data);
        AppDetailsJSON = obj.toString();
        this.DataJSON = DataJSON;
    }

    // Select random log record
    public static PhirkiLog getRandom(){
        return new Select().from(PhirkiLog.class).orderBy("RANDOM()").executeSingle();
    }

    /**
     * A new formatter is built on each call. The pattern uses a 24-hour clock, and the UTC zone
     * makes the text independent of the device's time zone.
     */
    public static String getUTCDatetime(){
        final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Reads TriviaUser, not PersistedUser. Its getLoggedInUser may also save that user's row while
     * filling null columns, so logging can write twice.
     */
    public static Integer getLoggedInUserID(){
        TriviaUser current_user = TriviaUser.getLoggedInUser();
        if(current_user == null){
            return -1;
        }
        return current_user.UserID;
    }

    public static void Log(String event_name) {
        try {
            HashMap<String, String> data_object = new HashMap<>();
            // Starts from an empty map, so DataJSON holds only event_name.
            JSONObject js_object = new JSONObject(data_object).put("event_name", event_name);
            PhirkiLog new_log = new PhirkiLog(js_object.toString());
            new_log.save();
        }
        catch (JSONException e){
            e.printStackTrace();
            Log.d("debug_data", "add event to table exception");
        }
    }

    /**
     * put changes the caller's own JSONObject and returns it, so the passed object gains
     * event_name. Any existing event_name value is overwritten.
     */
    public static void Log(String event_name, JSONObject data_object) {
        try {
            data_object = data_object.put("event_name", event_name);
        }
        catch (JSONException e){
            e.printStackTrace();
            Log.d("debug_data", "add event to table exception");
        }
        // This runs even when adding event_name threw. In that case the row is stored without the
        // name.
        PhirkiLog new_log = new PhirkiLog(data_object.toString());
        new_log.save();
        Log.d("LOG", "SAVED TO LOCAL DB" + data_object.toString());
    }

    /**
     * Returns at most 50 rows, oldest first by LogTimeStamp. Rows from the same second come back
     * in no set order.
     */
    public static List<PhirkiLog> getRecords(){
        return new Select()
                .from(PhirkiLog.class)
                .orderBy("LogTimeStamp ASC")
                .limit(50)
                .execute();
    }

    /**
     * Deletes the given rows one at a time, each as its own database write, and writes one debug
     * line per row.
     */
    public static void cleanUP(List<PhirkiLog> logs){
        Iterator<PhirkiLog> iter = logs.iterator();
        while (iter.hasNext()) {
            PhirkiLog log = iter.next();
            log.delete();
            Log.d("debug_data", "Deleted logs");
        }
    }



}
