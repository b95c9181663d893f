/*
 * Wraps the app's default SharedPreferences, cached in a static field on first use, with typed
 * getters and setters for a stored version number, a refresh lock, an update flag, the active
 * collection, and per-host crumb and cookie strings. Every setter commits synchronously before it
 * returns, and the getters fall back to fixed defaults when nothing is stored.
 */
package com.lorroza.android.v6.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class that provides a global pref editor for consistent support of settings.
 * Crumb and cookie values are stored per host, with the host
 * prepended to the preference key.
 */
public class Preferences {
    public static final int DEFAULT_SQUARESPACE_VERSION = 5;
    
    public static final String PREF_SQUARESPACE_VERSION = "v6.squarespace_version";
    public static final String PREF_POST_REFRESH_LOCK = "v6.squarespace_refresh_lock";
    
    public static final String PREF_REMOTE_CRUMB = "v6.squarespace_crumb";
    public static final String PREF_REMOTE_WEBPERSCOOKIE = "v6.squarespace_webperscookie";
    public static final String PREF_CURRENT_COLLECTION = "v6.squarespace_collection";
    public static final String PREF_HAS_USER_UPDATED_DB = "v6.update.db.from.v5";
    
    /**
     * Set once from the first Context passed in and reused by later calls, whatever Context those
     * calls pass.
     */
    public static SharedPreferences sPrefs = null;
    
    private static SharedPreferences getSharedPreferences(Context context) {
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sPrefs;
    }
    
    /**
     * Changes made through the returned editor take effect only when that editor is committed.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        getSharedPreferences(context);
        return sPrefs.edit();
    }
    
    /**
     * Reads the default 5 when nothing has been stored.
     */
    public static int getSquarespaceVersion(Context context) {
        getSharedPreferences(context);
        int val = sPrefs.getInt(PREF_SQUARESPACE_VERSION, DEFAULT_SQUARESPACE_VERSION);
        return val;
    }
    
    /**
     * True only for a stored value of 6, so an unset preference, which reads as 5, gives false.
     */
    public static boolean isV6Toggled(Context context) {
        int val = getSquarespaceVersion(context);
        return val == 6;
    }
    
    /**
     * Returns the value passed in, not the outcome of commit, which is ignored.
     */
    public static int setSquarespaceVersion(Context context, int v) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putInt(PREF_SQUARESPACE_VERSION, v);
        prefs.commit();
        return v;
    }
    
    public static void setCrumb(Context context, String hostname, String value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putString(hostname + PREF_REMOTE_CRUMB, value);
        prefs.commit();
    }

    /**
     * Returns null for a host with no stored crumb; the host string must match, character for
     * character, the one used when the crumb was set.
     */
    public static String getCrumb(Context context, String hostname) {
        getSharedPreferences(context);

        return sPrefs.getString(hostname + PREF_REMOTE_CRUMB, null);
    }
    
    public static void setWebPersCookie(Context context, String hostname, String value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putString(hostname + PREF_REMOTE_WEBPERSCOOKIE, value);
        prefs.commit();
    }

    /**
     * Uses the same null default and exact host match as the crumb.
     */
    public static String getWebPersCookie(Context context, String hostname) {
        getSharedPreferences(context);

        return sPrefs.getString(hostname + PREF_REMOTE_WEBPERSCOOKIE, null);
    }

    
    public static void setItemRefreshLock(Context context, boolean state) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putBoolean(PREF_POST_REFRESH_LOCK, state);
        prefs.commit();
    }
    
    /**
     * Reads false until a lock has been set.
     */
    public static boolean isItemRefreshLocked(Context context) {
        getSharedPreferences(context);
        return sPrefs.getBoolean(PREF_POST_REFRESH_LOCK, false);
    }    

    public static void setHasv5Updated(Context context, boolean state) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putBoolean(PREF_HAS_USER_UPDATED_DB, state);
        prefs.commit();
    }
    
    /**
     * Reads false until the flag has been set.
     */
    public static boolean hasV5Updated(Context context) {
        getSharedPreferences(context);
        return sPrefs.getBoolean(PREF_HAS_USER_UPDATED_DB, false);
    }
    
    public static void setActiveCollection(Context context, String value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putString(PREF_CURRENT_COLLECTION, value);
        prefs.commit();
    }

    /**
     * Returns null until a collection has been set.
     */
    public static String getActiveCollection(Context context) {
        getSharedPreferences(context);

        return sPrefs.getString(PREF_CURRENT_COLLECTION, null);
    }

}
