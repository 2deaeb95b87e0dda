/*
 * Each time this broadcast arrives, it starts sending stored logs to the server.
 * LoggerHelper.sendDataToServer runs on an AsyncTask, so the network work stays off the main
 * thread.
 */
package com.obmedor.phirki.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class SendDataToServerStartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new LogSenderTask().execute("Phirki");

    }

    private class LogSenderTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... urls) {
            LoggerHelper.sendDataToServer();
            return new Long(0);
        }

    }
}
