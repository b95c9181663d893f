package com.lorroza.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.service.RefreshBlogs;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the active account id in shared preferences and caches each loaded WebAccount in memory by
 * id.
 */
public class ActiveAccountHelper {

	private static final String ACTIVE_USER_STRING = "ACTIVE_USER_STRING_NEW";

	/**
	 * Static, so the cache outlives activities; entries must be removed on delete or change to
	 * avoid serving stale data.
	 */
	private static Map<String, WebAccount> activeWebAccounts = new HashMap<String, WebAccount>();

	/**
	 * Reads the same preference key as getActiveUserId, so both return the same value.
	 */
	public static String getOldActiveUserId(Context context) {
		return ActivityUtils.getPrefs(context).getString(ACTIVE_USER_STRING, null);
	}
	
	/**
	 *
	 * @return The current active webaccountid (string / localid) 
	 */
	public static String getActiveUserId(Context context) {
		return ActivityUtils.getPrefs(context).getString(ACTIVE_USER_STRING, null);
	}

	/**
	 *
	 * @return Current active webaccount
	 */
	public static WebAccount getActiveUser(SquareSpaceContext context) {
		final String userId = getActiveUserId(context.getContext());
		WebAccount toReturn;
		
		// A cached entry is returned without reading the database; refreshActiveUser replaces it.
		if (activeWebAccounts.containsKey(userId)) {
			toReturn = activeWebAccounts.get(userId); 
			AppUtils.logI("Found active id: " + userId + " V6: " + (toReturn != null && toReturn.isV6()));
		} else {
			if (userId != null) {
				// A stored id with no database row gives null here.
				toReturn = context.getDatabaseHelper().getUser(userId);

				AppUtils.logI("Found active id: " + userId + " V6: " + (toReturn != null && toReturn.isV6()));
				
				activeWebAccounts.put(userId, toReturn);
			} else {
				toReturn = null;
			}
		}
		return toReturn; 
	}
	
	/**
	 * Refreshes the WebAccount object in memory with what is in the database 
	 * @param context
	 * @return The refreshed WebAccount object 
	 */
	public static WebAccount refreshActiveUser(SquareSpaceContext context) {
		final String userId = getActiveUserId(context.getContext());
		WebAccount toReturn;
		
		if (userId != null) {
			toReturn = context.getDatabaseHelper().getUser(userId);
			activeWebAccounts.put(userId, toReturn);

		} else {
			toReturn = null;
		}	
		return toReturn;
	}
	
	public static void setActiveUserId(String s, Context context) {
		final android.content.SharedPreferences prefs = ActivityUtils.getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();

		AppUtils.logI("Set Active userid to : " + s);

		// A null id removes the key so later reads return null rather than an empty string.
		if (s == null) {
			editor.remove(ACTIVE_USER_STRING);
		} else {
			editor.putString(ACTIVE_USER_STRING, s);			
		}
		
		// commit writes synchronously, so the new id is visible to readers as soon as this
		// returns.
		editor.commit();
		
	}
	
	/**
	 * Also calls a background service to refresh
	 */
	public static void setActiveUserAndRefresh(WebAccount newUser, SquareSpaceContext context) {
		setActiveUserId(newUser.getWebAccountId(), context.getContext());
		// Start up the blog refresher
		RefreshBlogs.callService(context.getContext(), newUser.getWebAccountId(), false, newUser.getDefaultCollectionId());
		
	}

	/***
	 * Clears the active id if it belongs to this user and drops the cached account from memory
	 */
	public static void clearAndDeleteUser(WebAccount user, SquareSpaceContext context) {
		final String activeId = ActiveAccountHelper.getActiveUserId(context.getContext());
						
		if (activeId != null && activeId.equals(user.getWebAccountId())) {
			// If this is the active account, clear active id 
			ActiveAccountHelper.setActiveUserId(null, context.getContext());
		}
		
		ActiveAccountHelper.activeWebAccounts.remove(user.getWebAccountId());		
	}
	
	public static void clearCachedUser(WebAccount user) {
		if (user != null && user.getWebAccountId() != null) {
			activeWebAccounts.remove(user.getWebAccountId());
		}
	}

}
