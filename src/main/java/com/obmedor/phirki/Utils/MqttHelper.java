/*
 * Wraps one Paho Android client set up for a persistent session with automatic reconnect. The
 * constructor builds the client from the logged-in user's phone number and installs a logging
 * callback, which callers such as MQTTStarter replace through setCallback. connect builds its
 * options once. On success it turns off the offline publish buffer and subscribes at QoS 1 to the
 * default topic and to the channel stored in Event. disconnect releases the client and nulls it,
 * so the instance is not used afterwards; the singleton discards it at the same time.
 */
package com.obmedor.phirki.Utils;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obmedor.phirki.App;
import com.obmedor.phirki.persistence.Event;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import java.util.HashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttHelper {
    /**
     * Every session subscribes to this topic. subscribeAdditionalTopics and
     * MQTTStarter.reStartMqtt treat the same string as meaning nothing extra to subscribe.
     */
    final String default_MQTT = "hello";
    final String username = "xxxxxxx";
    final String password = "yyyyyyyyyy";
    Boolean is_employee = true;
    private AppCompatActivity app_context;
    /**
     * disconnect sets this to null, so the helper must not be used after disconnect.
     */
    public MqttAndroidClient mqttAndroidClient;

    // MQTT connection details
    MqttConnectOptions mqttConnectOptions = null;


    /**
     * Replaces the whole callback, including the constructor's default. Only the last callback set
     * receives messages.
     */
    public void setCallback(MqttCallbackExtended callback) {
        this.mqttAndroidClient.setCallback(callback);
    }


    public void connect() {
        if (mqttConnectOptions == null) {
            mqttConnectOptions = new MqttConnectOptions();
            // A non-clean session lets the broker keep this client id's subscriptions and queued
            // QoS 1 messages between connections. For that reason the client id must stay stable
            // across connections.
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setUserName(username);
            mqttConnectOptions.setPassword(password.toCharArray());
            // The library handles automatic reconnects. The success listener below belongs only to
            // this connect call, and reconnects are reported through the callback's
            // connectComplete.
            mqttConnectOptions.setAutomaticReconnect(true);
        }
        try {
            // A connect on an already connected client is skipped and only logged, so repeated
            // startMqtt calls do not open a second connection.
            if (!mqttAndroidClient.isConnected()) {
                Log.d("MQTT", "reconnecting " + mqttConnectOptions.isAutomaticReconnect());
                mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        // With buffering disabled, publishes attempted while disconnected are not
                        // queued for later sending.
                        disconnectedBufferOptions.setBufferEnabled(false);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(true);
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        /*
                        * Subscribe to the default channel hello
                        * */
                        subscribeToTopic(default_MQTT);
                        /*
                        * Get the channel name if any requires subscribing and subscribe to it.
                        * */
                        subscribeAdditionalTopics();
                        /*
                        * Log for success
                        * */
                        HashMap<String, String> hash = new HashMap<String, String>();
                        // An empty map gives an empty JSON object, so the success entry carries no
                        // details.
                        JSONObject jObject = new JSONObject(hash);
                        PhirkiLog.Log(PhirkiLog.MQTT_CONNECT_SUCCESS, jObject);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        try {
                            HashMap<String, String> hash = new HashMap<String, String>();
                            // Any error while building the log entry, such as a null exception, is
                            // caught so the listener itself does not throw.
                            hash.put("throwable_string", exception.toString());
                            hash.put("throwable_message", exception.getMessage());
                            JSONObject jObject = new JSONObject(hash);
                            PhirkiLog.Log(PhirkiLog.MQTT_CONNECT_ON_FAILURE, jObject);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                });
            } else {
                Log.d("MQTT", "MQTT already connected");
                HashMap<String, String> hash = new HashMap<String, String>();
                JSONObject jObject = new JSONObject(hash);

                PhirkiLog.Log(PhirkiLog.MQTT_ALREADY_CONNECTED, jObject);
            }
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    public MqttHelper(AppCompatActivity activity) {

        // A logged-in user must exist. Its phone number forms the client id: phone number P gives
        // "P_mqtt".
        TriviaUser user = TriviaUser.getLoggedInUser();
        this.app_context = activity;
        String clientId = user.PhoneNo + "_mqtt";
        Log.d("Mqtt", " MQTT url is  " + App.getMQTTURL());
        // The broker URL is read from App when the helper is built, so a changed URL only applies
        // to helpers built afterwards.
        mqttAndroidClient = new MqttAndroidClient(activity, App.getMQTTURL(), clientId);


        /*
        * Default callback for MQTT, this is the return action that we want to take incase of
        * different events. However , any [Service] can override the callback as there for recieving
        * MQTT messages
        * */
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("connect_string", serverURI);
                    // reconnect is true when the library's automatic reconnect re-established the
                    // connection.
                    jObject.put("connect_bool", String.valueOf(reconnect));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PhirkiLog.Log(PhirkiLog.MQTT_CONNECT_COMPLETE, jObject);
            }

            @Override
            public void connectionLost(Throwable throwable) {
                JSONObject jObject = new JSONObject();
                try {
                    // If building this entry throws, the catch still lets the loss event be
                    // logged, with whatever fields were added.
                    jObject.put("throwable", throwable.toString());
                    jObject.put("throwable_message", throwable.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                PhirkiLog.Log(PhirkiLog.MQTT_CONNECTION_LOST, jObject);
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // The message is only logged. Nothing acts on messages until a caller installs its
                // own callback.
                Log.d("Mqtt", mqttMessage.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            }
        });


    }

    private void subscribeAdditionalTopics() {
        Event event = Event.getEvent();
        // Skips when there is no stored event, its channel is empty, or the channel equals the
        // default topic, which is already subscribed.
        if (event == null || event.ChannelName.equals("") || event.ChannelName.equals(default_MQTT)) {
            Log.d("Mqtt", "no new event to subscribe");
            return;
        }
        // Copied into a final local so the listener can name the topic in its logs.
        final String topic = event.ChannelName;


        try {
            // QoS 1 gives at-least-once delivery, which is why receivers deduplicate by message
            // timestamp.
            mqttAndroidClient.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("Mqtt", "Subscribed topic " + topic);
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("subscribed_topic", topic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PhirkiLog.Log(PhirkiLog.MQTT_TOPIC_SUBSCRIBED, jObject);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed failed! topic " + topic);
                    try {
                        // A failure is reported through LoggerHelper and the subscription is not
                        // retried here.
                        LoggerHelper.sendMQTTEchoResp("MQTT " + "subscribe failed " + exception.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    exception.printStackTrace();
                }
            });

        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Subscribes asynchronously at QoS 1, and the result shows up only in the logs. The listener
     * captures topic, so the parameter must stay effectively final.
     */
    public void subscribeToTopic(String topic) {
        try {
            mqttAndroidClient.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("Mqtt", "Subscribed topic " + topic);
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("subscribed_topic", topic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PhirkiLog.Log(PhirkiLog.MQTT_TOPIC_SUBSCRIBED, jObject);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed fail! " + exception.toString());
                    try {
                        LoggerHelper.sendMQTTEchoResp("MQTT " + "subscribe failed " + exception.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    exception.printStackTrace();
                }

            });

        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unsubscribes and disconnects only while connected. The client's service registration is
     * given up either way, also when the connection was lost or a call below throws.
     */
    public void disconnect() {


        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                // Only the default topic is unsubscribed; other subscriptions stay in the
                // persistent session. If any call throws, the rest are skipped.
                mqttAndroidClient.unsubscribe(default_MQTT);
                mqttAndroidClient.disconnect();
                Log.d("MQTT", " Explicit disconnect MQTT");
                try {
                    LoggerHelper.sendMQTTEchoResp("Explicit disconnect MQTT");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if (mqttAndroidClient != null) {
            mqttAndroidClient.unregisterResources();
            // Together with the singleton dropping its reference, this means the next getInstance
            // builds both a new helper and a new client.
            mqttAndroidClient = null;
        }


    }

}
