/*
 * Edits login details for a new account or for the active one and submits them as an AddUser
 * remote process. onCreate takes owner mode from the active account, which is loaded in a
 * long-running process, or from the starting intent or the saved state, and hides the site field
 * in owner mode. callAddAccount checks the username and sends the request. notifyEvent shows the
 * reply message and acts on it three seconds later. The owner and fromSplash flags are saved with
 * the field texts in onSaveInstanceState and restored in onCreate.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.service.AddUser;
import com.lorroza.android.service.RemoteProcessHelper;
import com.lorroza.android.util.ActivityUtils;
import org.apache.commons.lang3.StringUtils;
import com.lorroza.android.v6.util.Collections;

public class AddAccountTab extends AbstractAccountEditActivity {
	/**
	 * These keys serve as intent extras and as saved-state entries; SITE, USERNAME and PASSWORD
	 * keep the field texts across recreation.
	 */
	public static final String FROM_SPLASH = "FROM_SPLASH";
	public static final String ACCOUNT_TYPE_OWNER = "ACCOUNT_TYPE_OWNER";
	public static final String SITE = "SITE";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";

	/**
	 * When true, the username is sent alone and the site field is hidden.
	 */
	private boolean owner;
	/**
	 * Set only from the intent or the saved state, so it stays false when an active user exists on
	 * first creation.
	 */
	private boolean fromSplash;

	public static final String NEW_ACCOUNT="NEW_ACCOUNT";

	@Override
	protected String notifyString() {
		// Only this action name routes replies to notifyEvent.
		return "square.AddUser";
	}

	@Override
	protected void notifyEvent(final Intent intent,final String action) {
		showUnknownType(intent.getStringExtra("RESULT_MESSAGE"));

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeLoadingIndicator();

				// A failed result only closes the indicator, leaving the screen open for another
				// try.
				if (intent.getBooleanExtra("RESULT_SUCCESS", false)) {
					// From the splash screen, success goes straight to posting; otherwise the
					// caller receives NEW_ACCOUNT through setResult. The screen finishes once the
					// posting screen is started.
					if (fromSplash) {
						WebAccount acc = getDatabaseHelper().getUser(intent.getStringExtra("ACCOUNT_ID"));
						// For v6 accounts the collections are mapped into parallel arrays: index 0
						// holds ids and index 1 display labels, so the chosen label's position
						// picks its id.
						if (acc.isV6()) {
							String[][] mapped = Collections.MapDialogStructuresD(acc.getCollections(true), null);
							final String[] mappedIds = mapped[0];
							String[] items = mapped[1];
							AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountTab.this);
							builder.setTitle("Target Collection");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									PostCommentTabContainer.callMe(AddAccountTab.this, mappedIds[item]);
									finish();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							PostCommentTabContainer.callMe(AddAccountTab.this, null);
							finish();
						}
					} else {
						Intent retIntent = new Intent();
						retIntent.putExtra(NEW_ACCOUNT, true);
						setResult(Activity.RESULT_OK, retIntent);
						finish();
					}
				}
			}
		}, 3000);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
        	    WindowManager.LayoutParams.FLAG_FULLSCREEN,
        	    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        setContentView(R.layout.add_account_tab);

        findViewById(R.id.accountEditOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callAddAccount();
			}
		});

        final View siteTextBox = findViewById(R.id.site);

        if (savedInstanceState == null) {
	        if(getActiveUserId()!=null) {
	        	// runProcess disables OK while the account loads, and updateUi enables it again
	        	// once the fields are filled.
	        	startLongRunningProcess(new LongRunningActivityProcess(true,true,"Loading account...") {

	        		WebAccount account;

					@Override
					public void runProcess() {
						account = getActiveUser();
						// Owner mode follows whether the stored account is an administrator.
						owner = account.isAdministrator();
						findViewById(R.id.accountEditOk).setEnabled(false);
					}

					@Override
					public void updateUi() {
						if(account!=null) {
							final WebAccount.LoginInfo loginInfo = account.getLoginInfo();

							// Only non-administrators log in through a site, so only they get the
							// site field filled.
							if(!account.isAdministrator()) {
								ActivityUtils.fillFieldText(AddAccountTab.this, R.id.site,loginInfo.getSite());
							}

							ActivityUtils.fillFieldText(AddAccountTab.this,R.id.username,loginInfo.getUsername());
							ActivityUtils.fillFieldText(AddAccountTab.this,R.id.password,loginInfo.getPassword());

							findViewById(R.id.accountEditOk).setEnabled(true);

							// The visibility rule is applied again here because owner is known
							// only after runProcess has run.
							siteTextBox.setVisibility(owner ? View.GONE : View.VISIBLE);
						}
					}

	        	});
	        } else {
	        	// New accounts take owner and fromSplash from the extras set by callMe, both
	        	// defaulting to false.
	        	owner = getIntent().getBooleanExtra(ACCOUNT_TYPE_OWNER, false);
	        	fromSplash =  getIntent().getBooleanExtra(FROM_SPLASH, false);
	        }
        } else {
        	// After recreation, the field texts and flags come from onSaveInstanceState instead of
        	// a reload.
        	ActivityUtils.fillFieldText(this,R.id.site,savedInstanceState.getString(SITE));
        	ActivityUtils.fillFieldText(this,R.id.username,savedInstanceState.getString(USERNAME));
        	ActivityUtils.fillFieldText(this,R.id.password,savedInstanceState.getString(PASSWORD));
        	owner = savedInstanceState.getBoolean(ACCOUNT_TYPE_OWNER);
        	fromSplash = savedInstanceState.getBoolean(FROM_SPLASH);
        }

        // For an active account this can run before the load sets owner; updateUi applies the same
        // rule afterwards.
        findViewById(R.id.site).setVisibility(owner ? View.GONE : View.VISIBLE);

        // The title tells adding apart from editing by whether an active user id exists.
        setTitle(getActiveUserId()==null ? "Add Account" : "Login Settings");

    }


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Field texts are stored as typed; trimming happens only on submit.
		outState.putString(SITE, ActivityUtils.pullFieldText(this, R.id.site));
		outState.putString(USERNAME, ActivityUtils.pullFieldText(this, R.id.username));
		outState.putString(PASSWORD, ActivityUtils.pullFieldText(this, R.id.password));
		outState.putBoolean(ACCOUNT_TYPE_OWNER,owner);
		outState.putBoolean(FROM_SPLASH,fromSplash);
	}

    protected void callAddAccount() {
    	if (!super.hasNetworkAccess()) {
			Toast.makeText(this, "Failed. No data connection.", Toast.LENGTH_LONG)
					.show();
		} else {
			// The busy message is shown before validation, and a blank username closes it again.
			showBusyIndicator(getActiveUserId()==null ? "Adding account..." : "Saving credentials...");

			final String usernameFieldValue = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this, R.id.username));

			// Trimming first means a username made only of spaces is rejected.
			if(StringUtils.isBlank(usernameFieldValue)) {
				closeLoadingIndicator();
				Toast.makeText(this,"Username cannot be blank",Toast.LENGTH_LONG).show();
			} else {
				//if owner add the login and password, else field the site out to a targeted login
				String username;
				if(owner) {
					username = usernameFieldValue;
				} else {
					final String siteFieldValue = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this,R.id.site));
					// Example: site "blog" and user "ann" are sent as "blog/ann".
					username = siteFieldValue+"/"+usernameFieldValue;
				}

				// An edited v6 account logs in again to its own site.
				final WebAccount account = getActiveUser();
				final AddUser au = new AddUser(
						account,
						username,
						StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this,R.id.password)),
						account == null ? null : account.getWebsiteIdentifier());
				RemoteProcessHelper.sendProcess(this, au);
			}
		}
    }

	/**
	 * Returns the intent instead of starting it, so the caller can start it for a result and read
	 * NEW_ACCOUNT; fromSlash fills FROM_SPLASH.
	 */
	public static Intent callMe(Context c,final boolean typeOwner,boolean fromSlash) {
		Intent intent = new Intent(c, AddAccountTab.class);
		intent.putExtra(ACCOUNT_TYPE_OWNER, typeOwner);
		intent.putExtra(FROM_SPLASH, fromSlash);
		return intent;
	}
}
