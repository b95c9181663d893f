/*
 * Resolves the active account, its active blog and the V6 flag through ActiveAccountHelper and the
 * database helper, and builds the options menu from the resource that menuId returns.
 * getActiveBlog calls getActiveBlogId, which calls getActiveUser, so a missing account or blog id
 * at any step gives null. Preview and settings menu items are handled here, and every other item
 * goes to the superclass.
 */
package com.lorroza.android;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorroza.android.data.Blog;
import com.lorroza.android.data.WebAccount;

/**
 * Base activity that resolves the active account and blog through
 * ActiveAccountHelper.
 *
 */
public abstract class AbstractActiveAccountSquareSpaceActivity extends
	AbstractSquareSpaceActivity {


	@Override
	public void setTitle(final CharSequence title) {
		// The action bar gets the title as a string first, then the platform title is set.
		SquareSpaceActivityHelper.setActionBarTitle(this, title.toString());
		super.setTitle(title);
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
	public boolean isActiveV6() {
		WebAccount u = ActiveAccountHelper.getActiveUser(this);
		// With no active account the result is true, so V6 behaviour is the default.
		return u == null ? true : u.isV6();
	}

	@Override
	public void setActiveUserId(String userId) {
		ActiveAccountHelper.setActiveUserId(userId, this);
	}

	@Override
	public String getActiveBlogId() {
		final WebAccount u = this.getActiveUser();
		return u == null ? null : u.getActiveBlogId();
	}

	@Override
	public Blog getActiveBlog() {
		final String blogId =  this.getActiveBlogId();
		// Each call reads the account again for its blog id, then loads the blog from the database
		// by that id.
		return blogId == null ? null : this.getDatabaseHelper().getBlog(blogId);
	}

	@Override
	public Context getContext() {
		return this;
	}

	public void handleReply() {

	}

	protected void markAsRead() {

	}

	protected Integer menuId() {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		Integer menuId = this.menuId();
		// The default null menuId falls back to the superclass menu; a subclass returning a
		// resource id gets that menu inflated and true.
		if (menuId != null) {
			inflater.inflate(menuId, menu);
			return true;
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {

			case R.id.preview:
				final Blog blog = this.getActiveBlog();
				final String url = blog == null ? null : blog.getUrl();
				// Preview gets the blog url, a flag for a missing blog, a flag for a missing url,
				// and the website identifier only for an existing V6 user; e.g. a non-V6 user with
				// a blog passes url, false, false, null.
				PreviewActivity.callMe(this, url, blog == null, url == null, this.getActiveUser() != null && this.getActiveUser().isV6() ? this.getActiveUser().getWebsiteIdentifier() : null);
				break;

			case R.id.settings:
				// Opens the settings for the active user id with both flags false.
				AccountSettingsActivity.callMe(this, this.getActiveUserId(), false, false);
				break;

			default:
				// Unhandled items return the superclass result; handled ones return true.
				returnValue = super.onOptionsItemSelected(item);
				break;
		}

		return returnValue;
	}



}
