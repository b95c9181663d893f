/*
 * Gives helpers the Android Context, the database helper and the active account and blog, and lets
 * callers switch the active account by its id.
 */
package com.lorroza.android;

import android.content.Context;

import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;

public interface SquareSpaceContext {

	public Blog getActiveBlog();

	public boolean isActiveV6();

	public String getActiveUserId();

	public Context getContext();

	public WebAccount getActiveUser();

	public String getActiveBlogId();

	public DatabaseHelper getDatabaseHelper();

	public void setActiveUserId(String userId);

}
