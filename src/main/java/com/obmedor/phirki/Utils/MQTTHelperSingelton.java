/*
 * Keeps one shared MqttHelper for all callers. The first getInstance builds it with that caller's
 * activity, and disconnect discards it so the next call builds a new one.
 */
package com.obmedor.phirki.Utils;

import android.support.v7.app.AppCompatActivity;

public class MQTTHelperSingelton {
    private static MqttHelper instance;

    public static MqttHelper getInstance(AppCompatActivity context) {
        if (instance == null)
            instance = new MqttHelper(context);
        return instance;
    }

    public static void disconnect() {
        if (instance != null) {
            instance.disconnect();
            instance = null;
        }
    }
}
