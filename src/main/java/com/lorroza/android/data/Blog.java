/*
 * Persistent record of one blog, stored by ORMLite with one column per annotated field and blogId
 * as the primary key. Most members are plain accessors, but a few hold encoded text. Tags and
 * categories hold JSON arrays that the getters parse into names, and capabilities hold
 * comma-separated keys converted through Capability. The remaining methods use the
 * SquareSpaceContext's database helper to read sorted default categories, add one, and list this
 * blog's comments.
 */
package com.lorroza.android.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.SquareSpaceContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Blog {
  @DatabaseField(id = true)
  String blogId;
  @DatabaseField
  String name;
  @DatabaseField
  String userId;
  /**
   * DATE_LONG stores each Date as its millisecond value in a long column rather than as text.
   */
  @DatabaseField(dataType=DataType.DATE_LONG)
  Date orderBy;
  @DatabaseField
  String blogUrl;
  @DatabaseField
  String capabilities;
  @DatabaseField
  Integer commentFetchCount;
  @DatabaseField
  Integer postFetchCount;
  @DatabaseField(dataType = DataType.DATE_LONG)
  Date lastCommentFetchReset;
  @DatabaseField(dataType = DataType.DATE_LONG)
  Date lastPostFetchReset;
  @DatabaseField
  String url;
  @DatabaseField(dataType=DataType.DATE_LONG)
  Date lastPostSync;
  @DatabaseField(dataType=DataType.DATE_LONG)
  Date lastCommentSync;
  @DatabaseField
  boolean initialized;
  @DatabaseField
  String tags;
  /**
   * tags and categories keep the raw JSON array text exactly as given to the setters; nothing is
   * parsed until the getters run.
   */
  @DatabaseField
  String categories;

  /**
   * Parses the stored JSON array and returns each element's "name":
   * [{"name":"News"},{"name":"Tips"}] gives {"News", "Tips"}. Null text, invalid JSON, a
   * non-object element or a missing name each give an empty array rather than a partial one.
   */
  public String[] getCategories() {
    String[] ret;
    if (this.categories == null) {
      ret = new String[] {};
    } else {
      try {
        JSONArray array = new JSONArray(this.categories);
        int length = array.length();
        ret = new String[length];
        for (int index = 0; index < length; index++) {
          JSONObject object = array.getJSONObject(index);
          ret[index] = object.getString("name");
        }
      } catch (JSONException e) {
        e.printStackTrace();
        ret = new String[] {};
      }
    }
    return ret;
  }

  /**
   * Same parsing as getCategories, applied to the tags text.
   */
  public String[] getTags() {
    String[] ret;
    if (this.tags == null) {
      ret = new String[] {};
    } else {
      try {
        JSONArray array = new JSONArray(this.tags);
        int length = array.length();
        ret = new String[length];
        for (int index = 0; index < length; index++) {
          JSONObject object = array.getJSONObject(index);
          ret[index] = object.getString("name");
        }
      } catch (JSONException e) {
        e.printStackTrace();
        ret = new String[] {};
      }
    }
    return ret;
  }

  public void setCategories(String cats) {
    this.categories = cats;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public Date getLastPostSync() {
    return lastPostSync;
  }

  public void setLastPostSync(Date lastSync) {
    this.lastPostSync = lastSync;
  }

  public Date getLastCommentSync() {
    return lastCommentSync;
  }

  public void setLastCommentSync(Date lastSync) {
    this.lastCommentSync = lastSync;
  }

  public boolean isInitialized() {
    return this.initialized;
  }

  public void setInitialized(boolean b) {
    this.initialized = b;
  }

  public String getBlogId() {
    return blogId;
  }

  public void setBlogId(final String id) {
    this.blogId = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(Date orderBy) {
    this.orderBy = orderBy;
  }

  public String getBlogUrl() {
    return blogUrl;
  }

  public void setBlogUrl(final String blogUrl) {
    this.blogUrl = blogUrl;
  }

  /**
   * Decodes the stored comma-separated keys; a null column gives an empty array, and an
   * unrecognised key gives a null entry.
   */
  public Capability[] getCapabilities() {
    return Capability.allFromKeys(this.capabilities);
  }

  /**
   * A null array stores null. An empty array stores an empty string, which decodes back as one
   * null entry rather than none.
   */
  public void setCapabilities(Capability[] caps) {
    this.capabilities = Capability.toKeys(caps);
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public Integer getCommentFetchCount() {
    return commentFetchCount;
  }

  public void setCommentFetchCount(final Integer count) {
    this.commentFetchCount = count;
  }

  public Date getLastCommentFetchReset() {
    return lastCommentFetchReset;
  }

  public void setLastCommentFetchReset(final Date fetchResetTime) {
    this.lastCommentFetchReset = fetchResetTime;
  }

  public Date getLastPostFetchReset() {
    return lastPostFetchReset;
  }

  public void setLastPostFetchReset(Date fetchResetTime) {
    this.lastPostFetchReset = fetchResetTime;
  }

  public Integer getPostFetchCount() {
    return postFetchCount;
  }

  public void setPostFetchCount(final Integer count) {
    this.postFetchCount = count;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * toString yields only the name, or null when no name is set; toDebugString lists every column.
   */
  @Override
  public String toString() {
    return getName();
  }

  public String toDebugString() {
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
            ", tags=" + tags +
            ", categories" + categories +
            '}';
  }

  /**
   * Sorts the helper's list in place by description using String.compareTo, which is
   * case-sensitive, so "Zeta" sorts before "alpha".
   */
  public List<DefaultCategory> getDefaultCategories(SquareSpaceContext ctx) {
    List<DefaultCategory> data = ctx.getDatabaseHelper().getDefaultCategoriesForBlog(getBlogId());
    Collections.sort(data, new Comparator<DefaultCategory>() {
      @Override
      public int compare(DefaultCategory a0, DefaultCategory a1) {
        return a0.getDesc().compareTo(a1.getDesc());
      }
    });
    return data;
  }

  /**
   * The new category's id is the current time in whole seconds, negated and cast to int: 1,000
   * seconds would give -1000. Description and title both take the given text, and the blog id
   * comes from the parameter, not from this object.
   */
  public void addDefaultCategory(SquareSpaceContext ctx, String cat, String blogId) {
    DefaultCategory ctg = new DefaultCategory();
    // The negated timestamp in seconds serves as the id.
    long time = System.currentTimeMillis() / 1000;
    ctg.setDefaultCategoryId((int)-time);
    ctg.setBlogId(blogId);
    ctg.setDesc(cat);
    ctg.setTitle(cat);
    ctx.getDatabaseHelper().addDefaultCategory(ctg);
  }

  /**
   * Returns the helper's list for this blog's id without reordering it.
   */
  public List<Comment> getCommentsUnsorted(SquareSpaceContext ctx) {
    return ctx.getDatabaseHelper().getCommentsForBlog(getBlogId());
  }

  /**
   * True as soon as any decoded capability is Quickpost; null entries from unknown keys never
   * match.
   */
  public boolean isQuickPost() {
    boolean quickPost = false;
    for (Capability cap : getCapabilities()) {
      if (cap == Capability.Quickpost) {
        quickPost = true;
        break;
      }
    }
    return quickPost;
  }


}
