/*
 * Builds one JSON array from all queued PhirkiLog rows and posts it as a single form field; it
 * also posts single MQTT echo messages. Both requests carry the logged-in user's bearer token
 * through addHeaders.
 */
package com.obmedor.phirki.Utils;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.obmedor.phirki.App;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued log rows and MQTT echo messages to the server.
 */
public class LoggerHelper {

    /**
     * Runs on a background task, so the post is synchronous. The rows are deleted only after the
     * server took them; on failure they stay for the next run.
     */
    public static void sendDataToServer() {
        final List<PhirkiLog> logs = PhirkiLog.getRecords();
        // With an empty queue no request is made.
        if (logs.isEmpty())
            return;
        JSONArray rows = new JSONArray();
        try {
            for (PhirkiLog log : logs) {
                JSONObject row = new JSONObject();
                row.put("LogDateTime", log.LogDateTime);
                row.put("LogTimeStamp", log.LogTimeStamp);
                row.put("AppDetailsJSON", log.AppDetailsJSON);
                row.put("DataJSON", log.DataJSON);
                row.put("UserID", log.UserID);
                rows.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // One row that fails to convert aborts the whole upload and leaves every row queued.
            return;
        }
        RequestParams params = new RequestParams();
        params.add("logs", rows.toString());
        SyncHttpClient client = new SyncHttpClient();
        addHeaders(client);
        client.post(App.getBaseURL() + "log/send_logs", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // cleanUP gets the list read at the start of this run, not a fresh query.
                PhirkiLog.cleanUP(logs);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                // The rows stay queued and nothing retries within this call.
                Log.d("debug_data", "log upload failed " + statusCode);
            }
        });
    }

    /**
     * Called from MQTT callbacks and the UI thread alike: on a thread without a looper the reply
     * is handled on the request's own thread.
     */
    public static void sendMQTTEchoResp(String message) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client);
        RequestParams params = new RequestParams();
        params.add("message", message);
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler();
        // Looper.myLooper is checked on the calling thread, where the handler is also created. A
        // looper thread gets its replies through its looper, and any other thread uses the pool
        // thread.
        handler.setUsePoolThread(Looper.myLooper() == null);
        client.post(App.getBaseURL() + "log/mqtt_echo", params, handler);
    }

    private static void addHeaders(AsyncHttpClient client) {
        TriviaUser user = TriviaUser.getLoggedInUser();
        client.addHeader("Accept", "application/json");
        // With no signed-in user the header still goes out, just without a token after Bearer.
        client.addHeader("Authorization", "Bearer " + (user == null ? "" : user.AccessToken));
    }
}
