/*
 * ORMLite-mapped blog record holding identity, URLs, capabilities, fetch counters and sync
 * timestamps, mostly through plain accessors. Capabilities are stored as one key string and
 * converted to and from Capability arrays on each get and set. The category and comment methods
 * reach the database through the helper of the passed SquareSpaceContext, keyed by this blog's id.
 */
package com.lorroza.android.protoapp_old;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.data.Capability;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Blog
{
	/**
	 * blogId is the primary key; it is not generated, since the field uses id rather than
	 * generatedId.
	 */
	@DatabaseField(id=true)
	Integer blogId;
	@DatabaseField
	String name;
	@DatabaseField
	String blogUrl;
	/**
	 * Holds the key string from Capability.toKeys; read it through getCapabilities.
	 */
	@DatabaseField
    String capabilities;

    @DatabaseField
    Integer userId;
    @DatabaseField
    Integer commentFetchCount;
    /**
     * DATE_LONG stores each Date as a long count of milliseconds rather than as text.
     */
    @DatabaseField(dataType= DataType.DATE_LONG)
    Date lastCommentFetchReset;
    @DatabaseField(dataType=DataType.DATE_LONG)
    Date orderBy;
    @DatabaseField
    Integer postFetchCount;

    @DatabaseField
    String url;

	@DatabaseField(dataType= DataType.DATE_LONG)
	Date lastPostFetchReset;

	@DatabaseField(dataType= DataType.DATE_LONG)
	Date lastPostSync;
	@DatabaseField(dataType= DataType.DATE_LONG)
	Date lastCommentSync;
	@DatabaseField
	boolean initialized;

	public Date getLastPostSync()
	{
		return lastPostSync;
	}

	public void setLastPostSync(Date lastPostSync)
	{
		this.lastPostSync = lastPostSync;
	}

	public Date getLastCommentSync()
	{
		return lastCommentSync;
	}

	public void setLastCommentSync(Date lastCommentSync)
	{
		this.lastCommentSync = lastCommentSync;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	public Integer getBlogId()
	{
		return blogId;
	}

	public void setBlogId(Integer blogId)
	{
		this.blogId = blogId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

    public Date getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(Date orderBy) {
        this.orderBy = orderBy;
    }

    public String getBlogUrl()
	{
		return blogUrl;
	}

	public void setBlogUrl(String blogUrl)
	{
		this.blogUrl = blogUrl;
	}

	/**
	 * Builds a new array from the stored key string on every call.
	 */
	public Capability[] getCapabilities()
	{
		 return Capability.allFromKeys(capabilities);
	}


	public void setCapabilities(Capability[] caps) {
		capabilities = Capability.toKeys(caps);
	}

    public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

    public Integer getCommentFetchCount() {
        return commentFetchCount;
    }

    public void setCommentFetchCount(Integer commentFetchCount) {
        this.commentFetchCount = commentFetchCount;
    }

    public Date getLastCommentFetchReset() {
        return lastCommentFetchReset;
    }

    public void setLastCommentFetchReset(Date lastCommentFetchReset) {
        this.lastCommentFetchReset = lastCommentFetchReset;
    }

    public Date getLastPostFetchReset() {
        return lastPostFetchReset;
    }

    public void setLastPostFetchReset(Date lastPostFetchReset) {
        this.lastPostFetchReset = lastPostFetchReset;
    }

    public Integer getPostFetchCount() {
        return postFetchCount;
    }

    public void setPostFetchCount(Integer postFetchCount) {
        this.postFetchCount = postFetchCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
	public String toString()
	{
		// Returns only the name, so the result is null if no name is set.
		return getName();
	}

	public String toDebugString()
	{
		return "Blog{" +
				"userId=" + userId +
				", blogId=" + blogId +
				", name='" + name + '\'' +
				", blogUrl='" + blogUrl + '\'' +
                ", capabilities='" + capabilities + '\'' +
                ", orderBy=" + orderBy +
				", commentFetchCount=" + commentFetchCount +
				", postFetchCount=" + postFetchCount +
				", lastCommentFetchReset=" + lastCommentFetchReset +
				", lastPostFetchReset=" + lastPostFetchReset +
                ", url='" + url + '\'' +
                ", lastPostSync=" + lastPostSync +
				", lastCommentSync=" + lastCommentSync +
				", initialized=" + initialized +
				'}';
	}

    /**
     * Loads this blog's default categories and sorts the returned list in place by desc in natural
     * String order, which is case-sensitive, so "B" comes before "a".
     */
    public List<DefaultCategory> getDefaultCategories(SquareSpaceContext c) {

        List<DefaultCategory> comments = c.getDatabaseHelper().getDefaultCategoriesForBlog(getBlogId());

        Collections.sort(comments, new Comparator<DefaultCategory>() {
            @Override
            public int compare(DefaultCategory o1, DefaultCategory o2) {
                return o1.getDesc().compareTo(o2.getDesc());
            }
        });

        return comments;
    }

    /**
     * Creates a category whose id is the negated current time in seconds, so 1,700,000,000,000 ms
     * gives -1,700,000,000, and whose desc and title are both cat. It is stored under the blogId
     * argument, not this blog's own id.
     */
    public void addDefaultCategory(SquareSpaceContext c, String cat, Integer blogId) {
        DefaultCategory ctg = new DefaultCategory();

        long millis = System.currentTimeMillis()/1000;
        ctg.setDefaultCategoryId((int)-millis);
        ctg.setBlogId(blogId);
        ctg.setDesc(cat);
        ctg.setTitle(cat);

        c.getDatabaseHelper().addDefaultCategory(ctg);
    }

    /**
     * Returns the helper's comment list for this blog without sorting it.
     */
    public List<Comment> getCommentsUnsorted(SquareSpaceContext c) {
        List<Comment> comments = c.getDatabaseHelper().getCommentsForBlog(getBlogId());

        return comments;
    }

    /**
     * True only if Capability.Quickpost appears among the stored capabilities.
     */
    public boolean isQuickPost() {
        boolean found = false;
        Capability[] caps = getCapabilities();
        for (Capability ctg : caps) {
            if (ctg == Capability.Quickpost) {
                found = true;
                break;
            }
        }

        return found;
    }
}
