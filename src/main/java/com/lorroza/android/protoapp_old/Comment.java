/*
 * Stores a comment as an ORMLite row with integer ids for the comment, blog and post. Only the
 * comment id and the approval state can be read from it.
 */
package com.lorroza.android.protoapp_old;

import java.util.Date;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A comment of the v5 database.
 */
@DatabaseTable
public class Comment {

	@DatabaseField(id = true)
	Integer commentId;

	@DatabaseField
	Integer blogId;

	@DatabaseField
	Integer postId;

	@DatabaseField
	String status;

	@DatabaseField
	String content;

	@DatabaseField
	String author;

	@DatabaseField(dataType = DataType.DATE_LONG)
	Date dateCreated;

	public Comment() {

	}

	public Integer getCommentId() {
		return commentId;
	}

	public boolean isApproved() {
		// Both "approved" and "1" count as approved; a null or any other status gives false.
		return "approved".equals(status) || "1".equals(status);
	}
}
