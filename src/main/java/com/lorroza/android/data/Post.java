/*
 * A persisted post with many ORMLite columns for its content forms, status, type and dates, keyed
 * by a string postId. The nested PostStatus converts between the enum and server workflow-state
 * integers. Images, categories and tags live in their own tables and are linked by postId through
 * the DatabaseHelper from SquareSpaceContext, so postId must be set before adding or reading them.
 * The BaseContent overrides supply the display text and draft and new flags from these fields.
 */
package com.lorroza.android.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.util.ThreadSafeSimpleDateFormatter;
import com.lorroza.android.v6.Constants;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Post extends BaseContent implements Serializable {

	private static final long serialVersionUID = 6327936053790132892L;

	/**
	 * ORMLite stores these constants by name, so renaming one leaves existing rows holding a name
	 * that no longer maps.
	 */
	public static enum PostStatus {
		publish, draft, localDraft, scheduled, need_review;

		public int getState() {
			return getState(this);
		};

		/**
		 * Any unmatched value maps to localDraft, including the -1 that getState gives for
		 * localDraft. So getStatus(getState(s)) returns s for every constant, provided none of the
		 * four workflow constants is -1.
		 */
		public static PostStatus getStatus(int status) {
			switch (status) {
			case Constants.WORKFLOW_STATE_PUBLISHED:
				return publish;
			case Constants.WORKFLOW_STATE_SCHEDULED:
				return scheduled;
			case Constants.WORKFLOW_STATE_NEEDS_REVIEW:
				return need_review;
			case Constants.WORKFLOW_STATE_DRAFT:
				return draft;
			default:
				return localDraft;
			}
		};

		/**
		 * Server workflow states; localDraft has no state and yields -1.
		 */
		public static int getState(PostStatus status) {
			switch (status) {
			case publish:
				return Constants.WORKFLOW_STATE_PUBLISHED;
			case draft:
				return Constants.WORKFLOW_STATE_DRAFT;
			case scheduled:
				return Constants.WORKFLOW_STATE_SCHEDULED;
			case need_review:
				return Constants.WORKFLOW_STATE_NEEDS_REVIEW;

			default:
				return -1;
			}
		};
	};

	/**
	 * Stored by constant name like PostStatus, so the names are part of the persisted data.
	 */
	public static enum Type {
		text, image, link, quote, chat, audio
	};

	/**
	 * Static and shared by all posts; getDateCreatedString calls getInstance() on it for each
	 * format. The pattern yields year, full month name, day, then 12-hour time with an AM/PM
	 * marker.
	 */
	private static ThreadSafeSimpleDateFormatter dateCreatedFormatter =
		new ThreadSafeSimpleDateFormatter("yyyy, MMMM d - h:mm a");

	/**
	 * Also read and written through getCollectionId and setCollectionId; both pairs use this one
	 * column.
	 */
	@DatabaseField
	private String blogId;

	/**
	 * Nullable Integer; getLikeCount reads null as 0.
	 */
	@DatabaseField
	private Integer likeCount;

	@DatabaseField
	private EditingMode metaContentType;

	@DatabaseField
	private PostStatus status;

	@DatabaseField
	private String link;

	@DatabaseField
	private String file;

	@DatabaseField
	private String url;

	@DatabaseField
	private String dialogue;

	@DatabaseField
	private String source;

	@DatabaseField
	private String exerpt;

	@DatabaseField
	private String userId;

	@DatabaseField
	private String metaContent;

	@DatabaseField
	private String title;

	@DatabaseField
	private String quote;

	@DatabaseField
	private Integer index;

	@DatabaseField
	private String description;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dateCreated;

	/**
	 * Kept apart from status == localDraft; isDisplayDraft checks both.
	 */
	@DatabaseField
	private boolean localDraft;

	/**
	 * String primary key set by the caller; isNew reports true for ids containing '-'.
	 */
	@DatabaseField(id = true)
	private String postId;

	@DatabaseField
	private String permaLink;

	@DatabaseField
	private String titleNoHtml;

	@DatabaseField
	private String originalUrl;

	@DatabaseField
	private String descNoLineBreaks;

	@DatabaseField
	String originalBody;

	@DatabaseField
	private Type type;

	@DatabaseField
	private String descNoHtml;

	public Post() {
	}

	public void setCollectionId(final String collectionId) {
		this.blogId = collectionId;
	}

	public String getCollectionId() {
		return blogId;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOriginalBody() {
		return originalBody;
	}

	public void setOriginalBody(String original) {
		this.originalBody = original;
	}

	public String getDescNoHtml() {
		return descNoHtml;
	}

	public void setDescNoHtml(String original) {
		this.descNoHtml = original;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getDescNoLineBreaks() {
		return descNoLineBreaks;
	}

	public void setDescNoLineBreaks(String descNoLineBreaks) {
		this.descNoLineBreaks = descNoLineBreaks;
	}

	public String getTitleNoHtml() {
		return titleNoHtml;
	}

	public void setTitleNoHtml(String titleNoHtml) {
		this.titleNoHtml = titleNoHtml;
	}

	public boolean isLocalDraft() {
		return localDraft;
	}

	public void setLocalDraft(boolean localDraft) {
		this.localDraft = localDraft;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setLikes(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * Null when dateCreated is unset, otherwise formatted with the shared pattern.
	 */
	public String getDateCreatedString() {
		return getDateCreated() == null ? null : dateCreatedFormatter.getInstance().format(getDateCreated());
	}

	public int getLikeCount() {
		return likeCount == null ? 0 : likeCount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getDialogue() {
		return dialogue;
	}

	public void setDialogue(String dialogue) {
		this.dialogue = dialogue;
	}

	public String getExerpt() {
		return exerpt;
	}

	public void setExerpt(String exerpt) {
		this.exerpt = exerpt;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMetaContent() {
		return metaContent;
	}

	public void setMetaContent(String metaContent) {
		this.metaContent = metaContent;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public EditingMode getMetaContentType() {
		return metaContentType;
	}

	public void setMetaContentType(EditingMode metaContentType) {
		this.metaContentType = metaContentType;
	}

	public String getPermaLink() {
		return permaLink;
	}

	public void setPermaLink(String permaLink) {
		this.permaLink = permaLink;
	}

	public PostStatus getStatus() {
		return status;
	}

	public void setStatus(PostStatus status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	/**
	 * Stamps this post's id on the image before inserting it, which is how getImageDataForPost
	 * finds it later. Throws SQLException if the insert fails.
	 */
	public void addImageDataObject(ImageData imageData, SquareSpaceContext squareSpaceContext) throws SQLException {
		imageData.setPostId(this.getPostId());

		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		Dao<ImageData, String> dao = helper.getImageDataDao();
		dao.create(imageData);
	}

	/**
	 * Links the category the same way, but inserts through DatabaseHelper.addCategory, which
	 * declares no SQLException.
	 */
	public void addCategoriesObject(Category category, SquareSpaceContext squareSpaceContext) {
		category.setPostId(this.getPostId());
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		helper.addCategory(category);
	}

	public void addTagsObject(Tag tag, SquareSpaceContext squareSpaceContext) {
		tag.setPostId(this.getPostId());
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		helper.addTag(tag);
	}

	/**
	 * Loads this post's images, sorts them oldest first by createdOn, then keeps those whose
	 * remote flag equals the argument. E.g. A(local), B(remote), C(local) with remote=false gives
	 * [A, C]. Every row needs createdOn set, or the comparator throws a NullPointerException.
	 */
	public List<ImageData> getImageData(SquareSpaceContext squareSpaceContext, boolean remote) {
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		List<ImageData> data = helper.getImageDataForPost(this.getPostId());
		Collections.sort(data, new Comparator<ImageData>() {
			@Override
			public int compare(ImageData first, ImageData second) {
				return first.getCreatedOn().compareTo(second.getCreatedOn());
			}
		});
		List<ImageData> list = new ArrayList<ImageData>(data.size());
		for (ImageData imageData : data) {
			if (imageData.isRemote() == remote)
				list.add(imageData);
		}
		return list;
	}

	/**
	 * Static form of the method above for callers that hold only a post id; same ordering and
	 * filtering.
	 */
	public static List<ImageData> getImageData(String postId, SquareSpaceContext squareSpaceContext, boolean remote) {
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		List<ImageData> data = helper.getImageDataForPost(postId);
		Collections.sort(data, new Comparator<ImageData>() {
			@Override
			public int compare(ImageData first, ImageData second) {
				return first.getCreatedOn().compareTo(second.getCreatedOn());
			}
		});
		List<ImageData> list = new ArrayList<ImageData>(data.size());
		for (ImageData imageData : data) {
			if (imageData.isRemote() == remote)
				list.add(imageData);
		}
		return list;
	}

	public List<Category> getCategories(SquareSpaceContext squareSpaceContext) {
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		List<Category> data = helper.getCategoriesForPost(this.getPostId());
		return data;
	}

	public List<Tag> getTags(SquareSpaceContext squareSpaceContext) {
		DatabaseHelper helper = squareSpaceContext.getDatabaseHelper();
		List<Tag> data = helper.getTagsForPost(this.getPostId());
		return data;
	}

	/**
	 * category true returns each category's desc, false each tag's desc, in the order the helper
	 * returns them. An empty relation gives an empty list.
	 */
	public List<String> getVals(boolean category, SquareSpaceContext squareSpaceContext) {
		if (category) {
			List<Category> vals = getCategories(squareSpaceContext);
			List<String> l = new ArrayList<String>(vals.size());
			for (Category c : vals) {
				l.add(c.getDesc());
			}
			return l;
		} else {
			List<Tag> vals = getTags(squareSpaceContext);
			List<String> l = new ArrayList<String>(vals.size());
			for (Tag c : vals) {
				l.add(c.getDesc());
			}
			return l;
		}
	}

	@Override
	public String getContentTop() {
		// Drafts show an empty string. Otherwise it shows the creation date, plus a like count
		// only when non-zero: 1 gives ", 1 Like" and 3 gives ", 3 Likes". A non-draft needs
		// dateCreated set, since it is formatted directly.
		String liked = "";
		if (isDisplayDraft()) {
			liked = "";
		} else {
			// A new formatter per call, so nothing is shared between threads; unlike
			// dateCreatedFormatter, this pattern leads with the weekday.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMMM d - hh:mm aaa");
			String format = formatter.format(this.getDateCreated());
			liked = format;
			if (getLikeCount() != 0) {
				liked += ", " + getLikeCount() + " Like" + (getLikeCount() > 1 ? "s" : "");
			}
		}
		return liked;
	}

	@Override
	public String getContentMain() {
		String title = getTitle();
		// A null or empty title is shown as "-".
		title = title == null || title.equals("") ? "-" : title;
		return title;
	}

	@Override
	public String getContentSummary1() {
		return getDescNoLineBreaks();
	}

	@Override
	public String getContentSummary2() {
		return null;
	}

	@Override
	public boolean isNew() {
		// True only for ids containing a hyphen, e.g. "a1-b2" is new and "12345" is not; a null id
		// is not new.
		return postId != null && postId.contains("-");
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public boolean isDisplayDraft() {
		// A post counts as a draft when its status is draft or localDraft, or when the separate
		// localDraft flag is set; scheduled and need_review do not count.
		return status == PostStatus.draft || status == PostStatus.localDraft || isLocalDraft();
	}

	/**
	 * Prints every persisted column except likeCount and originalBody.
	 */
	public String debugString() {
		return "Post{" +
				"blogId=" + blogId +
				", postId=" + postId +
				", metaContentType=" + metaContentType +
				", permaLink='" + permaLink + '\'' +
				", status=" + status +
				", link='" + link + '\'' +
				", file='" + file + '\'' +
				", url='" + url + '\'' +
				", dialogue='" + dialogue + '\'' +
				", source='" + source + '\'' +
				", exerpt='" + exerpt + '\'' +
				", userId=" + userId +
				", metaContent='" + metaContent + '\'' +
				", title='" + title + '\'' +
				", quote='" + quote + '\'' +
				", index=" + index +
				", description='" + description + '\'' +
				", dateCreated=" + dateCreated +
				", localDraft=" + localDraft +
				", titleNoHtml='" + titleNoHtml + '\'' +
				", descNoLineBreaks='" + descNoLineBreaks + '\'' +
				", originalUrl='" + originalUrl + '\'' +
				", type=" + type +
				", descNoHtml='" + descNoHtml + '\'' +
				'}';
	}
}
