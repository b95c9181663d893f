/*
 * Tracks which web account is active by storing its id in the app's shared preferences, and keeps
 * a static in-memory SparseArray of accounts keyed by account id. The getter and setter read and
 * write the preference directly. The two clear methods drop an account from the in-memory array,
 * and clearAndDeleteUser also unsets the stored active id when it belongs to that account.
 */
package com.lorroza.android.protoapp_old;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.lorroza.android.util.ActivityUtils;

public class OldActiveAccountHelper {

	private static final String ACTIVE_USER = "ACTIVE_USER";

	/**
	 * Static, so it is shared across every caller for the life of the process and is keyed by the
	 * primitive account id.
	 */
	private static SparseArray<WebAccount> activeWebAccounts = new SparseArray<WebAccount>();
	
	/**
	 * Get the ID of the user who is currently logged in and active
	 * @return the active user ID, or null if there is no active user
	 */
	public static Integer getActiveUserId(Context context) {
        SharedPreferences prefs = ActivityUtils.getPrefs(context);
        // -1 is the "no active user" marker, so an account whose id is -1 reads back as null.
        int rv = prefs.getInt(ACTIVE_USER, -1);
        return rv == -1 ? null : rv;
	}

    public static void setActiveUserId(final Integer activeUserId, final Context context) {
        SharedPreferences prefs = ActivityUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A null id removes the key rather than storing a value, which is what makes the getter
        // return null afterwards.
        if (activeUserId == null) {
            editor.remove(ACTIVE_USER);
        } else {
            editor.putInt(ACTIVE_USER, activeUserId);
        }
        // commit writes synchronously, so a getActiveUserId call straight after sees the new
        // value.
        editor.commit();
    }

    public static void clearAndDeleteUser(WebAccount activeUser, SquareSpaceContext globalState) {
        Integer activeUserId = OldActiveAccountHelper.getActiveUserId(globalState.getContext());
        // The stored id is cleared only when it matches this account, so removing some other
        // account leaves the current login in place.
        if (activeUserId != null &&
                activeUserId.equals(activeUser.getWebAccountId())) {
            OldActiveAccountHelper.setActiveUserId(null, globalState.getContext());
        }
        // Runs whether or not the account was active; the id is unboxed here, so it must not be
        // null.
        activeWebAccounts.remove(activeUser.getWebAccountId());
    }

    public static void clearCachedUser(WebAccount user) {
        // The null checks let a partially built or missing account pass through without effect.
        if (user != null &&
            user.getWebAccountId() != null) {
            activeWebAccounts.remove(user.getWebAccountId());
        }
    }
}
