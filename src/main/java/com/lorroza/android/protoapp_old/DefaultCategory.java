/*
 * Maps one default category of a blog to a row of the ORMLite-managed DefaultCategory table. Its
 * primary key is defaultCategoryId, and blogId links it to its blog.
 */
package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
@DatabaseTable
public class DefaultCategory
{
	@DatabaseField
	Integer blogId;

	@DatabaseField
	String desc;

	@DatabaseField
	String htmlUrl;

	@DatabaseField
	String title;

	@DatabaseField
	String rssUrl;

	/**
	 * The primary key is supplied by the caller, not generated; DatabaseHelper.addDefaultCategory
	 * skips objects whose id is null.
	 */
	@DatabaseField(id = true)
	Integer defaultCategoryId;

	/**
	 * The nullary constructor is only for external ORM access (ORMLite
	 * uses reflection to create instances).  DO NOT USE IN CODE yourself!
	 */
	public DefaultCategory()
	{
	}

	public Integer getBlogId()
	{
		return blogId;
	}

	public void setBlogId(Integer blogId)
	{
		this.blogId = blogId;
	}

	public Integer getDefaultCategoryId()
	{
		return defaultCategoryId;
	}

	public void setDefaultCategoryId(Integer defaultCategoryId)
	{
		this.defaultCategoryId = defaultCategoryId;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getHtmlUrl()
	{
		return htmlUrl;
	}

	public void setHtmlUrl(String htmlUrl)
	{
		this.htmlUrl = htmlUrl;
	}

	public String getRssUrl()
	{
		return rssUrl;
	}

	public void setRssUrl(String rssUrl)
	{
		this.rssUrl = rssUrl;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns only desc, so wherever this object is shown as text, its description appears, and
	 * that can be null.
	 */
	@Override
	public String toString()
	{
		return desc;
	}

	/**
	 * Lists every field for the log lines DatabaseHelper writes when adding a default category.
	 */
	public String debugString() {
		return "DefaultCategory{" +
				"blogId=" + blogId +
				", desc='" + desc + '\'' +
				", htmlUrl='" + htmlUrl + '\'' +
				", title='" + title + '\'' +
				", rssUrl='" + rssUrl + '\'' +
				", defaultCategoryId=" + defaultCategoryId +
				'}';
	}
}
