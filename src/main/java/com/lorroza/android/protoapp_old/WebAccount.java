/*
 * Maps a web account login to a database row holding credentials, site details and per-account
 * settings such as the active blog and image size. Lists of the account's blogs and image sizes
 * are fetched through the database helper by this account's id and sorted by their order-by dates.
 * The nested LoginInfo splits a stored name of the form "site/username" into a site and a
 * username.
 */
package com.lorroza.android.protoapp_old;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.data.EditingMode;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Object representing the web account login
 */
@DatabaseTable
public class WebAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain id rather than a generated one; it is the key used to find this account's blogs and
	 * to match it against the stored active user id.
	 */
	@DatabaseField (id = true)
	Integer webAccountId;
	
	@DatabaseField (dataType = DataType.DATE_LONG)
	Date createdOn;
	
	@DatabaseField
	String password;
	
	@DatabaseField
	String url;
	
	@DatabaseField
	String siteName;
	
	@DatabaseField
	String siteTitle;
	
	@DatabaseField
	String siteId;
	
	@DatabaseField
	String login;
	
	@DatabaseField
	String username;
	
	@DatabaseField
	EditingMode activeEditingMode;
	
	@DatabaseField
	boolean pushApprovedComments;
	
	@DatabaseField
	boolean pushUnapprovedComments;
	
	@DatabaseField
	Integer activeImageSize;
	
	@DatabaseField
	boolean administrator;
	
	/**
	 * The order-by date of the account record itself; it is not used by the sorts in this class.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	Date orderBy;
	
	public Integer getWebAccountId() {
		return webAccountId;
	}

	public void setWebAccountId(Integer webAccountId) {
		this.webAccountId = webAccountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public EditingMode getActiveEditingMode() {
		return activeEditingMode;
	}

	public void setActiveEditingMode(EditingMode activeEditingMode) {
		this.activeEditingMode = activeEditingMode;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getActiveImageSize() {
		return activeImageSize;
	}

	public void setActiveImageSize(Integer activeImageSize) {
		this.activeImageSize = activeImageSize;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteTitle() {
		return siteTitle;
	}

	public void setSiteTitle(String siteTitle) {
		this.siteTitle = siteTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public boolean isPushApprovedComments() {
		return pushApprovedComments;
	}

	public void setPushApprovedComments(boolean pushApprovedComments) {
		this.pushApprovedComments = pushApprovedComments;
	}

	public boolean isPushUnapprovedComments() {
		return pushUnapprovedComments;
	}

	public void setPushUnapprovedComments(boolean pushUnapprovedComments) {
		this.pushUnapprovedComments = pushUnapprovedComments;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}

	public Date getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(Date orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * @return the site ID of this account
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * The Blog ID of the currently active blog for this account
	 */
	@DatabaseField
	Integer activeBlogId;
	
	/**
	 * Returns null when no active blog is set, without touching the database; otherwise the helper
	 * decides what comes back for that id.
	 */
	public Blog getActiveBlog(SquareSpaceContext squareSpaceContext) {
		return activeBlogId != null ? squareSpaceContext.getDatabaseHelper().getBlog(activeBlogId) : null;
	}

	public Integer getActiveBlogId() {
		return activeBlogId;
	}

	public void setActiveBlogId(Integer activeBlogId) {
		this.activeBlogId = activeBlogId;
	}

	/**
	 * Updates the field and then persists the whole account through saveUserLocal, so other
	 * unsaved changes on this object are written too.
	 */
	public void saveActiveBlogId(Integer blogId, DatabaseHelper dbHelper, Context context) {
		this.setActiveBlogId(blogId);
		dbHelper.saveUserLocal(this);
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * Deletes the stored blogs for this account id; this object itself is not changed.
	 */
	public void clearBlogs(SquareSpaceContext globalState) {
		DatabaseHelper dbHelper = globalState.getDatabaseHelper();
		dbHelper.deleteBlogsForUser(this.getWebAccountId());
	}

	public List<Blog> getBlogs(DatabaseHelper dbHelper) {
		List<Blog> blogs = dbHelper.getBlogsForUser(this.getWebAccountId());
		// Sorted oldest first by each blog's order-by date, so every blog must have one or the
		// sort throws.
		Collections.sort(blogs, new Comparator<Blog>() {

			@Override
			public int compare(Blog lhs, Blog rhs) {
				return lhs.getOrderBy().compareTo(rhs.getOrderBy());
			}
			
		});
		return blogs;
	}
	
	/**
	 * Convenience overload that only looks up the helper, so both overloads return the same sorted
	 * list.
	 */
	public List<Blog> getBlogs(SquareSpaceContext squareSpaceContext) {
		return getBlogs(squareSpaceContext.getDatabaseHelper());
	}

	/**
	 * Loaded by passing the account itself, then sorted on ImageSize.orderby in the same
	 * oldest-first way.
	 */
	public List<ImageSize> getImageSizes(SquareSpaceContext squareSpaceContext) {
		List<ImageSize> output = squareSpaceContext.getDatabaseHelper().getImageSizesForAccount(this);
		Collections.sort(output, new Comparator<ImageSize>() {

			@Override
			public int compare(ImageSize lhs, ImageSize rhs) {
				return lhs.getOrderby().compareTo(rhs.getOrderby());
			}
			
		});
		return output;
	}
	
	public LoginInfo getLoginInfo() {
		// Built from the username field, which LoginInfo treats as the login to split.
		return new LoginInfo(this.username, this.password);
	}

	
	/**
	 * Login credentials; a login of the form "site/username" is split into its site and username.
	 */
	public static class LoginInfo {

		private String site;
		private String username;
		private String password;

		public LoginInfo(String login, String password) {
			this.password = password;
			this.username = login;
			// commons-lang3 split drops empty tokens. "site/user" gives site "site" and username
			// "user"; "a/b/c" keeps only "a" and "b"; "/user" yields a single token, so the
			// username stays "/user" and no site is set.
			String[] testArray = StringUtils.split(login, "/");
			if (testArray.length > 1) {
				this.site = testArray[0];
				this.username = testArray[1]; 
			} else {
				this.username = login;
			}
		}
	
		/** 
		 * This is the top level login (not attached to a site)
		 */
		public boolean isOwner() {
			// True whenever no "/" split produced two or more tokens.
			return site == null;
		}
	
		public String getPassword() {
			return password;
		}
	
		public String getSite() {
			return site;
		}
	
		public String getUsername() {
			return username;
		}
	
	}
}
