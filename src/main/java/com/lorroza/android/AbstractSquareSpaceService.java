/*
 * Service base that gives background work the same context calls as the activities: the OrmLite
 * database helper, the active account through ActiveAccountHelper, and the blog derived from that
 * account. onCreate installs the exception handler, lets OrmLite set up its helper, then calls
 * onStartDataReady, so subclasses can use the database there.
 */
package com.lorroza.android;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;

/**
 * AbstractSquareSpaceService
 * 
 * 
 */
public abstract class AbstractSquareSpaceService extends
		OrmLiteBaseService<DatabaseHelper> implements SquareSpaceContext {

	/**
	 * Data items are ready to run.
	 * By default, this is when the service is created.
	 */
	protected void onStartDataReady() {

	}

	/**
	 * Get database helper.
	 */
	@Override
	public DatabaseHelper getDatabaseHelper() {
		return super.getHelper();
	}

	@Override
	public void onCreate() {
		// The handler goes in before super.onCreate, so failures during setup are caught too.
		SquareSpaceActivityHelper.replaceExceptionHandler(this);
		super.onCreate();
		// Runs once per service creation rather than on each resume.
		this.onStartDataReady();
	}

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
	public String getActiveBlogId() {
		final WebAccount u = this.getActiveUser();
		// No active account yields null.
		return u == null ? null : u.getActiveBlogId();
	}

	@Override
	public Blog getActiveBlog() {
		final String blogId = this.getActiveBlogId();
		// A null blog id skips the database lookup.
		return blogId == null ? null : this.getDatabaseHelper().getBlog(blogId);
	}

	public boolean hasNetworkAccess() {
		return SquareSpaceActivityHelper.hasNetworkAccess(this);
	}

	@Override
	public Context getContext() {
		return this;
	}

}
