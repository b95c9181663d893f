/*
 * Abstract ORMLite SQLite helper that hands out one cached DAO per entity class. getDao stores
 * each DAO created by the base helper in daoMap until close clears the cache. Typed getters wrap
 * getDao for each entity. The application context is kept for error reporting.
 */
package com.lorroza.android.protoapp_old;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.util.AppUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class DaoCreator extends OrmLiteSqliteOpenHelper {

	/**
	 * Guarded by the synchronized getDao; close clears it without taking that lock.
	 */
	private Map<Class, Dao> daoMap = new HashMap<Class, Dao>();
    protected Context context;

	public DaoCreator(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory, int databaseVersion) {
		super(context, databaseName, cursorFactory, databaseVersion);
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
		AppUtils.logI("v5 Database was opened here: ");
		// Prints the call stack showing where the database was opened
		new Exception().printStackTrace();
	}

	@Override
	public synchronized Dao getDao(Class clazz) {
		Dao dao = daoMap.get(clazz);
		if (dao == null) {
			try {
				// A failed lookup is reported and rethrown unchecked, and nothing is cached, so
				// the next call tries again.
				dao = super.getDao(clazz);
			} catch (SQLException e) {
				SquareSpaceActivityHelper.addErrorReport(e, context);
				throw new RuntimeException(e);
			}
			daoMap.put(clazz, dao);
		}
		return dao;
	}

	@Override
	public void close() {
		AppUtils.logI("Database was closed here.");
		super.close();
		// Clears the cache after the database closes, so DAOs are made again if the helper is used
		// later.
		daoMap.clear();
	}

	/**
	 * Like every getter below, this returns the shared cached DAO, so the first call for a type
	 * builds it.
	 */
	protected Dao<Post, String> getPostDao() {
		return getDao(Post.class);
	}
	
	protected Dao<Comment, Integer> getCommentDao() {
		return getDao(Comment.class);
	}
	
	protected Dao<DefaultCategory, Integer> getDefaultCategoryDao() {
		return getDao(DefaultCategory.class);
	}
	
	protected Dao<ReadComment,String> getReadCommentDao() {
		return getDao(ReadComment.class);
	}
	
	protected Dao<WebAccountBlog,String> getWebAccountBlogDao() {
		return getDao(WebAccountBlog.class);
	}

    public Dao<ImageData,String> getImageDataDao() {
        return getDao(ImageData.class);
    }
	
	protected Dao<Blog, String> getBlogDao() {
		return getDao(Blog.class);
	}
	
	protected Dao<Category, String> getCategoryDao() {
		return getDao(Category.class);
	}
	
	protected Dao<Tag, Integer> getTagDao() {
		return getDao(Tag.class);
	}
	
	protected Dao<WebAccount, Integer> getWebAccountDao() {
		return getDao(WebAccount.class);
	}
	
	protected Dao<ImageSize, Integer> getImageSizeDao() {
		return getDao(ImageSize.class);
        }

    protected Dao<ErrorReport, String> getErrorReportDao() {
        return getDao(ErrorReport.class);
    }
}
