package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks one comment of one blog as read on this phone.
 */
@DatabaseTable
public class ReadComment {

	/**
	 * The v5 ids are Integers. With no id or unique field, a pair can be stored twice.
	 */
	@DatabaseField
	Integer commentId;

	@DatabaseField
	Integer blogId;

	public ReadComment() {

	}

	public Integer getCommentId() {
		return commentId;
	}

	public void setCommentId(Integer commentId) {
		this.commentId = commentId;
	}

	public Integer getBlogId() {
		return blogId;
	}

	public void setBlogId(Integer blogId) {
		this.blogId = blogId;
	}
}
