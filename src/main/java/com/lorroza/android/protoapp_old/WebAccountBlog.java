package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an account of the v5 database to one of its blogs.
 */
@DatabaseTable
public class WebAccountBlog {

	/**
	 * Unlike the current table there is no id column; a row is only the pair of Integer ids.
	 */
	@DatabaseField
	Integer webAccountId;

	@DatabaseField
	Integer blogId;

	public WebAccountBlog() {

	}

	public WebAccountBlog(Integer webAccountId, Integer blogId) {
		this.webAccountId = webAccountId;
		this.blogId = blogId;
	}

	public Integer getBlogId() {
		return blogId;
	}
}
