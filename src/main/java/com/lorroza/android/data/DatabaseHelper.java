/*
 * Stores the app's accounts, blogs, posts, comments, categories, tags, image data, image sizes and
 * error reports in a local SQLite database. It does this through ORMLite DAOs obtained from the
 * base class, with some deletes issued as raw SQL on the writable database. onCreate builds the
 * whole schema, and onUpgrade patches existing installs one column at a time. Several add methods
 * are upserts that look up the row by id and then update or create it. Most DAO failures are
 * recorded through the shared error-report helper and rethrown unchecked, while the error-report
 * methods swallow their own failures. A static migration copies accounts, blogs and local drafts
 * from the older database into this one.
 */
package com.lorroza.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorroza.android.ActiveAccountHelper;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.protoapp_old.OldActiveAccountHelper;
import com.lorroza.android.util.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each public method fetches its DAO or database handle on every call instead of keeping it in a
 * field. Callers therefore need no setup beyond constructing the helper with a Context.
 */
public class DatabaseHelper extends DaoCreator {

    /**
     * Changing this name makes the helper open a fresh, empty file, so onCreate runs instead of
     * onUpgrade and earlier rows are not carried over.
     */
    private static final String DATABASE_NAME = "square.v6.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 9;

    public DatabaseHelper(Context context) {
        // The null cursor factory makes the SQLite open helper use its default cursors. The
        // version number here is what decides whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet, so a fresh install at the current
     * version gets every table straight from the entity classes. Columns that onUpgrade adds must
     * therefore also exist as fields on those classes, or new and upgraded installs would differ.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Creates the twelve tables one by one, with no explicit transaction. A failure
            // partway leaves the earlier tables in place before the exception escapes.
            TableUtils.createTable(connectionSource,
                    WebAccount.class);
            TableUtils.createTable(connectionSource,
                    WebAccountBlog.class);
            TableUtils.createTable(connectionSource,
                    Blog.class);
            TableUtils.createTable(connectionSource,
                    Post.class);
            TableUtils.createTable(connectionSource,
                    ImageData.class);
            TableUtils.createTable(connectionSource,
                    ImageSize.class);
            TableUtils.createTable(connectionSource,
                    Comment.class);
            TableUtils.createTable(connectionSource,
                    ReadComment.class);
            TableUtils.createTable(connectionSource,
                    DefaultCategory.class);
            TableUtils.createTable(connectionSource,
                    Category.class);
            TableUtils.createTable(connectionSource,
                    Tag.class);
            TableUtils.createTable(connectionSource,
                    ErrorReport.class);
        } catch (SQLException e) {
            // The failure is reported first and then rethrown unchecked, so opening the database
            // fails instead of continuing with a partial schema.
            SquareSpaceActivityHelper.addErrorReport("Can't Create Database", e, context);
            throw new RuntimeException(e);
        } //catch
    } // onCreate

    /**
     * Each block applies one version step, and its condition is true for every upgrade that spans
     * that step, so steps accumulate. For example, oldVersion 6 and newVersion 9 skip the first
     * three blocks and run the blocks for 7, 8 and 9, adding blog categories and tags, comment
     * postUrl and comment withUnmoderated. An upgrade from 8 to 9 runs only the last block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        // Existing rows get NULL in the new column, because ALTER TABLE ADD COLUMN here gives no
        // default.
        if (oldVersion <= 3 && newVersion >= 4) {
            db.execSQL("ALTER TABLE `comment` ADD COLUMN likeCount INTEGER;");
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL("ALTER TABLE `post` ADD COLUMN likeCount INTEGER;");
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            db.execSQL("ALTER TABLE `imagedata` ADD COLUMN caption TEXT;");
        }
        // Tags and categories
        if (oldVersion <= 6 && newVersion >= 7) {
            // A single block needs two statements, because SQLite's ALTER TABLE adds only one
            // column per statement.
            db.execSQL("ALTER TABLE `blog` ADD COLUMN categories TEXT;");
            db.execSQL("ALTER TABLE `blog` ADD COLUMN tags TEXT;");
        }
        if (oldVersion <= 7 && newVersion >= 8) {
            // comment Post Url
            db.execSQL("ALTER TABLE `comment` ADD COLUMN postUrl TEXT;");
        }
        // A new DATABASE_VERSION needs a matching block here so that existing installs gain
        // whatever columns the entities added.
        if (oldVersion <= 8 && newVersion >= 9) {
            // already has unapproved comments
            db.execSQL("ALTER TABLE `comment` ADD COLUMN withUnmoderated BOOLEAN;");
        }
    } // onUpgrade

    /**
     * Inserts the account, or overwrites it when a row with the same webAccountId already exists.
     * For example, saving an account whose id is already stored replaces its fields instead of
     * failing on a duplicate key.
     */
    public void addUser(WebAccount userSite) {
        try {
            // The class-level lock is taken only here and in deleteUser. Concurrent saves and
            // deletes of accounts on this helper therefore serialise, so the lookup and the write
            // below cannot interleave with another account save or delete.
            synchronized (DatabaseHelper.class) {
                // Find a dao for interacting with the user sites table
                Dao<WebAccount, String> dao = this.getWebAccountDao();
                WebAccount entity = dao.queryForId(userSite.getWebAccountId());
                // store it in the database if the entity is new
                if (entity != null) {
                    dao.update(userSite);
                } else {
                    dao.create(userSite);
                }
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } // addUser

    /**
     * Every call builds a new manager bound to the current connection source, so transactions
     * started through it use the same database as the DAOs.
     */
    public TransactionManager createTransactionManager() {
        return new TransactionManager(getConnectionSource());
    }

    /**
     * Removes the account and all of its account-to-blog link rows together. The blogs, posts and
     * comments themselves are left in place.
     */
    public void deleteUser(final WebAccount wa) throws SQLException {
        synchronized (DatabaseHelper.class) {
            // callInTransaction rolls the work back if the callable throws. The RuntimeException
            // raised below therefore undoes the account delete when clearing its links fails.
            createTransactionManager().callInTransaction(
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            Dao<WebAccountBlog, String> wabDao = getWebAccountBlogDao();
                            Dao<WebAccount, String> waDao = getWebAccountDao();
                            try {
                                // The account row is deleted before its links. Both run inside one
                                // transaction, so other code never sees one without the other once
                                // it commits.
                                waDao.delete(wa);
                                clearAccountBlogs(wa.getWebAccountId(), wabDao);
                            } catch (SQLException e) {
                                SquareSpaceActivityHelper.addErrorReport(e, context);
                                throw new RuntimeException(e);
                            }
                            return null;
                        }
                    }
            ); //callInTransaction
        } //synchronized
    }

    /**
     * Works in two steps: it first queries the WebAccountBlog rows matching the account id, then
     * deletes that list by entity. An account with no links yields an empty list, and nothing is
     * deleted.
     */
    private void clearAccountBlogs(String webAccountId, Dao<WebAccountBlog, String> wabDao) throws SQLException {
        QueryBuilder<WebAccountBlog, String> builder = wabDao.queryBuilder();
        builder.where().eq("webAccountId", webAccountId.toString());
        wabDao.delete(wabDao.query(builder.prepare()));
    }

    /**
     * Deletes only the post row. Its categories, tags and image data are left for the callers to
     * remove with the per-post delete methods.
     */
    public void deletePost(Post post) {
        try {
            Dao<Post, String> dao = this.getPostDao();
            dao.delete(post);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    }

    /**
     * All the ids are removed inside one transaction, so a failure leaves every comment in place
     * instead of deleting only some of them. Ids with no matching row are ignored by the delete.
     */
    public void deleteComments(final Collection<String> commentIds) {
        try {
            createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Dao<Comment, String> dao = getCommentDao();
                    dao.deleteIds(commentIds);
                    return null; // nothing
                }
            });
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    }


    /**
     * Raw deletes on the writable database, like this one and deleteTagsForPost, bypass the DAOs
     * and have no try block. A database failure reaches the caller as the platform's unchecked
     * exception and is not recorded as an error report.
     */
    public void deleteCategoriesForPost(String postId) {
        SQLiteDatabase wdb = this.getWritableDatabase();
        wdb.delete("Category", "postId=?", new String[]{postId});
    } //deleteCategoriesForPost

    public void deleteTagsForPost(String postId) {
        SQLiteDatabase wdb = this.getWritableDatabase();
        wdb.delete("Tag", "postId=?", new String[]{postId});
    } //deleteTagsForPost

    /**
     * Any exception is reported and rethrown, not only SQLException, because execSQL raises
     * unchecked SQLite exceptions.
     */
    public void deleteImageDataForPost(String postId) {
        try {
            SQLiteDatabase wdb = this.getWritableDatabase();
            // Just 1 command, no need to transactionalize
            wdb.execSQL("delete from ImageData where postId = ?", new Object[]{postId});
        } catch (Exception e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } //deleteImageDataForPost

    /**
     * Keeps posts flagged as local drafts, which are stored as 0 or 1. This lets a blog's
     * server-side posts be cleared and refetched without losing unsent drafts.
     */
    public void deleteNonLocalPostsForBlog(String blogId) {
        SQLiteDatabase wdb = this.getWritableDatabase();
        wdb.delete("Post", "blogId=? and localDraft=0", new String[]{blogId});
    } //deleteNonLocalPostsForBlog

    /**
     * A null blog, or a blog with a null id, is skipped silently, so nothing is written and no
     * error is raised.
     */
    public void addBlog(Blog blog) {
        try {
            Dao<Blog, String> dao = this.getBlogDao();
            if (blog != null && blog.getBlogId() != null) {
                Blog entity = dao.queryForId(blog.getBlogId().toString());
                // store it in the database if the entity is new
                if (entity != null) {
                    dao.update(blog);
                } else {
                    dao.create(blog);
                }
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } // addBlog

    /**
     * Upserts by its Integer id. A category with no id is logged and skipped rather than created,
     * so it never reaches the table.
     */
    public void addDefaultCategory(DefaultCategory dc) {
        try {
            Dao<DefaultCategory, Integer> dao = this.getDefaultCategoryDao();
            if (dc.getDefaultCategoryId() == null) {
                AppUtils.logE("No id for default category {" + dc.debugString() + "}");
            } else {
                AppUtils.logI("Default category: " + dc.debugString());
                DefaultCategory entity = dao.queryForId(dc.getDefaultCategoryId());
                if (entity != null) {
                    dao.update(dc);
                } else {
                    dao.create(dc);
                }
            }
        } catch (SQLException e) {
            AppUtils.logE("Failed default category: " + dc.debugString());
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } // addDefaultCategory

    /**
     * A post with a null id is always created, and a post whose id is not yet stored is created
     * too. Only a known id leads to an update.
     */
    public void addPost(Post p) {
        try {
            Dao<Post, String> dao = this.getPostDao();
            if (p.getPostId() != null && dao.queryForId(p.getPostId().toString()) != null) {
                dao.update(p);
            } else {
                dao.create(p);
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            // We throw a runtime exception so that the program bails...
            throw new RuntimeException("Error inserting " + p.getPostId(), e);
        } //catch
    } //addPost

    /**
     * Always inserts, with no lookup first, so storing the same read marker twice depends on the
     * table's keys to accept or reject the second row.
     */
    public void addReadComment(ReadComment p) {
        try {
            Dao<ReadComment, String> dao = this.getReadCommentDao();
            dao.create(p);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            // We throw a runtime exception so that the program bails...
            throw new RuntimeException(e);
        } //catch
    } //addReadComment

    /**
     * The lookup uses the comment id as the key. The thrown message names the id so that a failed
     * sync can be traced to one comment.
     */
    public void addComment(Comment comment) {
        try {
            AppUtils.logI("Comment saved to db: " + comment.getCommentId());
            Dao<Comment, String> dao = this.getCommentDao();
            if (dao.queryForId(comment.getCommentId()) != null) {
                dao.update(comment);
            } else {
                dao.create(comment);
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            // We throw a runtime exception so that the program bails...
            throw new RuntimeException("Error inserting comment " + comment.getCommentId(), e);
        } //catch
    } //addComment

    /**
     * Returns null when no post has this id. A null postId throws a NullPointerException before
     * the query runs.
     */
    public Post getPost(String postId)  {
        try {
            Dao<Post, String> dao = this.getPostDao();
            return dao.queryForId(postId.toString());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getPost


    public Comment getComment(String commentId)  {
        try {
            Dao<Comment, String> dao = this.getCommentDao();
            return dao.queryForId(commentId);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    }

    /**
     * Lets the read-comment lookups share one query, report and rethrow path while each supplies
     * only its own WHERE conditions.
     */
    private static abstract class QueryFiller {
        abstract void fillQuery(Where<?, ?> where) throws SQLException;
    }

    /**
     * Builds the query, lets the filler add the conditions, and returns only the first match, or
     * null when nothing matches. If several rows match, which one comes first is not fixed,
     * because the query sets no ordering.
     */
    private ReadComment queryReadComment(QueryFiller qrc) {
        try {
            Dao<ReadComment, String> dao = this.getReadCommentDao();
            QueryBuilder<ReadComment, String> builder = dao.queryBuilder();
            qrc.fillQuery(builder.where());
            List<ReadComment> rcList = dao.query(builder.prepare());
            return rcList.size() > 0 ? rcList.get(0) : null;
        } catch (SQLException e) {
            // The read-comment lookups report through the runtime-error variant of the helper,
            // while the other methods use the plain one.
            SquareSpaceActivityHelper.addRuntimeErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    }

    /**
     * Matches on both the comment id and the blog id, so identical comment ids on different blogs
     * are told apart.
     */
    public ReadComment getReadComment(final String blogId, final String commentId)  {
        return queryReadComment(new QueryFiller() {
            @Override void fillQuery(Where<?, ?> where) throws SQLException {
                where.eq("commentId", commentId).and().eq("blogId", blogId);
            }
        });
    } // getReadComment

    /**
     * Matches on the comment id alone, so it can return a marker from any blog that has this
     * comment id.
     */
    public ReadComment getReadComment(final String commentId)  {
        return queryReadComment(new QueryFiller() {
            @Override void fillQuery(Where<?, ?> where) throws SQLException {
                where.eq("commentId", commentId);
            }
        });
    } // getReadComment

    /**
     * A null id is rejected up front with a clear message, instead of running a query that matches
     * nothing.
     */
    public List<Post> getPostsForBlog(String activeBlogId)  {
        if (activeBlogId == null) {
            throw new NullPointerException("No blog id specified.");
        }
        try {
            Dao<Post, String> dao = this.getPostDao();
            QueryBuilder<Post, String> builder = dao.queryBuilder();
            builder.where().eq("blogId", activeBlogId);
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getPostsForBlog

    /**
     * Sorts by dateCreated descending and keeps one row, so the result is the most recent comment,
     * or null when the blog has none.
     */
    public Comment getNewestCommentForBlog(String blogId) {
        try {
            Dao<Comment, String> dao = this.getCommentDao();
            QueryBuilder<Comment, String> builder = dao.queryBuilder();
            builder.where().eq("blogId", blogId);
            builder.orderBy("dateCreated", false);
            builder.limit(1L);
            List<Comment> comments = dao.query(builder.prepare());
            return comments.size() > 0 ? comments.get(0) : null;
        } catch(SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the blog's comments with every unapproved comment first, then every approved one,
     * each group newest first. For example, stored comments A (approved, newest), B (pending) and
     * C (approved, oldest) come back as B, A, C.
     */
    public List<Comment> getCommentsForBlog(String blogId) {
        if (blogId == null) {
            throw new NullPointerException("No blog id specified.");
        }
        try {
            Dao<Comment, String> dao = this.getCommentDao();
            QueryBuilder<Comment, String> builder = dao.queryBuilder();
            builder.where().eq("blogId", blogId);
            builder.orderBy("dateCreated", false);
            List<Comment> dateSort = dao.query(builder.prepare());

            // Pending (not approved) first
            List<Comment> byStatus = new ArrayList<Comment>();
            // The two passes over the date-sorted list keep each group's date order, which a
            // single sort by status alone might not preserve.
            for (Comment c : dateSort) {
                if (!c.isApproved()) {
                    byStatus.add(c);
                }
            }
            for (Comment c : dateSort) {
                if (c.isApproved()) {
                    byStatus.add(c);
                }
            }
            return byStatus;
        } catch (SQLException e)  {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null blogId throws a NullPointerException at toString before any delete runs.
     */
    public void deleteCommentsForBlog(String blogId) {
        SQLiteDatabase wdb = this.getWritableDatabase();
        wdb.delete("Comment", "blogId=?", new String[] {
                blogId.toString()
        }); //delete
    } //deleteCommentsForBlog

    /**
     * DefaultCategory rows are keyed by Integer, unlike most entities here, which use String ids.
     */
    public List<DefaultCategory> getDefaultCategoriesForBlog(String blogId) {
        try {
            Dao<DefaultCategory, Integer> dao = this.getDefaultCategoryDao();
            QueryBuilder<DefaultCategory, Integer> builder = dao.queryBuilder();
            builder.where().eq("blogId", blogId);
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getDefaultCategoriesForBlog

    /**
     * Goes through execSQL with a bound argument, so the blog id is passed as a parameter and not
     * spliced into the SQL text.
     */
    public void deleteDefaultCategoriesForBlog(String blogId) {
        SQLiteDatabase wdb = this.getWritableDatabase();
        wdb.execSQL("delete from DefaultCategory where blogId = ?", new Object[]{blogId});
    } //deleteDefaultCategoriesForBlog


    /**
     * Creates the link row only when no row already pairs this account with this blog. Repeated
     * calls, such as those made during migration, therefore leave a single link.
     */
    public void addUserBlog(String webAccountId, String blogId) {
        try{
            Dao<WebAccountBlog, String> wab = this.getWebAccountBlogDao();
            QueryBuilder<WebAccountBlog, String> builder = wab.queryBuilder();
            builder.where().eq("webAccountId", webAccountId).and().eq("blogId", blogId);
            List<WebAccountBlog> accountBlogList = wab.query(builder.prepare());
            if (accountBlogList.size() == 0) {
                WebAccountBlog w = new WebAccountBlog(webAccountId, blogId);
                wab.create(w);
            } //if
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } // addUserBlog

    /**
     * Resolves the account's blogs in two steps: first the link rows, then one id lookup per link.
     * Links whose blog row no longer exists are skipped, so the result can be shorter than the
     * number of links, and its order follows the link query.
     */
    public List<Blog> getBlogsForUser(String webAccountId) {
        try {
            Dao<WebAccountBlog, String> wab = this.getWebAccountBlogDao();
            QueryBuilder<WebAccountBlog, String> builder = wab.queryBuilder();
            builder.where().eq("webAccountId", webAccountId);
            List<WebAccountBlog> accountBlogList = wab.query(builder.prepare());

            Dao<Blog, String> blogDao = this.getBlogDao();
            List<Blog> bs = new ArrayList<Blog>(accountBlogList.size());
            for (WebAccountBlog webAccountBlog : accountBlogList) {
                Blog blog = blogDao.queryForId(webAccountBlog.getBlogId().toString());
                if (blog != null) {
                    bs.add(blog);
                } //if
            } // for
            return bs;
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } // catch
    } //getBlogsForUser

    /**
     * Removes only the account-to-blog links. The blog rows stay, so another account linked to the
     * same blog keeps it.
     */
    public void deleteBlogsForUser(String webAccountId) {
        try {
            SQLiteDatabase wdb = this.getWritableDatabase();
            // Just 1 command, no need to transactionalize
            wdb.execSQL("delete from WebAccountBlog where webAccountId = ?", new Object[]{webAccountId});
        } catch (Exception e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } //deleteBlogsForUser

    /**
     * Returns an empty list when the post has no image rows.
     */
    public List<ImageData> getImageDataForPost(String postId) {
        try {
            Dao<ImageData, String> dao = this.getImageDataDao();
            QueryBuilder<ImageData, String> builder = dao.queryBuilder();
            builder.where().eq("postId", postId);
            List<ImageData> dataList = dao.query(builder.prepare());
            return dataList;
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } // catch
    } // getImageDataForPost

    public List<Category> getCategoriesForPost(String postId) {
        try {
            Dao<Category, String> dao = this.getCategoryDao();
            QueryBuilder<Category, String> builder = dao.queryBuilder();
            builder.where().eq("postId", postId);
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getCategoriesForPost

    public List<Tag> getTagsForPost(String postId) {
        try {
            Dao<Tag, Integer> dao = this.getTagDao();
            QueryBuilder<Tag, Integer> builder = dao.queryBuilder();
            builder.where().eq("postId", postId);
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getTagsForPost

    public void saveUserLocal(WebAccount u) {
        try {
            Dao<WebAccount, String> waDao = this.getWebAccountDao();
            waDao.update(u);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } //saveUserLocal

    public List<WebAccount> getAllUsers()  {
        try {
            Dao<WebAccount, String> dao = this.getWebAccountDao();
            return dao.queryForAll();
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getAllUsers

    public List<Blog> getAllBlogs()  {
        try {
            return this.getBlogDao().queryForAll();
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } // getAllBlogs


    /**
     * Returns every image size stored for the account's id. A null account throws before the query
     * is built.
     */
    public List<ImageSize> getImageSizesForAccount(WebAccount account) {
        try {
            Dao<ImageSize, Integer> dao = this.getImageSizeDao();
            QueryBuilder<ImageSize, Integer> builder = dao.queryBuilder();
            builder.where().eq("webAccountId", account.getWebAccountId());
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getImageSizesForAccount

    /**
     * Matches on the account and the size together. getImageSize relies on this normally yielding
     * at most one row.
     */
    public List<ImageSize> getImageSizes(WebAccount account, int newSize) {
        try {
            QueryBuilder<ImageSize, Integer> builder = this.getImageSizeDao().queryBuilder();
            builder.where().eq("webAccountId", account.getWebAccountId()).and()
                    .eq("imageSize", newSize);
            // The DAO is fetched a second time for the query instead of reusing the one that built
            // the statement.
            return this.getImageSizeDao().query(builder.prepare());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getImageSizes

    /**
     * Returns null when no size has this id.
     */
    public ImageSize getImageSizeForId(int imageSizeId) {
        try {
            return this.getImageSizeDao().queryForId(imageSizeId);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // getImageSizeForId

    /**
     * Returns a row only when exactly one matches. With zero matches it returns null silently.
     * With two or more it logs the problem and still returns null, so a caller cannot tell
     * duplicates from absence except through the log.
     */
    public ImageSize getImageSize(WebAccount account, int newSize) {
        ImageSize size = null;
        List<ImageSize> list = getImageSizes(account, newSize);
        if (list.size() == 1) {
            size = list.get(0);
        } else if (list.size() != 0) { // List should be size 1 or 0
            AppUtils.logE("Too many sizes");
        }
        return size;
    } // getImageSize

    /**
     * Writes by the size's id. An ImageSize that was never stored updates no row and raises no
     * error here.
     */
    public void updateImageSize(ImageSize is) {
        try {
            this.getImageSizeDao().update(is);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }  //catch
    } // updateImageSize

    public void deleteImageSize(ImageSize is) {
        try {
            this.getImageSizeDao().delete(is);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } // deleteImageSize

    /**
     * Always inserts, with no duplicate check. Calling it twice for the same account and size
     * leads getImageSize to log and return null.
     */
    public void addImageSize(ImageSize is) {
        try {
            this.getImageSizeDao().create(is);
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } // addImageSize

    /**
     * Runs a raw COUNT on the readable database, bypassing the DAOs. The result of the long query
     * is narrowed to an int.
     */
    public int countAccounts() {
        SQLiteStatement stmt = this.getReadableDatabase().compileStatement("select count(webAccountId) from WebAccount");
        try {
            long simpleQueryForLong = stmt.simpleQueryForLong();
            int retVal = (int) simpleQueryForLong;
            return retVal;
        } finally {
            // The compiled statement is closed in finally, so it is released even when the query
            // throws.
            stmt.close();
        }
    } //countAccounts

    /**
     * Used as a quick check that at least one account is stored.
     */
    public boolean hasAccounts() {
        return countAccounts() > 0;
    } //hasAccounts

    /**
     * On a first SQLException the writable database is closed and the same lookup runs once more.
     * The retry reopens the connection through the DAO.
     */
    public WebAccount getUser(String userId)  {
        WebAccount account;
        try {
            account = this.getWebAccountDao().queryForId(userId);
        } catch (SQLException e) {
            // Retry once after closing the database
            this.getWritableDatabase().close();
            try {
                account = this.getWebAccountDao().queryForId(userId);
            } catch (SQLException e1) {
                e1.printStackTrace();
                // When the retry also fails, the first exception is the one reported and rethrown,
                // while the retry's exception is only printed.
                SquareSpaceActivityHelper.addErrorReport(e, context);
                throw new RuntimeException(e);
            }
        }
        return account;
    }  //getUser

    /**
     * A null id returns null without touching the database.
     */
    public Blog getBlog(String blogId) {
        try {
            return blogId == null ? null
                    : this.getBlogDao().queryForId(blogId.toString());
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        }
    } //getBlog


    /**
     * A null category id, or an id with no stored row, leads to a create. Only a known id leads to
     * an update.
     */
    public void addCategory(Category category) {
        try {
            if (category.getCategoryId() != null
                    && this.getCategoryDao().queryForId(category.getCategoryId().toString()) != null) {
                this.getCategoryDao().update(category);
            } else {
                this.getCategoryDao().create(category);
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } //addCategory

    /**
     * Tags use Integer ids, so the id is passed to queryForId as it is, without a toString
     * conversion.
     */
    public void addTag(Tag tag) {
        try {
            if (tag.getTagId() != null
                    && this.getTagDao().queryForId(tag.getTagId()) != null) {
                this.getTagDao().update(tag);
            } else {
                this.getTagDao().create(tag);
            }
        } catch (SQLException e) {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            throw new RuntimeException(e);
        } //catch
    } //addTag

    /**
     * Returns null, not an empty list, when the query fails, so callers must check for null.
     */
    public List<ErrorReport> getAllErrorReports() {
        List<ErrorReport> list = null;
        try {
            Dao<ErrorReport, String> errorDao = this.getErrorReportDao();
            list = errorDao.queryForAll();
        } catch (SQLException e) {
            // ignore
        }
        return list;
    }

    /**
     * The message is logged before any storage attempt, so it still reaches the log when the
     * database write fails. Storage failures are not rethrown, so reporting an error never throws
     * a further SQLException to its caller.
     */
    public void addErrorReport(String message, Throwable t) {
        try {
            AppUtils.logE(message, t);
            Dao<ErrorReport, String> errorDao = this.getErrorReportDao();
            errorDao.create(new ErrorReport(message, t));
        } catch (SQLException e) {
            // ignore
        }
    } //addErrorReport

    /**
     * Deletes exactly the rows returned by getAllErrorReports, in a separate step after that read.
     */
    public void deleteAllErrorReports() {
        try {
            this.getErrorReportDao().delete(this.getAllErrorReports());
        } catch (SQLException e) {
            // ignore
        }
    } //deleteAllErrorReports

    /**
     * Copies the older database's accounts, blogs and local drafts into the current one, in this
     * order: read everything, close the old helper, insert accounts, carry over the active user,
     * insert blogs with their account links, insert drafts, then refresh the active user. It
     * returns true only when that whole path completes. It returns false when reading the old
     * accounts throws or yields null.
     */
    public static boolean updateFromV5(SquareSpaceContext context) {
        boolean result = false;
        // The old helper is opened on the same Context and is used only for reads before being
        // closed below.
        com.lorroza.android.protoapp_old.DatabaseHelper oldHelper = new com.lorroza.android.protoapp_old.DatabaseHelper(context.getContext());
        HashMap<List<com.lorroza.android.protoapp_old.Blog>, String> old_blogs
                = new HashMap<List<com.lorroza.android.protoapp_old.Blog>, String>();
        List<com.lorroza.android.protoapp_old.Post> old_posts
                = new ArrayList<com.lorroza.android.protoapp_old.Post>();
        //Get old data
        List<com.lorroza.android.protoapp_old.WebAccount> old_users;
        // A failure while reading accounts aborts the migration before anything is written to the
        // new database.
        try {
            old_users = oldHelper.getAllUsers();
        } catch(Exception e) {
            e.printStackTrace();
            return result;
        }
        if (old_users != null) {
            for(com.lorroza.android.protoapp_old.WebAccount oldAccount : old_users) {
               if (oldAccount != null) {
                   // Each account's blog list is stored as a key, with the account id as a string
                   // value, so that the blogs can be linked back to their owner when they are
                   // inserted later.
                   old_blogs.put(oldAccount.getBlogs(oldHelper), String.valueOf(oldAccount.getWebAccountId()));
               }
               else {
                   continue;
               }
            }
            Iterator blogIterator = old_blogs.keySet().iterator();
            // Gathers the posts of every blog of every account into one list, which is filtered
            // for drafts later.
            while (blogIterator.hasNext()) {
                List<com.lorroza.android.protoapp_old.Blog> temp = (List<com.lorroza.android.protoapp_old.Blog>)blogIterator.next();
                for(com.lorroza.android.protoapp_old.Blog oldBlog : temp) {
                    if(oldBlog != null) {
                        old_posts.addAll(oldHelper.getPostsForBlog(oldBlog.getBlogId()));
                    }
                    else {
                        continue;
                    }
                }
            }
            // The old database is closed before any write to the new one, so both are never
            // written at the same time.
            oldHelper.close();
            AppUtils.logI("OldHelper was closed here");

            //Inserting data to new DataBase
            for(com.lorroza.android.protoapp_old.WebAccount old : old_users) {
                if(old != null) {
                    // Inserts through the helper held by the context, since this static method has
                    // no instance of its own.
                    insertOldAccount(context.getDatabaseHelper(), old);
                }
                else {
                    continue;
                }
            }
            // The old active account id is numeric. It is stored as its string form, and a missing
            // id stays null instead of becoming the text "null".
            Integer active_user = OldActiveAccountHelper.getActiveUserId(context.getContext());
            ActiveAccountHelper.setActiveUserId(active_user == null ? null : String.valueOf(active_user), context.getContext());
            AppUtils.logI("Active user was set to: "+active_user);
            blogIterator = old_blogs.keySet().iterator();
            while (blogIterator.hasNext()) {
                List<com.lorroza.android.protoapp_old.Blog> temp = (List<com.lorroza.android.protoapp_old.Blog>)blogIterator.next();
                for(com.lorroza.android.protoapp_old.Blog old : temp) {
                    if(old != null) {
                        // The owner id comes from the map value of the list being walked. It
                        // becomes both the blog's userId and the account half of the link row.
                        insertOldBlogs(context.getDatabaseHelper(), old, old_blogs.get(temp));
                    }
                    else {
                        continue;
                    }
                }
            }
            for(com.lorroza.android.protoapp_old.Post oldPost : old_posts) {
                // Only local drafts are copied, and null entries are skipped.
                if(oldPost == null || !oldPost.isLocalDraft()) {
                    continue;
                }
                else {
                    insertOldDraft(context.getDatabaseHelper(), oldPost);
                }
            }
            // Runs after all the inserts so that the active account is reloaded with its blogs and
            // drafts already present.
            ActiveAccountHelper.refreshActiveUser(context);
            result = true;
        }
        else {
            AppUtils.logI("WTF old_users is null");
        }
        return result;
    }

    /**
     * Copies the old post field by field, turning its numeric blog, post and user ids into
     * strings. It then saves the post through addPost, which creates it unless that post id is
     * already stored.
     */
    private static void insertOldDraft(DatabaseHelper db, com.lorroza.android.protoapp_old.Post old) {
        Post post = new Post();
        post.setBlogId(String.valueOf(old.getBlogId()));
        post.setDateCreated(old.getDateCreated());
        post.setDescNoHtml(old.getDescNoHtml());
        post.setDescNoLineBreaks(old.getDescNoLineBreaks());
        post.setDescription(old.getDescription());
        post.setDialogue(old.getDialogue());
        post.setExerpt(old.getExerpt());
        post.setFile(old.getFile());
        post.setIndex(old.getIndex());
        post.setLink(old.getLink());
        // Forced to true instead of copied, so that later deletes of non-local posts for the blog
        // keep these migrated drafts.
        post.setLocalDraft(true);
        post.setMetaContent(old.getMetaContent());
        post.setMetaContentType(old.getMetaContentType());
        post.setPermaLink(old.getPermaLink());
        post.setPostId(String.valueOf(old.getPostId()));
        post.setQuote(old.getQuote());
        post.setSource(old.getSource());
        post.setStatus(old.getStatus());
        post.setTitle(old.getTitle());
        post.setTitleNoHtml(old.getTitleNoHtml());
        post.setType(old.getType());
        post.setUrl(old.getUrl());
        post.setUserId(String.valueOf(old.getUserId()));
        db.addPost(post);
        AppUtils.logI("Post was added");
    }

    /**
     * Saves the blog with addBlog, which updates it if the id already exists, and then links it to
     * the owner with addUserBlog. A blog shared by two old accounts is therefore stored once and
     * linked to both.
     */
    private static void insertOldBlogs(DatabaseHelper db, com.lorroza.android.protoapp_old.Blog oldBlog, String userId) {
        Blog blog = new Blog();
        blog.setBlogId(String.valueOf(oldBlog.getBlogId()));
        blog.setBlogUrl(oldBlog.getBlogUrl());
        blog.setCapabilities(oldBlog.getCapabilities());
        blog.setCommentFetchCount(oldBlog.getCommentFetchCount());
        blog.setInitialized(oldBlog.isInitialized());
        blog.setName(oldBlog.getName());
        blog.setOrderBy(oldBlog.getOrderBy());
        blog.setPostFetchCount(oldBlog.getPostFetchCount());
        blog.setUrl(oldBlog.getUrl());
        blog.setUserId(userId);
        db.addBlog(blog);
        // The blog id is read back from the new Blog, so the link uses the same string form as the
        // stored row.
        db.addUserBlog(userId, blog.getBlogId());
        AppUtils.logI("Blog was added");
    }

    /**
     * Maps the old account onto the new entity. Numeric ids become strings, and isV6 is set to
     * false to mark the account as one carried over from the old database.
     */
    private static void insertOldAccount(DatabaseHelper db, com.lorroza.android.protoapp_old.WebAccount oldAccount) {
        WebAccount account = new WebAccount();
        account.setWebAccountId(String.valueOf(oldAccount.getWebAccountId()));
        account.setActiveBlogId(String.valueOf(oldAccount.getActiveBlogId()));
        account.setActiveEditingMode(oldAccount.getActiveEditingMode());
        account.setActiveImageSize(oldAccount.getActiveImageSize());
        account.setAdministrator(oldAccount.isAdministrator());
        account.setCreatedOn(oldAccount.getCreatedOn());
        account.setIsV6(false);
        account.setLogin(oldAccount.getLogin());
        account.setOrderBy(oldAccount.getOrderBy());
        account.setPassword(oldAccount.getPassword());
        account.setSiteId(oldAccount.getSiteId());
        account.setSiteName(oldAccount.getSiteName());
        account.setPushApprovedComments(oldAccount.isPushApprovedComments());
        account.setPushUnapprovedComments(oldAccount.isPushUnapprovedComments());
        account.setSiteTitle(oldAccount.getSiteTitle());
        account.setUrl(oldAccount.getUrl());
        account.setUsername(oldAccount.getUsername());
        // addUser overwrites an account whose id is already stored, so re-running the migration
        // does not fail on duplicate accounts.
        db.addUser(account);
        AppUtils.logI("Account was added");
    }

} // DatabaseHelper
