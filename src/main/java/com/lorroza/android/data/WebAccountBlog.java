/*
 * Stores an ORMLite row linking an account id to a blog id. The primary key is both ids joined, so
 * the same pair always lands on the same row.
 */
package com.lorroza.android.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an account to one of its blogs (v5) or sites (v6).
 */
@DatabaseTable
public class WebAccountBlog {

	@DatabaseField(id = true)
	String webAccountBlogId;

	@DatabaseField
	String webAccountId;

	@DatabaseField
	String blogId;

	public WebAccountBlog() {

	}

	public WebAccountBlog(String webAccountId, String blogId) {
		// For example, account "a1" and blog "b2" give the id "a1/b2".
		this.webAccountBlogId = webAccountId + "/" + blogId;
		this.webAccountId = webAccountId;
		this.blogId = blogId;
	}

	public String getWebAccountId() {
		return webAccountId;
	}

	public String getBlogId() {
		return blogId;
	}
}
