/*
 * Sends analytics events through FlurryAgent for errors, API endpoint use and graph views. Each
 * method fills a string parameter map and logs one named event. Any exception is printed and
 * swallowed, so analytics failures do not reach the caller.
 */
package com.lorroza.android.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {

    /**
     * Formats the hour of the day, 0 to 23, without zero padding.
     */
    public static final SimpleDateFormat sp = new SimpleDateFormat("H");
    
    public static void trackError(Context context, String component, String error, String className) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("msg", error);
            params.put("component", component);
            params.put("class", className);
            FlurryAgent.logEvent("error", params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackAPI(Context context, String endPoint) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("endPoint", endPoint);
            FlurryAgent.logEvent("V6 API", params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void trackGraphType(int type, int days) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The numbers are turned into strings because the event parameter map holds only
            // strings.
            params.put("type", String.valueOf(type));
            params.put("days", String.valueOf(days));
            FlurryAgent.logEvent("graph", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
