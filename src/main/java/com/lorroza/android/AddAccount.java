/*
 * Shows a form for adding an account or, when an active account exists, for editing its login
 * settings. onCreate picks the source of the fields: the active account loaded in the background,
 * the owner flag from the intent, or the saved bundle after a restart. Owner accounts hide the
 * site field and log in with the bare username, while others send "site/username". callAddAccount
 * sends an AddUser process, and its outcome arrives as a "square.AddUser" message handled by
 * notifyEvent, which on success returns NEW_ACCOUNT to the caller.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.service.AddUser;
import com.lorroza.android.service.RemoteProcessHelper;
import com.lorroza.android.util.ActivityUtils;
import org.apache.commons.lang3.StringUtils;

public class AddAccount extends AbstractAccountEditActivity {

	/**
	 * Request code that callMe starts this activity with.
	 */
	public static final int ADD_NEW_ACCOUNT = 0;
	public static final int EDIT_ACCOUNT = 1;

	public static final String NEW_ACCOUNT = "NEW_ACCOUNT";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate on a restore.
	 */
	public static final String SITE = "SITE";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String IDENTIFIER = "IDENTIFIER";

	@Override
	protected String notifyString() {
		return "square.AddUser";
	}

	@Override
	protected void notifyEvent(final Intent intent, final String message) {
		// Shows the result text, then after 3000 ms closes the busy indicator; only RESULT_SUCCESS
		// set to true returns RESULT_OK with NEW_ACCOUNT and finishes, so a failure leaves the
		// form open for another try.
		final String messageTxt = intent.getStringExtra("RESULT_MESSAGE");
		showUnknownType(messageTxt);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				closeLoadingIndicator();
				if (intent.getBooleanExtra("RESULT_SUCCESS", false)) {
					final Intent retIntent = new Intent();
					retIntent.putExtra(NEW_ACCOUNT, true);
					AddAccount.this.setResult(RESULT_OK, retIntent);
					finish();
				}
			}
		}, 3000);
	}

	/**
	 * True hides the site field and sends the username with no site prefix; it comes from the
	 * account's administrator flag, the intent extra or saved state.
	 */
	private boolean owner;

	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		
		final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.add_account);

		final View cancelButton = findViewById(R.id.accountEditCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});

		final View addButton = findViewById(R.id.accountEditOk);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				callAddAccount();
			}
		});

		// A null state means a fresh start rather than a restore after the activity was recreated.
		if (state == null) {
			if (getActiveUserId() != null) {
				// Loads the active account behind a busy indicator; the add button stays disabled
				// until updateUi has filled the fields.
				startLongRunningProcess(new LongRunningActivityProcess(true, true, "Loading account") {
						WebAccount account;

						public void runProcess() {
						    this.account = getActiveUser();
							owner = this.account.isAdministrator();
							addButton.setEnabled(false);
						}

						public void updateUi() {
							if (account != null) {
								final WebAccount.LoginInfo login = this.account.getLoginInfo();
								// Owners never see the site field, so it is filled only for
								// non-administrator accounts.
								if (!account.isAdministrator()) {
									ActivityUtils.fillFieldText(AddAccount.this, R.id.site, login.getSite());
								}
								ActivityUtils.fillFieldText(AddAccount.this, R.id.username, login.getUsername());
								ActivityUtils.fillFieldText(AddAccount.this, R.id.password, login.getPassword());
								addButton.setEnabled(true);
								findViewById(R.id.site).setVisibility(owner ? View.GONE : View.VISIBLE);
							}
						}
				});
			} else {
				owner = getIntent().getBooleanExtra("ACCOUNT_TYPE_OWNER", false);
			}
		} else {
			ActivityUtils.fillFieldText(this, R.id.site, state.getString(SITE));
			ActivityUtils.fillFieldText(this, R.id.username, state.getString(USERNAME));
			ActivityUtils.fillFieldText(this, R.id.password, state.getString(PASSWORD));
			owner = state.getBoolean("ACCOUNT_TYPE_OWNER");
		}
		// Applied in every branch right away; in the loading branch updateUi applies it again once
		// owner is known.
		findViewById(R.id.site).setVisibility(owner ? View.GONE : View.VISIBLE);

		// With no active account the screen adds one, otherwise it edits the active account's
		// login.
		setTitle(getActiveUserId() == null ? "Add Account" : "Login Settings");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(SITE, ActivityUtils.pullFieldText(this, R.id.site));
		outState.putString(USERNAME, ActivityUtils.pullFieldText(this, R.id.username));
		outState.putString(PASSWORD, ActivityUtils.pullFieldText(this, R.id.password));
		outState.putBoolean("ACCOUNT_TYPE_OWNER", owner);
	}

	@Override
	protected void onStartDataReady() {
	}

	protected void callAddAccount() {
		showBusyIndicator(getActiveUserId() == null ? "Adding account..." : "Saving credentials...");
		final String site, username, password;

		// trimToEmpty turns null into "", so a missing or whitespace-only username stops here with
		// a toast.
		final String possibleUsername = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this, R.id.username));
		if (StringUtils.isBlank(possibleUsername)) {
			closeLoadingIndicator();
			Toast.makeText(this, "Username cannot be blank", Toast.LENGTH_LONG).show();
		} else {
			if (owner) {
				username = possibleUsername;
			} else {
				site = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this, R.id.site));
				// Example: site "myblog" and username "ann" are sent as "myblog/ann".
				username = site + "/" + possibleUsername;
			}
			password = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this, R.id.password));
			// An edited v6 account logs in again to its own site.
			final WebAccount account = this.getActiveUser();
			// With no active account the identifier passed is null.
			final AddUser addUser = new AddUser(account, username, password, account == null ? null : account.getWebsiteIdentifier());

			// The result arrives later as the "square.AddUser" message handled by notifyEvent.
			RemoteProcessHelper.sendProcess(this, addUser);
		}
	}

	public static void callMe(final Activity source, final boolean owner) {
		final Intent i = new Intent(source, AddAccount.class);
		// Read in onCreate only when no account is active and no saved state exists.
		i.putExtra("ACCOUNT_TYPE_OWNER", owner);
		source.startActivityForResult(i, ADD_NEW_ACCOUNT);
	}
}
