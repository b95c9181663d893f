/*
 * Asks again for the password of an account whose session expired and logs in with it. A text
 * watcher keeps the typed text in the password field; the Login button runs the login on a new
 * thread using the login and identifier from the intent extras. On success the new token is saved
 * to the account's database row, the cached account is dropped, the site's crumb and the shared
 * cookie store are reset, and a blog refresh starts. Either way the busy indicator closes through
 * mHandler and the activity finishes.
 */
package com.lorroza.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.service.RefreshBlogs;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.api.ApiAuthClient;
import com.lorroza.android.v6.api.ApiBaseClient;
import com.lorroza.android.v6.util.Preferences;

public class ActivityRefreshPassword extends AbstractSquareSpaceActivity {
	
	/**
	 * Returned by notifyString; notifyEvent does nothing with messages under it.
	 */
	public static final String NOTIFY_REFRESH_TOKEN = "NOTIFY_REFRESH_TOKEN";
	
	// Tracks whether an auth session has started
	public static boolean hasStarted = false;
	private String identifier;
	private String webaccount_id;	
	// Session password info 
	private String login;
	private String password;

	private Handler mHandler = new Handler();
	
	public static final String EXTRA_IDENTIFIER = "EXTRA_IDENTIFIER";
	public static final String EXTRA_WEBACCOUNTID = "EXTRA_ID";
	// Pass in the login
	public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
	
	@Override
	protected void onCreate(final Bundle state) {
        super.onCreate(state);
                	
        // EXTRA_IDENTIFIER names the site, EXTRA_ID the database row to update, and EXTRA_LOGIN
        // the user name sent to Login.
        this.identifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
        this.webaccount_id = getIntent().getStringExtra(EXTRA_WEBACCOUNTID);
        this.login = getIntent().getStringExtra(EXTRA_LOGIN);
		
		final EditText input = new EditText(this);
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    input.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		int count) { }
		public void beforeTextChanged(CharSequence s, int start,
		int count, int after) { }
		public void afterTextChanged(Editable s) {
			// Every edit is copied here, so the login thread reads whatever was typed when Login
			// was pressed.
			password = s.toString();
		}
		});
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Squarespace session has expired for " + identifier)
	    .setMessage("Please re-enter your password:")
	    .setView(input)
	    .setCancelable(true)
	    .setPositiveButton("Login", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	showBusyIndicator("Getting a new session...");		    	
		    	// The network login runs off the UI thread; its outcome returns to the UI through
		    	// mHandler.
		    	new Thread(new Runnable() {
		    		public void run() {
		    			final ApiAuthClient client = new ApiAuthClient(ActivityRefreshPassword.this);
		    			boolean result = client.Login(login, password, identifier, false);
		    			
		    			if (result) {
			        				        			
		    				final DatabaseHelper dbHelper = getDatabaseHelper();
		    				final WebAccount account = dbHelper.getUser(webaccount_id);
		    				// The token is saved to the database before the cached account is
		    				// dropped, so the next getActiveUser reads the row that holds the new
		    				// token.
		    				account.setToken(client.getToken());
		    				AppUtils.logI("Updated " + webaccount_id + " token");
			        			
		    				dbHelper.saveUserLocal(account);
		    				// The screens' clients take the cached account, so it must carry the new token.
		    				ActiveAccountHelper.clearCachedUser(account);

		    				// Resets the stored crumb for the site's domain to empty and drops the
		    				// static cookie store, so later API clients do not send the old
		    				// session's state.
		    				final String domain = Constants.Endpoint.getDomain(identifier);
		    				Preferences.setCrumb(getContext(), domain, "");
			        			
		    				ApiBaseClient.cookieStore = null;
			        			
		    				RefreshBlogs.callService(getContext(), webaccount_id, false, account.getDefaultCollectionId());
			        			
		    			} else {
		    				AppUtils.logI("Failed to update token");
		    			}
		    			// Posted with a 100 ms delay; the toast appears only on failure, and the
		    			// activity finishes in both cases.
		    			mHandler.postDelayed(new Runnable() {
		    				public void run() {
		    					closeLoadingIndicator();
		    					if (!result)
		    						Toast.makeText(ActivityRefreshPassword.this, "Cannot login to your account: " + client.getError(), Toast.LENGTH_LONG).show();
		    					finish();
		    				}
		    			}, 100);
		    		}
		    	}).start();
		    }
    	})
	    .show();
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
             WindowManager.LayoutParams.FLAG_FULLSCREEN);		    

	    
	}

	@Override
	public boolean isActiveV6() {
		// Always reports this screen as v6.
		return true;
	}
	
    @Override
	protected Integer getActiveTab() {
		return null;
	}

	@Override
	protected void notifyEvent(Intent intent, String message) {
	}	
	
	@Override
	protected String notifyString() {
		return NOTIFY_REFRESH_TOKEN;
	}

}
