/*
 * Tab activity that delegates the active account and the V6 check to ActiveAccountHelper and
 * derives the blog id and blog from that account. It finishes itself when a result for
 * ACCOUNTS_REQUEST comes back canceled, and passes every result on to the superclass.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorroza.android.data.Blog;
import com.lorroza.android.data.WebAccount;

/**
 * Tab activity that resolves the active account and blog through
 * ActiveAccountHelper.
 *
 */
public abstract class AbstractActiveAccountSquareSpaceTabActivity extends
		AbstractSquareSpaceTabActivity implements SquareSpaceContext {



	/**
	 * Request code for the accounts screen.
	 */
	private static final int ACCOUNTS_REQUEST = 39781;


	@Override
	public String getActiveUserId() {
		return ActiveAccountHelper.getActiveUserId(this);
	}

	@Override
	public WebAccount getActiveUser() {
		return ActiveAccountHelper.getActiveUser(this);
	}

	@Override
	public void setActiveUserId(final String userId) {
		ActiveAccountHelper.setActiveUserId(userId, this);
	}

	@Override
	public boolean isActiveV6() {
		WebAccount u = ActiveAccountHelper.getActiveUser(this);
		// No active account counts as V6.
		return u == null ? true : u.isV6();
	}

	@Override
	public String getActiveBlogId() {
		final WebAccount u = this.getActiveUser();
		return u == null ? null : u.getActiveBlogId();
	}

	@Override
	public Blog getActiveBlog() {
		final String blogId =  this.getActiveBlogId();
		// A null blog id returns null before the database lookup.
		return blogId == null ? null : this.getDatabaseHelper().getBlog(blogId);
	}

	/**
	 * Finishes this activity when the accounts screen was canceled.
	 *
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a canceled result for ACCOUNTS_REQUEST finishes; any other code or result leaves
		// the activity open.
		if (ACCOUNTS_REQUEST == requestCode && resultCode == Activity.RESULT_CANCELED) {
			this.finish();
		}
		// The superclass still receives the result after finish is requested.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * refresh used to reload the data
	 */
	public void refresh() {

	}

	@Override
	public Context getContext() {
		return this;
	}

}
