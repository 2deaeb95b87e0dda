/*
 * Sends analytics events to Amplitude through its shared singleton client. Callers pass one of the
 * event-name constants below. They can also pass a map of properties, which is turned into a JSON
 * object before the event goes out. No state is kept here: the client instance is looked up again
 * on every call.
 */
package com.obmedor.phirki.logging;

import com.amplitude.api.Amplitude;

import java.util.HashMap;

import org.json.JSONObject;

public class PhirkiLogging {

    /**
     * Each constant's value equals its own name, and several match names in PhirkiLog, so the same
     * event can be sent here and stored locally under one name.
     */
    public static final String OPENED_HOME_SCREEN = "OPENED_HOME_SCREEN";
    public static final String LOGIN_SCREEN = "LOGIN_SCREEN";
    public static final String PHONE_NO_SEND_REQUEST = "PHONE_NO_SEND_REQUEST";
    public static final String PHONE_NO_SEND_FAILED = "PHONE_NO_SEND_FAILED";
    public static final String USER_REGISTRATION_DATA_FAILED = "USER_REGISTRATION_DATA_FAILED";
    public static final String USER_REGISTRATION_DATA_RETURN = "USER_REGISTRATION_DATA_RETURN";
    public static final String USER_REGISTRATION_CALL_START = "USER_REGISTRATION_CALL_START";
    public static final String NEWS_FEED_FETCH_START = "NEWS_FEED_FETCH_START";
    public static final String NEWS_FEED_FETCH_FAILED = "NEWS_FEED_FETCH_FAILED";
    public static final String NEWS_FEED_FETCH_SUCCESS = "NEWS_FEED_FETCH_SUCCESS";
    public static final String NEWS_FEED_REFETCH_START = "NEWS_FEED_REFETCH_START";
    public static final String NEWS_FEED_REFETCH_FAILED = "NEWS_FEED_REFETCH_FAILED";
    public static final String NEWS_FEED_REFETCH_SUCCESS = "NEWS_FEED_REFETCH_SUCCESS";
    public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
    public static final String LOGIN_DENIED = "LOGIN_DENIED";
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    public static final String SELF_PROFILE_CLICKED = "SELF_PROFILE_CLICKED";
    public static final String VIDEO_BUFFERING = "VIDEO_BUFFERING";
    public static final String VIDEO_PLAYING = "VIDEO_PLAYING";
    public static final String VIDEO_ENDED = "VIDEO_ENDED";
    public static final String VIDEO_PAUSED = "VIDEO_PAUSED";
    public static final String DISPLAYING_QUESTION = "DISPLAYING_QUESTION";
    public static final String DISPLAYING_WINNER = "DISPLAYING_WINNER";
    public static final String CLICKED_CTA = "CLICKED_CTA";
    public static final String CLICKED_INTERESTED = "CLICKED_INTERESTED";
    public static final String TAPPED_ANSWER = "TAPPED_ANSWER";
    public static final String TAPPED_EARN = "TAPPED_EARN";
    public static final String TAPPED_EARN_FROM_ELIMINATION = "TAPPED_EARN_FROM_ELIMINATION";

    public static final String CLICKED_LIVE_EVENT = "CLICKED_LIVE_EVENT";
    public static final String TAPPED_SHARE = "TAPPED_SHARE";
    public static final String TAP_SEND_RESPONSE_FAILURE = "TAP_SEND_RESPONSE_FAILURE";
    public static final String TIMEOUT_SEND_RESPONSE_FAILURE = "TIMEOUT_SEND_RESPONSE_FAILURE";
    public static final String START_EVENT = "START_EVENT";
    public static final String END_EVENT = "END_EVENT";


    /**
     * Sends only the event name, with no properties attached.
     */
    public static void log(String eventName) {
        Amplitude.getInstance().logEvent(eventName);
    }

    /**
     * Each entry of arguments becomes a property of the event. The wildcard value type lets
     * callers mix strings, numbers and booleans in one map.
     */
    public static void log(String eventName, HashMap<String, ?> arguments) {
        Amplitude.getInstance().logEvent(eventName, new JSONObject(arguments));
    }
}
