/*
 * Stores and reads the app's accounts, blogs, posts, comments, categories, tags, image records and
 * error reports in a local SQLite database, mostly through ORMLite DAOs and partly through raw
 * SQLiteDatabase calls keyed by table and column name. The schema is twelve tables that are
 * created together, and a version change drops all of them and rebuilds them. Most add methods are
 * upserts: they look the row up by id, then update it if found or create it if not. Most methods
 * report a failed query through SquareSpaceActivityHelper and rethrow it unchecked, while the
 * error-report methods at the end swallow SQLException. Links between accounts and blogs live in
 * WebAccountBlog rows, which getBlogsForUser resolves into Blog rows one at a time.
 */
package com.lorroza.android.protoapp_old;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.util.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({ "ThrowableInstanceNeverThrown" })
public class DatabaseHelper extends DaoCreator
{
	private static final String DATABASE_NAME = "square.db";
	// Passed to the superclass constructor with DATABASE_NAME; onUpgrade below ignores the old and
	// new values and rebuilds everything.
	private static final int DATABASE_VERSION = 20;

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Builds an exception only to print its stack trace, so the log shows the call path that
		// constructed this helper; nothing is thrown.
		new Exception("Database was opened here.").printStackTrace();
	}

	// Creates all twelve tables in order; onUpgrade drops the same twelve classes, so a new entity
	// has to be added to both lists. On SQLException the error is reported and rethrown as
	// RuntimeException, so creation stops at the failing table instead of going on with a partial
	// schema.
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			AppUtils.logI("onCreate");
			TableUtils.createTable(connectionSource, WebAccount.class);
			TableUtils.createTable(connectionSource, WebAccountBlog.class);
			TableUtils.createTable(connectionSource, Blog.class);
			TableUtils.createTable(connectionSource, Post.class);
			TableUtils.createTable(connectionSource, ImageData.class);
			TableUtils.createTable(connectionSource, ImageSize.class);
			TableUtils.createTable(connectionSource, Comment.class);
			TableUtils.createTable(connectionSource, ReadComment.class);
			TableUtils.createTable(connectionSource, DefaultCategory.class);
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, ErrorReport.class);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport("Can't Create Database", e, context);
			throw new RuntimeException(e);
		}
	}

	// Drops every table, passing true so a table that does not exist is ignored rather than
	// failing, then recreates them through onCreate; all stored rows are lost on any upgrade.
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			AppUtils.logI("onUpgrade");
			TableUtils.dropTable(connectionSource, WebAccount.class, true);
			TableUtils.dropTable(connectionSource, WebAccountBlog.class, true);
			TableUtils.dropTable(connectionSource, Blog.class, true);
			TableUtils.dropTable(connectionSource, Post.class, true);
			TableUtils.dropTable(connectionSource, ImageData.class, true);
			TableUtils.dropTable(connectionSource, ImageSize.class, true);
			TableUtils.dropTable(connectionSource, Comment.class, true);
			TableUtils.dropTable(connectionSource, ReadComment.class, true);
			TableUtils.dropTable(connectionSource, DefaultCategory.class, true);
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, ErrorReport.class, true);

			onCreate(sqLiteDatabase, connectionSource);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport("Can't drop database", e, context);
			throw new RuntimeException(e);
		}
	}

	// Upsert of an account keyed by its Integer id; the check and the write run under the same
	// DatabaseHelper.class lock that deleteUser takes, so these two methods cannot interleave with
	// each other.
	public void addUser(WebAccount userSite)
	{
		try
		{
			synchronized (DatabaseHelper.class)
			{
				Dao<WebAccount, Integer> dao = getWebAccountDao();
				WebAccount test = dao.queryForId(userSite.getWebAccountId());
				if (test != null)
				{
					dao.update(userSite);
				}
				else
				{
					dao.create(userSite);
				}
			}
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Each call wraps the helper's connection source in a new TransactionManager;
	// callInTransaction commits if the callable returns and rolls back if it throws.
	public TransactionManager createTransactionManager()
	{
		return new TransactionManager(getConnectionSource());
	}

	// Removes the account row and all its WebAccountBlog links as one transaction, under the class
	// lock shared with addUser.
	public void deleteUser(final WebAccount wa) throws SQLException
	{
		synchronized (DatabaseHelper.class)
		{
			// Put all these in a transaction, or everything gets messed up on errors.
			createTransactionManager().callInTransaction(new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					Dao<WebAccountBlog, String> wabDao = getWebAccountBlogDao();
					Dao<WebAccount, Integer> waDao = getWebAccountDao();
					try
					{
						// Just delete everything. exception means things get rolled back.
						waDao.delete(wa);
						clearAccountBlogs(wa.getWebAccountId(), wabDao);
						return null;
					}
					catch (SQLException e)
					{
						// Wrapping the SQLException still lets the exception escape call(), so the
						// transaction rolls back both deletes.
						SquareSpaceActivityHelper.addErrorReport(e, context);
						throw new RuntimeException(e);
					}
				}
			});
		}
	}

	// Selects the link rows whose webAccountId equals the id in string form (for example 7 becomes
	// "7"), then deletes that fetched list in one DAO call.
	private void clearAccountBlogs(Integer accountId, Dao<WebAccountBlog, String> wabDao) throws SQLException
	{
		QueryBuilder<WebAccountBlog, String> builder = wabDao.queryBuilder();
		builder.where().eq("webAccountId", accountId.toString());
		wabDao.delete(builder.query());
	}

	public void deletePost(final Post post)
	{
		try
		{
			Dao<Post, String> dao = getPostDao();
			dao.delete(post);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Deletes the comment rows by primary key inside one transaction, so a failure partway leaves
	// none of them deleted.
	public void deleteComments(final List<Integer> commentIds)
	{
		try
		{
			createTransactionManager().callInTransaction(new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					Dao<Comment, Integer> dao = getCommentDao();
					dao.deleteIds(commentIds);
					return null;
				}
			});
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Raw delete with a bound parameter; unlike the DAO methods, nothing is caught or reported
	// here, and a null postId throws NullPointerException from toString.
	public void deleteCategoriesForPost(Integer postId)
	{
		SQLiteDatabase wdb = getWritableDatabase();
		wdb.delete("Category", "postId=?", new String[] { postId.toString() });
	}

	public void deleteTagsForPost(Integer postId)
	{
		SQLiteDatabase wdb = getWritableDatabase();
		wdb.delete("Tag", "postId=?", new String[] { postId.toString() });
	}

	// The id is concatenated into the SQL; a null postId produces "postId = null", which matches
	// no rows.
	public void deleteImageDataForPost(Integer postId)
	{
		try
		{
			getWritableDatabase().execSQL("delete from ImageData where postId = " + postId);
		}
		catch (Exception e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Only rows with localDraft=0 are removed, so posts drafted on the device survive when a
	// blog's posts are cleared.
	public void deleteNonLocalPostsForBlog(Integer blogId)
	{
		SQLiteDatabase wdb = getWritableDatabase();
		wdb.delete("Post", "blogId=? and localDraft=0", new String[] { blogId.toString() });
	}

	// The Blog DAO is keyed by String, so the Integer id is converted with toString before lookup;
	// a null blogId throws before any query runs.
	public void addBlog(Blog blog)
	{
		try
		{
			Dao<Blog, String> dao = getBlogDao();
			Blog test = dao.queryForId(blog.getBlogId().toString());
			if (test != null)
			{
				dao.update(blog);
			}
			else
			{
				dao.create(blog);
			}
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// A category with a null id is logged and skipped without writing or throwing; otherwise it is
	// upserted, and a failure logs debugString before reporting.
	public void addDefaultCategory(DefaultCategory dc)
	{
		try
		{
			Dao<DefaultCategory, Integer> dao = getDefaultCategoryDao();
			if (dc.getDefaultCategoryId() == null)
			{
				AppUtils.logE("No id for default category {" + dc.debugString() + "}");
			}
			else
			{
				AppUtils.logI("Default category: " + dc.debugString());
				DefaultCategory test = dao.queryForId(dc.getDefaultCategoryId());
				if (test != null)
				{
					dao.update(dc);
				}
				else
				{
					dao.create(dc);
				}
			}
		}
		catch (SQLException e)
		{
			AppUtils.logE("Failed default category: " + dc.debugString());
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Upsert keyed by the post id in string form; the rethrown message carries that id to identify
	// the failing post.
	public void addPost(Post p)
	{
		try
		{
			Dao<Post, String> dao = getPostDao();
			Post test = dao.queryForId(p.getPostId().toString());
			if (test != null)
			{
				dao.update(p);
			}
			else
			{
				dao.create(p);
			}
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException("Error inserting " + p.getPostId(), e);
		}
	}

	// Always creates; there is no existence check, unlike the add methods around it.
	public void addReadComment(ReadComment p)
	{
		try
		{
			getReadCommentDao().create(p);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Upsert keyed by the comment's Integer id.
	public void addComment(Comment comment)
	{
		try
		{
			AppUtils.logI("Comment saved to db: " + comment.getCommentId());
			Dao<Comment, Integer> dao = getCommentDao();
			Comment test = dao.queryForId(comment.getCommentId());
			if (test != null)
			{
				dao.update(comment);
			}
			else
			{
				dao.create(comment);
			}
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException("Error inserting comment " + comment.getCommentId(), e);
		}
	}

	public Post getPost(Integer postId)
	{
		try
		{
			return getPostDao().queryForId(postId.toString());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public Comment getComment(Integer commentId)
	{
		try
		{
			return getCommentDao().queryForId(commentId);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Lets each lookup supply only its where-clause while queryReadComment handles building,
	// running and error handling.
	private abstract static class QueryFiller
	{
		abstract void fillQuery(Where w) throws SQLException;
	}

	// Returns the first matching row or null when none match; failures go to addRuntimeErrorReport
	// rather than addErrorReport.
	private ReadComment queryReadComment(QueryFiller qrc)
	{
		try
		{
			Dao<ReadComment, String> dao = getReadCommentDao();
			QueryBuilder<ReadComment, String> builder = dao.queryBuilder();
			qrc.fillQuery(builder.where());
			PreparedQuery<ReadComment> prep = builder.prepare();
			List<ReadComment> rcList = dao.query(prep);
			return rcList.size() > 0 ? rcList.get(0) : null;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addRuntimeErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Matches on both commentId and blogId.
	public ReadComment getReadComment(final Integer blogId, final Integer commentId)
	{
		return queryReadComment(new QueryFiller()
		{
			@Override
			void fillQuery(Where w) throws SQLException
			{
				w.eq("commentId", commentId).and().eq("blogId", blogId);
			}
		});
	}

	// Matches on commentId alone, so with several blogs the first row found for that id is
	// returned.
	public ReadComment getReadComment(final Integer commentId)
	{
		return queryReadComment(new QueryFiller()
		{
			@Override
			void fillQuery(Where w) throws SQLException
			{
				w.eq("commentId", commentId);
			}
		});
	}

	public List<Post> getPostsForBlog(Integer blogId)
	{
		// A null id fails fast with a message instead of querying.
		if (blogId == null)
		{
			throw new NullPointerException("No blog id specified.");
		}
		try
		{
			Dao<Post, String> dao = getPostDao();
			QueryBuilder<Post, String> builder = dao.queryBuilder();
			builder.where().eq("blogId", blogId);
			return dao.query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Orders by dateCreated descending with limit 1 to get the newest comment; returns null when
	// the blog has none.
	public Comment getNewestCommentForBlog(Integer blogId)
	{
		try
		{
			Dao<Comment, Integer> dao = getCommentDao();
			QueryBuilder<Comment, Integer> builder = dao.queryBuilder();
			builder.where().eq("blogId", blogId);
			builder.orderBy("dateCreated", false).limit(1L);
			List<Comment> comments = dao.query(builder.prepare());
			return comments.size() > 0 ? comments.get(0) : null;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Returns unapproved comments first, then approved ones, each group newest first. It sorts
	// once in SQL, then makes two passes over that list. Example: A approved at 10:00, B pending
	// at 9:00, C approved at 8:00 gives B, A, C.
	public List<Comment> getCommentsForBlog(Integer blogId)
	{
		if (blogId == null)
		{
			throw new NullPointerException("No blog id specified.");
		}
		try
		{
			Dao<Comment, Integer> dao = getCommentDao();
			QueryBuilder<Comment, Integer> builder = dao.queryBuilder();
			builder.where().eq("blogId", blogId);
			builder.orderBy("dateCreated", false);
			PreparedQuery<Comment> prepare = builder.prepare();
			List<Comment> dateSort = dao.query(prepare);
			List<Comment> byStatus = new ArrayList<Comment>();
			for (Comment c : dateSort)
			{
				if (!c.isApproved())
				{
					byStatus.add(c);
				}
			}
			for (Comment c : dateSort)
			{
				if (c.isApproved())
				{
					byStatus.add(c);
				}
			}
			return byStatus;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Raw delete with a bound parameter and no error handling.
	public void deleteCommentsForBlog(Integer blogId)
	{
		SQLiteDatabase wdb = getWritableDatabase();
		wdb.delete("Comment", "blogId=?", new String[] { blogId.toString() });
	}

	public List<DefaultCategory> getDefaultCategoriesForBlog(Integer blogId)
	{
		try
		{
			Dao<DefaultCategory, Integer> dao = getDefaultCategoryDao();
			QueryBuilder<DefaultCategory, Integer> builder = dao.queryBuilder();
			builder.where().eq("blogId", blogId);
			return dao.query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Concatenated SQL with no error handling; a null id matches no rows.
	public void deleteDefaultCategoriesForBlog(Integer blogId)
	{
		getWritableDatabase().execSQL("delete from DefaultCategory where blogId = " + blogId);
	}

	// Inserts a link only when no row already pairs these two ids, so repeated calls do not create
	// duplicates.
	public void addUserBlog(Integer userId, Integer blogId)
	{
		try
		{
			Dao<WebAccountBlog, String> wab = getWebAccountBlogDao();
			QueryBuilder<WebAccountBlog, String> builder = wab.queryBuilder();
			builder.where().eq("webAccountId", userId).and().eq("blogId", blogId);
			PreparedQuery<WebAccountBlog> prep = builder.prepare();
			List<WebAccountBlog> accountBlogList = wab.query(prep);
			if (accountBlogList.size() == 0)
			{
				WebAccountBlog w = new WebAccountBlog(userId, blogId);
				wab.create(w);
			}
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Resolves each link row to its Blog by id; links whose blog row is missing are skipped, so
	// the list can be shorter than the link count.
	public List<Blog> getBlogsForUser(Integer userId)
	{
		try
		{
			Dao<WebAccountBlog, String> wab = getWebAccountBlogDao();
			QueryBuilder<WebAccountBlog, String> builder = wab.queryBuilder();
			builder.where().eq("webAccountId", userId);
			PreparedQuery<WebAccountBlog> prep = builder.prepare();
			List<WebAccountBlog> accountBlogList = wab.query(prep);

			Dao<Blog, String> blogDao = getBlogDao();
			// Create the list at exact size.
			List<Blog> bs = new ArrayList<Blog>(accountBlogList.size());
			for (WebAccountBlog webAccountBlog : accountBlogList)
			{
				Blog blog = blogDao.queryForId(webAccountBlog.getBlogId().toString());
				if (blog != null)
				{
					bs.add(blog);
				}
			}
			return bs;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Removes only the account-to-blog links; the Blog rows themselves remain.
	public void deleteBlogsForUser(Integer userId)
	{
		try
		{
			getWritableDatabase().execSQL("delete from WebAccountBlog where webAccountId = " + userId);
		}
		catch (Exception e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Returns every image record attached to the post, or an empty list from the query when there
	// are none.
	public List<ImageData> getImageDataForPost(Integer postId)
	{
		try
		{
			Dao<ImageData, String> dao = getImageDataDao();
			QueryBuilder<ImageData, String> builder = dao.queryBuilder();
			builder.where().eq("postId", postId);
			List<ImageData> dataList = dao.query(builder.prepare());
			return dataList;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public List<Category> getCategoriesForPost(Integer postId)
	{
		try
		{
			Dao<Category, String> dao = getCategoryDao();
			QueryBuilder<Category, String> builder = dao.queryBuilder();
			builder.where().eq("postId", postId);
			return dao.query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public List<Tag> getTagsForPost(Integer postId)
	{
		try
		{
			Dao<Tag, Integer> dao = getTagDao();
			QueryBuilder<Tag, Integer> builder = dao.queryBuilder();
			builder.where().eq("postId", postId);
			return dao.query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Update only; if the account row does not exist, nothing is inserted.
	public void saveUserLocal(WebAccount u)
	{
		try
		{
			Dao<WebAccount, Integer> waDao = getWebAccountDao();
			waDao.update(u);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public List<WebAccount> getAllUsers()
	{
		try
		{
			return getWebAccountDao().queryForAll();
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public List<Blog> getAllBlogs()
	{
		try
		{
			return getBlogDao().queryForAll();
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// All image sizes stored for the account's id.
	public List<ImageSize> getImageSizesForAccount(WebAccount account)
	{
		try
		{
			Dao<ImageSize, Integer> dao = getImageSizeDao();
			QueryBuilder<ImageSize, Integer> builder = dao.queryBuilder();
			builder.where().eq("webAccountId", account.getWebAccountId());
			return dao.query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Sizes for the account that match the given imageSize value; getImageSize expects at most
	// one.
	public List<ImageSize> getImageSizes(WebAccount account, int newSize)
	{
		try
		{
			QueryBuilder<ImageSize, Integer> builder = getImageSizeDao().queryBuilder();
			builder.where().eq("webAccountId", account.getWebAccountId()).and().eq("imageSize", newSize);
			return getImageSizeDao().query(builder.prepare());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public ImageSize getImageSizeForId(int imageSizeId)
	{
		try
		{
			return getImageSizeDao().queryForId(imageSizeId);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// One match returns it; zero returns null; more than one logs an error and also returns null.
	public ImageSize getImageSize(WebAccount account, int newSize)
	{
		ImageSize size = null;
		List<ImageSize> list = getImageSizes(account, newSize);
		if (list.size() == 1)
		{
			size = list.get(0);
		}
		else if (list.size() != 0)
		{
			AppUtils.logE("Too many sizes");
		}
		return size;
	}

	public void updateImageSize(ImageSize is)
	{
		try
		{
			getImageSizeDao().update(is);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public void deleteImageSize(ImageSize is)
	{
		try
		{
			getImageSizeDao().delete(is);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public void addImageSize(ImageSize is)
	{
		try
		{
			getImageSizeDao().create(is);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Counts accounts with a non-null webAccountId; the compiled statement is closed in finally
	// even when the query throws.
	public int countAccounts()
	{
		SQLiteStatement stmt = getReadableDatabase().compileStatement("select count(webAccountId) from WebAccount");
		try
		{
			int retVal = (int)stmt.simpleQueryForLong();
			return retVal;
		}
		finally
		{
			stmt.close();
		}
	}

	public boolean hasAccounts()
	{
		return countAccounts() > 0;
	}

	public WebAccount getUser(Integer userId)
	{
		try
		{
			WebAccount u = getWebAccountDao().queryForId(userId);
			return u;
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	public Blog getBlog(Integer blogId)
	{
		try
		{
			return getBlogDao().queryForId(blogId.toString());
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// A null id goes straight to create; otherwise it is an upsert on the id in string form, since
	// the Category DAO is keyed by String.
	public void addCategory(Category category)
	{
		try
		{
			if (category.getCategoryId() != null)
			{
				Category test = getCategoryDao().queryForId(category.getCategoryId().toString());
				if (test != null)
				{
					getCategoryDao().update(category);
					return;
				}
			}
			getCategoryDao().create(category);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Same flow as addCategory, but the Tag DAO is keyed by Integer, so the id is used
	// unconverted.
	public void addTag(Tag tag)
	{
		try
		{
			if (tag.getTagId() != null)
			{
				Tag test = getTagDao().queryForId(tag.getTagId());
				if (test != null)
				{
					getTagDao().update(tag);
					return;
				}
			}
			getTagDao().create(tag);
		}
		catch (SQLException e)
		{
			SquareSpaceActivityHelper.addErrorReport(e, context);
			throw new RuntimeException(e);
		}
	}

	// Returns null, not an empty list, when the query fails.
	public List<ErrorReport> getAllErrorReports()
	{
		List<ErrorReport> list = null;
		try
		{
			Dao<ErrorReport, String> errorDao = getErrorReportDao();
			list = errorDao.queryForAll();
		}
		catch (SQLException ignored)
		{
		}
		return list;
	}

	// Logs before inserting, so the message still reaches the log if storing the report fails;
	// SQLException is swallowed.
	public void addErrorReport(String message, Throwable t)
	{
		try
		{
			AppUtils.logE(message, t);
			Dao<ErrorReport, String> errorDao = getErrorReportDao();
			errorDao.create(new ErrorReport(message, t));
		}
		catch (SQLException ignored)
		{
		}
	}

	// Deletes the rows returned by getAllErrorReports; SQLException is swallowed.
	public void deleteAllErrorReports()
	{
		try
		{
			getErrorReportDao().delete(getAllErrorReports());
		}
		catch (SQLException ignored)
		{
		}
	}
}
