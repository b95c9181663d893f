package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of one post; the rows of a post are deleted and written again with the post.
 */
@DatabaseTable
public class Category {

	@DatabaseField(generatedId = true)
	Integer categoryId;

	@DatabaseField
	String desc;

	/**
	 * In the v5 database post ids are Integers, where the current tables use Strings.
	 */
	@DatabaseField
	Integer postId;

	public Category() {

	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Takes the v5 Integer post id.
	 */
	public void setPostId(Integer postId) {
		this.postId = postId;
	}

	@Override
	public String toString() {
		return desc;
	}
}
