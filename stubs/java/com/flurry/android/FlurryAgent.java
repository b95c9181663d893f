/*
 * Stand-in for the Flurry analytics library, which cannot be had here: the four members the app
 * calls, sending nothing anywhere. Sessions and events are only written to the debug log.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        // The apiKey is ignored here, unlike in Flurry.
        Log.d(TAG, "start session " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context);
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.d(TAG, "event " + event + " " + parameters);
    }
}
