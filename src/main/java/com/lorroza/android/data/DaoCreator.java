/*
 * Database open helper that caches one ORMLite DAO per entity class and exposes a typed getter for
 * each table. getDao checks the cache, and on the first request for a class creates a DAO and
 * stores it. close empties the cache, so later calls build fresh DAOs.
 */
package com.lorroza.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.lorroza.android.SquareSpaceActivityHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class DaoCreator extends OrmLiteSqliteOpenHelper {
  private Map<Class<?>, Dao> daoMap = new HashMap<Class<?>, Dao>();
  protected Context context;

  public DaoCreator(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
    super(context, databaseName, factory, databaseVersion);
    // Holding the application context keeps the helper from retaining whatever shorter-lived
    // context created it.
    this.context = context.getApplicationContext();
  }

  /**
   * Synchronized, so concurrent first requests for a class create and cache only one DAO. A
   * SQLException is reported through the error-report helper and rethrown unchecked, so callers
   * need no SQLException handling.
   */
  @Override
  public synchronized Dao getDao(Class clazz) {
    Dao dao = daoMap.get(clazz);
    if (dao == null) {
      try {
        dao = super.getDao(clazz);
      } catch (SQLException e) {
        SquareSpaceActivityHelper.addErrorReport(e, this.context);
        throw new RuntimeException(e);
      }
      daoMap.put(clazz, dao);
    }
    return dao;
  }

  /**
   * Releases the cached DAO objects on close. They are loaded again lazily on demand.
   */
  @Override
  public void close() {
    super.close();
    daoMap.clear();
  }

  protected Dao<Post, String> getPostDao() {
    // The raw Dao from getDao is returned under the typed signature without a runtime check.
    return getDao(Post.class);
  }

  protected Dao<Comment, String> getCommentDao() {
    return getDao(Comment.class);
  }

  protected Dao<DefaultCategory, Integer> getDefaultCategoryDao() {
    return getDao(DefaultCategory.class);
  }

  protected Dao<ReadComment, String> getReadCommentDao() {
    return getDao(ReadComment.class);
  }

  protected Dao<WebAccountBlog, String> getWebAccountBlogDao() {
    return getDao(WebAccountBlog.class);
  }

  public Dao<ImageData, String> getImageDataDao() {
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

  protected Dao<WebAccount, String> getWebAccountDao() {
    return getDao(WebAccount.class);
  }

  protected Dao<ImageSize, Integer> getImageSizeDao() {
    return getDao(ImageSize.class);
  }

  protected Dao<ErrorReport, String> getErrorReportDao() {
    return getDao(ErrorReport.class);
  }

}
