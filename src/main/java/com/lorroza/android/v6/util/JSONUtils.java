/*
 * Converts org.json arrays and objects into Java string arrays, sets and maps. Each method returns
 * null for a null input and, except where a single entry can be skipped, for any element that
 * cannot be read.
 */
package com.lorroza.android.v6.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Either every element is read or null is returned; no partial array comes back.
     */
    public static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray != null) {
            int size = jsonArray.length();
            String[] result = new String[size];
            try {
                for (int i = 0; i < size; i++) {
                    result[i] = jsonArray.getString(i);
                }
            } catch (JSONException ex) {
                return null;
            }
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Entries whose value cannot be read as a string are skipped one at a time, so the map may
     * hold fewer keys than the object; any other error discards the whole map.
     */
    public static Map<String, String> toHashMap(JSONObject jsonObject) {
        Map<String, String> result = new HashMap<String, String>();
        if (jsonObject == null) {
            result = null;
        } else {
            try {
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        result.put(key, jsonObject.getString(key));
                    } catch (JSONException ex) {
                    
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    
    /**
     * Maps the key field to the value field of each object; a later object with the same key
     * replaces an earlier one, and one unreadable element makes the whole result null.
     */
    public static Map<String, String> toHashMap(JSONArray jsonArray, String key, String value) {
        if (jsonArray != null) {
            Map<String, String> result = new HashMap<String, String>();
            int size = jsonArray.length();
            
            try {
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    result.put(jsonObject.getString(key), jsonObject.getString(value));
                }
            } catch (JSONException ex) {
                return null;
            }
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Duplicate strings collapse into one entry; the set is presized to the array length.
     */
    public static HashSet<String> toStringSet(JSONArray jsonArray) {
        if (jsonArray != null) {
            int size = jsonArray.length();
            HashSet<String> result = new HashSet<String>(size);
            try {
                for (int i = 0; i < size; i++) {
                    result.add(jsonArray.getString(i));
                }
            } catch (JSONException ex) {
                return null;
            }
            return result;
        } else {
            return null;
        }
    }
}
