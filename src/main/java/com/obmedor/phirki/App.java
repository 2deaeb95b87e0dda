/*
 * Starts the ActiveAndroid table layer, Amplitude with the key from resources, and the Facebook
 * SDK as the process starts. It keeps the running application in a static field, so other classes
 * can read the server URLs without a Context.
 */
package com.obmedor.phirki;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.amplitude.api.Amplitude;
import com.facebook.FacebookSdk;

/**
 * The application: starts the table layer and the analytics SDKs, and holds the server settings.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key));
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * The game server's base URL, ending with a slash.
     */
    public static String getBaseURL() {
        // Relies on onCreate having set instance; a call before that throws NullPointerException.
        return instance.getString(R.string.base_url);
    }

    public static String getMQTTURL() {
        return instance.getString(R.string.mqtt_url);
    }
}
