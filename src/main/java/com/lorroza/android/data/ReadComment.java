package com.lorroza.android.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks one comment of one blog as read on this phone.
 */
@DatabaseTable
public class ReadComment {

	/**
	 * The table declares no id or unique field, so the same comment and blog pair can be stored
	 * more than once.
	 */
	@DatabaseField
	String commentId;

	@DatabaseField
	String blogId;

	public ReadComment() {

	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}
}
