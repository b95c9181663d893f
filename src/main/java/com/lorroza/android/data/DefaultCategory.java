/*
 * ORMLite table row for a category with a blog id, description, title and HTML and RSS URLs.
 * Getters and setters expose each column. toString returns only the description, while debugString
 * prints every field for logging.
 */
package com.lorroza.android.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DefaultCategory {

	@DatabaseField
	String blogId;

	/**
	 * Primary key that the caller assigns (id = true, not generatedId), so it must be set before
	 * the row is saved.
	 */
	@DatabaseField(id = true)
	Integer defaultCategoryId;

	@DatabaseField
	String desc;

	@DatabaseField
	String htmlUrl;

	@DatabaseField
	String rssUrl;

	@DatabaseField
	String title;

	public DefaultCategory() {

	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	public Integer getDefaultCategoryId() {
		return defaultCategoryId;
	}

	public void setDefaultCategoryId(Integer defaultCategoryId) {
		this.defaultCategoryId = defaultCategoryId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

	public String getRssUrl() {
		return rssUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return desc;
	}

	public String debugString() {
		return "DefaultCategory{"
				+ "blogId=" + blogId
				+ ", desc='" + desc + '\''
				+ ", htmlUrl='" + htmlUrl + '\''
				+ ", title='" + title + '\''
				+ ", rssUrl='" + rssUrl + '\''
				+ ", defaultCategoryId=" + defaultCategoryId
				+ '}';
	}
}
