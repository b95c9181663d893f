package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorroza.android.data.WebAccount;

/**
 * Base for account settings list activities and individual account settings
 * editor activities. The account being edited is identified by the user id
 * passed in through the calling intent.
 *
 */
public abstract class AbstractAccountEditActivity extends
		AbstractSquareSpaceActivity {

	/**
	 * The Constant for UserId Intents
	 */
	public static final String ACCOUNT_DETAIL_USER_ID_STRING = "ACCOUNT_DETAIL_USER_ID";

	/**
	 * The Constant for User TYPE Intents.
	 */
	protected static final String ACCOUNT_TYPE_OWNER = "ACCOUNT_TYPE_OWNER";

	/**
	 * The user id taken from the calling intent; may be null.
	 */
	private String userId;

	/**
	 * Returns null, so this editor has no active tab of its own.
	 */
	@Override
	protected Integer getActiveTab() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set our user id.
		this.userId = this.getIntent().getStringExtra(ACCOUNT_DETAIL_USER_ID_STRING);
	}


	/**
	 * Makes an intent for the given class, carrying the user id, and starts it.
	 *
	 * @param source
	 * @param className
	 * @param userId
	 */
	protected static void callMeParent(final Activity source, final Class<?> className, final String userId) {
		final Intent i = new Intent(source, className);
		// The extra key must match ACCOUNT_DETAIL_USER_ID_STRING, the key onCreate reads back in
		// the started activity.
		i.putExtra(ACCOUNT_DETAIL_USER_ID_STRING, userId);
		source.startActivity(i);
	}

	/**
	 * Makes an intent for the given class, carrying the user id, and starts it
	 * for a result without animation.
	 *
	 * @param source
	 * @param className
	 * @param userId
	 * @param code
	 */
	protected static void callMeParentForResult(final Activity source, final Class<?> className, final String userId, final int code) {
		final Intent i = new Intent(source, className);
		i.putExtra(ACCOUNT_DETAIL_USER_ID_STRING, userId);
		// The started screen opens with no transition; the result comes back to source under the
		// given code.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		source.startActivityForResult(i, code);
	}

	@Override
	public WebAccount getActiveUser() {
		// Looks up the user named by the intent, not the globally active account; a null id skips
		// the database lookup.
		return this.userId == null ? null : this.getDatabaseHelper().getUser(this.userId);
	}

	@Override
	public String getActiveUserId() {
		return this.userId;
	}

	@Override
	public boolean isActiveV6() {
		// Uses the globally active account, not the edited userId, so an edited account may differ
		// in V6 state.
		WebAccount u = ActiveAccountHelper.getActiveUser(this);
		// With no active account this reports V6 as true.
		return u == null ? true : u.isV6();
	}
}
