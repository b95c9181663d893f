/*
 * Sends login and account-refresh form posts to the auth endpoint through the inherited restCall,
 * stores the parsed JSON reply in the shared result field, and exposes parts of that reply:
 * account, permissions, first site, collections, token and errors. Each login method clears the
 * cached error map, replaces result and returns true only when a reply arrived and its "error"
 * string is empty. The accessors read whatever the last call left in result, so they belong after
 * a login; the plain object getters expect result to be non-null.
 */
package com.lorroza.android.v6.api;

import android.content.Context;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAuthClient extends ApiBaseClient {
	public final static String ERRORS_INVALID_EMAIL = "Invalid email address.";

	public final static String MAP_KEY_SITE_INFO = "site";
	public final static String MAP_KEY_ACCOUNT = "account";
	public final static String MAP_KEY_PERMISSIONS = "permissions";
	public final static String MAP_KEY_COLLECTIONS = "collections";
	public final static String MAP_KEY_COLLECTION_CONFIGS = "collectionConfigs";
	
	public final static String MAP_KEY_TOKEN = "secureauthtoken";
	public final static String MAP_KEY_TOKEN_KEY = "token";

	/**
	 * Error messages keyed by field, taken from the reply's "errors" object; set to null before
	 * every request and assigned only by getError(String).
	 */
	private Map<String, String> errors;

	public ApiAuthClient(Context context) {
		super(context);
	}

	/**
	 * The identifier is optional; it picks the endpoint URL and is also handed to restCall, which
	 * derives the cookie and crumb domain from it.
	 */
	public boolean Login(String email, String psw, String identifier, boolean getCollections) {
		List<NameValuePair> form_data = new ArrayList<NameValuePair>();
		form_data.add(new BasicNameValuePair("isClient", "true"));
		form_data.add(new BasicNameValuePair("email", email));
		form_data.add(new BasicNameValuePair("password", psw));
		if (identifier != null) {
			form_data.add(new BasicNameValuePair("website_identifier", identifier));
		}
		form_data.add(new BasicNameValuePair("getCollections", String.valueOf(getCollections)));
		errors = null;
		result = restCall(Constants.Endpoint.getURL(context, "/api/auth/Login", identifier), form_data, identifier);
		AppUtils.logI("Error: " + (result == null ? "" : result.optString("error")));
		// optString yields "" for a missing key, so a reply with no "error" member counts as
		// success; a null reply (transport failure or login required) counts as failure.
		return (result == null || !result.optString("error").equals("")) ? false : true;
	}

	public JSONObject getResult() {
		return result;
	}
	
	/**
	 * Keys whose section is absent from the reply map to null. The token string is wrapped as
	 * {"token": ...} so every value in the map is a JSONObject.
	 */
	public Map<String, JSONObject> getResultAsMap() {		
		Map<String, JSONObject> results = new HashMap<String, JSONObject>();
		results.put(MAP_KEY_ACCOUNT, getAccount());
		results.put(MAP_KEY_PERMISSIONS, getPermissions());
		results.put(MAP_KEY_SITE_INFO, getSiteInfo());
		results.put(MAP_KEY_COLLECTIONS, getCollections());
		results.put(MAP_KEY_COLLECTION_CONFIGS, getCollectionConfigs());
		try {
			results.put(MAP_KEY_TOKEN, new JSONObject().put(MAP_KEY_TOKEN_KEY, getToken()));
		} catch (JSONException e) {}
		
		return results;
	}

	public JSONObject getCollections() {
		return result.optJSONObject(MAP_KEY_COLLECTIONS);
	}

	public JSONObject getCollectionConfigs() {
		return result.optJSONObject(MAP_KEY_COLLECTION_CONFIGS);
	}

	public JSONObject getAccount() {
		return result.optJSONObject(MAP_KEY_ACCOUNT);
	}

	public JSONObject getPermissions() {
		return result.optJSONObject(MAP_KEY_PERMISSIONS);
	}

	/**
	 * Only the first entry of "sites" is used; optJSONObject(0) gives null for an empty array, as
	 * does a missing array.
	 */
	public JSONObject getSiteInfo() {
		JSONArray sites = result.optJSONArray("sites");
		return (sites == null) ? null : sites.optJSONObject(0);
	}

	public Map<String, String> getSites() {
		// Hands the "sites" array and the field names "identifier" and "id" to
		// JSONUtils.toHashMap.
		return (result == null) ? null : JSONUtils.toHashMap(result.optJSONArray("sites"), "identifier", "id");
	}

	public String getToken() {
		// Gives "" when the reply has no token and null only when there is no reply.
		return (result == null) ? null : result.optString("secureauthtoken");
	}

	@Override
	public String getError() {
		return (result == null) ? null : result.optString("error");
	}

	/**
	 * Keeps the built map in the field, so later lookups reuse it until the next request clears
	 * it.
	 */
	public String getError(String key) {
		this.errors = this.getErrors();
		return (this.errors == null) ? null : this.errors.get(key);
	}

	public Map<String, String> getErrors() {
		// If the result is null, then it is obvious there are no errors
		if (result == null) {
			return null;
		}

		// Reuse the errors already built, if any
		if (this.errors == null) {
			// The map built here is not stored; getError(String) is what caches it.
			JSONObject errors = result.optJSONObject("errors");
			return JSONUtils.toHashMap(errors);
		}

		return this.errors;
	}
	
	public void run() {
	}
	
    /**
     * Re-authenticates a saved account with no password: account is set for the duration of the
     * call so getCookie attaches its stored token as the secureauthtoken cookie, and refresh=true
     * is sent with it.
     */
    public boolean Refresh(WebAccount oldAccount){
		this.account = oldAccount;
		List<NameValuePair> form_data = new ArrayList<NameValuePair>();
		form_data.add(new BasicNameValuePair("email", oldAccount.getLogin()));
		form_data.add(new BasicNameValuePair("refresh", String.valueOf(true)));
		form_data.add(new BasicNameValuePair("website_identifier", oldAccount.getWebsiteIdentifier()));
		AppUtils.logI("web id:"+oldAccount.getWebsiteIdentifier());
		form_data.add(new BasicNameValuePair("getCollections", String.valueOf(true)));
		errors = null;
		result = restCall(Constants.Endpoint.getURL(context, "/api/auth/Login", oldAccount.getWebsiteIdentifier()), form_data, oldAccount.getWebsiteIdentifier());
		AppUtils.logI("Error: " + (result == null ? "" : result.optString("error")));
		// Cleared so requests made later by this client no longer carry the old account's token
		// cookie.
		this.account = null;
		return (result == null || !result.optString("error").equals("")) ? false : true;
    }
    
	/**
	 * Sends the same refresh form as Refresh, relying on the saved account's token cookie rather
	 * than a password.
	 */
	public boolean Login(WebAccount oldAccount) {
		this.account = oldAccount;
		List<NameValuePair> form_data = new ArrayList<NameValuePair>();
		form_data.add(new BasicNameValuePair("email", oldAccount.getLogin()));
		form_data.add(new BasicNameValuePair("refresh", String.valueOf(true)));
		form_data.add(new BasicNameValuePair("website_identifier", oldAccount.getWebsiteIdentifier()));
		AppUtils.logI("web id:"+oldAccount.getWebsiteIdentifier());
		form_data.add(new BasicNameValuePair("getCollections", String.valueOf(true)));
		errors = null;
		result = restCall(Constants.Endpoint.getURL(context, "/api/auth/Login", oldAccount.getWebsiteIdentifier()), form_data, oldAccount.getWebsiteIdentifier());
		AppUtils.logI("Error: " + (result == null ? "" : result.optString("error")));
		this.account = null;
		return (result == null || !result.optString("error").equals("")) ? false : true;
	}
}
