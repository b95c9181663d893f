/*
 * Maps one blog post to a database row and supplies the text shown for it through the BaseContent
 * overrides for the top line, main line and summary. The post's id is also the key that its
 * images, categories and tags are filed under: the add methods stamp that id on the child and
 * store it through the database helper, and the getters query by it. getImageData sorts a post's
 * images by creation time and keeps only the local or only the remote ones. Draft state, taken
 * from either the status or the localDraft flag, blanks the date line.
 */
package com.lorroza.android.protoapp_old;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.data.EditingMode;
import com.lorroza.android.data.Post.PostStatus;
import com.lorroza.android.data.Post.Type;
import com.lorroza.android.util.ThreadSafeSimpleDateFormatter;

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

	private static final long serialVersionUID = -7918100176632904739L;

	@DatabaseField
	private Integer blogId;
	
	@DatabaseField
	private String descNoHtml;
	
	/**
	 * A plain id rather than a generated one, so it must be set before the row is saved or used to
	 * link images, categories and tags.
	 */
	@DatabaseField (id = true)
	private Integer postId;
	
	@DatabaseField
	private EditingMode metaContentType;

    @DatabaseField
	private String permaLink;
	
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
	private Integer userId;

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
	
	@DatabaseField (dataType = DataType.DATE_LONG)
	private Date dateCreated;
	
	public boolean isLocalDraft() {
		return localDraft;
	}

	public void setLocalDraft(boolean localDraft) {
		this.localDraft = localDraft;
	}

	/**
	 * Checked alongside status by isDisplayDraft, so a post counts as a draft when either says so.
	 */
	@DatabaseField
	private boolean localDraft;
    
    @DatabaseField
    private String titleNoHtml;
    
    @DatabaseField
    private String descNoLineBreaks;
    
    @DatabaseField
    private String originalUrl;
    
    /**
     * One shared formatter for every Post; getDateCreatedString asks it for an instance on each
     * call rather than formatting through it directly.
     */
    private static ThreadSafeSimpleDateFormatter dateCreatedFormatter = new ThreadSafeSimpleDateFormatter("yyyy, MMMM d - h:mm a");
    
    public Post() {
        super();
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
	
	@DatabaseField
	private Type type;

    public String getDescNoHtml() {
		return descNoHtml;
	}

	public void setDescNoHtml(String descNoHtml) {
		this.descNoHtml = descNoHtml;
	}

    /**
     * @return the file
     */
    public String getFile() {
        return file;
    }

    /**
     * @param file the file to set
     */
    public void setFile(String file) {
        this.file = file;
    }

    /**
     * @return the descNoLineBreaks
     */
    public String getDescNoLineBreaks() {
        return descNoLineBreaks;
    }

    /**
     * @param descNoLineBreaks the descNoLineBreaks to set
     */
    public void setDescNoLineBreaks(String descNoLineBreaks) {
        this.descNoLineBreaks = descNoLineBreaks;
    }

    /**
     * @return the titleNoHtml
     */
    public String getTitleNoHtml() {
        return titleNoHtml;
    }

    /**
     * @param titleNoHtml the titleNoHtml to set
     */
    public void setTitleNoHtml(String titleNoHtml) {
        this.titleNoHtml = titleNoHtml;
    }

    /**
     * Drafts show an empty string, so their dateCreated may be null; for any other post a null
     * dateCreated makes the format call throw. A new SimpleDateFormat is built per call, with a
     * longer day-name pattern than getDateCreatedString uses.
     */
    @Override
	public String getContentTop() {
        return isDisplayDraft() ? "" : new SimpleDateFormat("EEEE, MMMMM d - hh:mm aaa").format(getDateCreated());
	}

	@Override
	public String getContentMain() {
		return getTitle();
	}

	@Override
	public String getContentSummary() {
		return getDescNoLineBreaks();
	}

	/**
	 * @return the dateCreated
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	public String getDateCreatedString() {
        // Returns null rather than throwing when no creation date is set.
        return getDateCreated() == null ? null : dateCreatedFormatter.getInstance().format(getDateCreated());
	}
	
	/**
	 * @param dateCreated the dateCreated to set
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the quote
	 */
	public String getQuote() {
		return quote;
	}

	/**
	 * @param quote the quote to set
	 */
	public void setQuote(String quote) {
		this.quote = quote;
	}

	/**
	 * @return the dialogue
	 */
	public String getDialogue() {
		return dialogue;
	}

	/**
	 * @param dialogue the dialogue to set
	 */
	public void setDialogue(String dialogue) {
		this.dialogue = dialogue;
	}

	/**
	 * @return the exerpt
	 */
	public String getExerpt() {
		return exerpt;
	}

	/**
	 * @param exerpt the exerpt to set
	 */
	public void setExerpt(String exerpt) {
		this.exerpt = exerpt;
	}

	/**
	 * @return the index
	 */
	public Integer getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(Integer index) {
		this.index = index;
	}

    /**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}


    /**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	public String getMetaContent() {
		return metaContent;
	}

	public void setMetaContent(String metaContent) {
		this.metaContent = metaContent;
	}

	public Integer getPostId() {
		return postId;
	}

	public void setPostId(Integer postId) {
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

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * A negative postId counts as new; the field is unboxed, so a null postId throws here.
	 */
	@Override
	public boolean isNew() {
		return postId < 0;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Only the title, which may be null; debugString gives the full field dump.
	 */
	@Override
	public String toString() {
		return title;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getBlogId() {
		return blogId;
	}

	public void setBlogId(Integer blogId) {
		this.blogId = blogId;
	}
	
	/**
	 * The image is stamped with this post's id before insertion, so postId should be set first or
	 * the row is stored unlinked. ORMLite's create fills the image's generated imageDataId on
	 * success and throws SQLException on a failed insert.
	 */
	public void addImageDataObject(ImageData imageData, SquareSpaceContext globeState) throws SQLException {
		imageData.setPostId(this.getPostId());
		Dao<ImageData, String> imageDataDao = globeState.getDatabaseHelper().getImageDataDao();
		imageDataDao.create(imageData);
	}
	
	/**
	 * Same linking step as for images, but the insert goes through the helper's addCategory, so
	 * any failure handling lies there.
	 */
	public void addCategoriesObject(Category category, SquareSpaceContext globeState) {
		category.setPostId(this.getPostId());
		globeState.getDatabaseHelper().addCategory(category);
	}
	
	public void addTagsObject(Tag tag, SquareSpaceContext globeState) {
		tag.setPostId(this.getPostId());
		globeState.getDatabaseHelper().addTag(tag);
	}
	
	/**
	 * All of the post's images are loaded, sorted oldest first by createdOn, then filtered on the
	 * remote flag. For example, with two local images and one remote, passing false returns the
	 * two local ones, older first.
	 */
	public List<ImageData> getImageData(SquareSpaceContext globeState, boolean remote) {
		List<ImageData> imageData = globeState.getDatabaseHelper().getImageDataForPost(this.getPostId());
		// Every image must have a createdOn, since compareTo is called on it without a null check.
		Collections.sort(imageData, new Comparator<ImageData>() {

			@Override
			public int compare(ImageData imgDta1, ImageData imgDta2) {
				return imgDta1.getCreatedOn().compareTo(imgDta2.getCreatedOn());
			}

		});
		// The loop keeps the sorted order, so the result stays oldest first.
		List<ImageData> output = new ArrayList<ImageData>(imageData.size());
		for (ImageData imgDta : imageData) {
			if (imgDta.isRemote() == remote) {
				output.add(imgDta);
			}
		}
		return output;
	}
	
	public List<Category> getCategories(SquareSpaceContext squareSpaceContext) {
		return squareSpaceContext.getDatabaseHelper().getCategoriesForPost(this.getPostId());
	}
	
	public List<Tag> getTags(SquareSpaceContext squareSpaceContext) {
		return squareSpaceContext.getDatabaseHelper().getTagsForPost(this.getPostId());
	}
	
	/**
	 * True returns category descriptions, false tag descriptions, each in the order the helper
	 * returned them; no duplicates are removed.
	 */
	public List<String> getVals(boolean category, SquareSpaceContext squareSpaceContext) {
		if (category) {
			List<Category> valData = this.getCategories(squareSpaceContext);
			List<String> str = new ArrayList<String>(valData.size());
			for (Category val : valData) {
				str.add(val.getDesc());
			}
			return str;
		} else {
			List<Tag> valData = this.getTags(squareSpaceContext);
			List<String> str = new ArrayList<String>(valData.size());
			for (Tag val : valData) {
				str.add(val.getDesc());
			}
			return str;
		}
	}

    /**
     * Any one of the two draft statuses or the localDraft flag is enough.
     */
    @Override
    public boolean isDisplayDraft() {
        return status == PostStatus.draft || status == PostStatus.localDraft || localDraft;
    }

    /**
     * Lists every field declared in this class, quoting the string ones, for logging.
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
