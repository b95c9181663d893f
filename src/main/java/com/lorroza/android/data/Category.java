package com.lorroza.android.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of one post; the rows of a post are deleted and written again with the post.
 */
@DatabaseTable
public class Category {

	/**
	 * Assigned by the database on insert, so it is null on a new Category.
	 */
	@DatabaseField(generatedId = true)
	Integer categoryId;

	@DatabaseField
	String desc;

	/**
	 * The post's string id, not a foreign key. The rows of a post are matched by this value.
	 */
	@DatabaseField
	String postId;

	public Category() {

	}

	/**
	 * For a new row; the id is left for the database.
	 */
	public Category(String desc, String postId) {
		this.desc = desc;
		this.postId = postId;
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

	public void setPostId(String postId) {
		this.postId = postId;
	}

	/**
	 * Returns desc, which is null when unset.
	 */
	@Override
	public String toString() {
		return desc;
	}
}
