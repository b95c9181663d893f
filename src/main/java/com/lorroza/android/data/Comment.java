/*
 * Persistent comment record stored by ORMLite and keyed by commentId, which also serves as a
 * BaseContent item. The BaseContent methods build display text from its fields: the post title
 * plus a like count on top, the author as the main text, and the content trimmed to 80 and 30
 * characters for the two summaries. A comment counts as a draft for display whenever its status is
 * not approved.
 */
package com.lorroza.android.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.v6.Constants;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * A comment
 */
@DatabaseTable
public class Comment extends BaseContent implements Serializable {

  /**
   * Fixed version id, so serialized comments stay readable while the class's fields are unchanged.
   */
  private static final long serialVersionUID = -2060525821538503325L;

  @DatabaseField(id = true)
  String commentId;
  @DatabaseField
  String blogId;

  @DatabaseField
  String status;

  @DatabaseField
  String content;

  @DatabaseField
  String authorEmail;

  @DatabaseField(dataType=DataType.DATE_LONG)
  Date dateCreated;

  @DatabaseField
  boolean editingMode;
  @DatabaseField
  String postTitle;

  @DatabaseField
  String postUrl;

  @DatabaseField
  String postId;

  @DatabaseField
  String author;

  @DatabaseField
  boolean withUnmoderated;

  @DatabaseField
  int postType;

  @DatabaseField
  boolean read;
  @DatabaseField
  Integer commentIndex;

  /**
   * Nullable column; getLikeCount reads null as 0.
   */
  @DatabaseField
  Integer likeCount;

  public boolean withUnmoderated() {
    return withUnmoderated;
  }

  public void setWithUnmoderated(boolean withUnmoderated) {
    this.withUnmoderated = withUnmoderated;
  }

  public String getAuthor() {
    return author;
  }

  public void setPostType(int postType) {
    this.postType = postType;
  }

  public int getPostType() {
    return postType;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getPostUrl() {
    return postUrl;
  }

  public void setPostUrl(String postUrl) {
    this.postUrl = postUrl;
  }

  public String getAuthorEmail() {
    return authorEmail;
  }

  public void setAuthorEmail(String authorEmail) {
    this.authorEmail = authorEmail;
  }

  public String getBlogId() {
    return blogId;
  }

  public void setBlogId(final String blogId) {
    this.blogId = blogId;
  }

  public String getCommentId() {
    return commentId;
  }

  public void setCommentId(final String commentId) {
    this.commentId = commentId;
  }

  public Integer getCommentIndex() {
    return this.commentIndex;
  }

  public void setCommentIndex(Integer index) {
    this.commentIndex = index;
  }

  public String getContent() {
    return content;
  }

  /**
   * Content shorter than size is returned whole. Otherwise it is cut to size - 3 characters plus
   * "...", so size 30 and a 40-character text give 27 characters and the ellipsis, 30 in all. Text
   * exactly size long is also cut, and size must be at least 3 once trimming happens.
   */
  public String getContentTrimmed(int size) {
    return this.content == null ? null :
        this.content.length() < size ?
          this.content : this.content.substring(0, size-3) + "...";
  }

  public void setContent(String content) {
    this.content = content;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Date pubDate) {
    this.dateCreated = pubDate;
  }

  public boolean isEditingMode() {
    return editingMode;
  }

  public void setEditingMode(boolean editingMode) {
    this.editingMode = editingMode;
  }

  public String getPostId() {
    return postId;
  }

  public void setPostId(String postId) {
    this.postId = postId;
  }

  public String getPostTitle() {
    return postTitle;
  }

  public void setPostTitle(String postTitle) {
    this.postTitle = postTitle;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public boolean isApproved() {
    // The server's status may be the word "approved" or the approved status code; both count.
    return StringUtils.equals(getStatus(), "approved") || StringUtils.equals(String.valueOf(Constants.COMMENT_STATUS_APPROVED), getStatus());
  }

  public int getLikeCount() {
    return this.likeCount == null ? 0 : this.likeCount;
  }

  public void setLikes(int likes) {
    this.likeCount = likes;
  }

  @Override
  public String getContentTop() {
    String ret = getPostTitle();
    // Likes are appended only when non-zero, plural above one: 1 gives "Title; 1 Like" and 3 gives
    // "Title; 3 Likes".
    if (getLikeCount() != 0) {
      ret += "; " + getLikeCount() + " Like" + (getLikeCount() > 1 ? "s" : "");
    }
    return ret;
  }

  @Override
  public String getContentMain() {
    return getAuthor();
  }

  @Override
  public String getContentSummary1() {
    return getContentTrimmed(80);
  }

  @Override
  public String getContentSummary2() {
    return getContentTrimmed(30);
  }

  @Override
  public boolean isNew() {
    // Comments never report themselves as new.
    return false;
  }

  @Override
  public boolean isDisplayDraft() {
    return !isApproved();
  }

  /**
   * Lists most columns but leaves out postUrl, withUnmoderated, postType and likeCount.
   */
  public String debugString() {
    return "Comment{" +
            "author='" + author + '\'' +
            ", commentIndex=" + commentIndex +
            ", postTitle='" + postTitle + '\'' +
            ", commentId=" + commentId +
            ", dateCreated=" + dateCreated +
            ", editingMode=" + editingMode +
            ", read=" + read +
            ", postId=" + postId +
            ", authorEmail='" + authorEmail + '\'' +
            ", status='" + status + '\'' +
            ", content='" + content + '\'' +
            ", blogId=" + blogId +
            '}';
  }
}
