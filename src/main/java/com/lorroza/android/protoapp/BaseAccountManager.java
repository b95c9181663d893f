/*
 * Manages accounts, journals, posts, comments, image sizes and statistics for two server
 * generations. Older accounts use XML-RPC calls through Rpc and XMLRPCClient; v6 accounts use the
 * Api*Client classes, and WebAccount.isV6 picks the path on each call. Results are stored through
 * the DatabaseHelper taken from the SquareSpaceContext. Many refreshes are not fetched inline:
 * they hand an account id and a collection id to the Refresh* services. Per-blog fetch counts grow
 * by ten, up to one hundred, in fetchMorePosts and fetchMoreComments, and drop back to ten after
 * eight hours in the v5 fetches. Subclasses supply the v6 post and comment fetches.
 */
package com.lorroza.android.protoapp;

import android.content.Context;
import android.content.Intent;

import com.lorroza.android.ActiveAccountHelper;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.Capability;
import com.lorroza.android.data.Category;
import com.lorroza.android.data.Comment;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.DefaultCategory;
import com.lorroza.android.data.EditingMode;
import com.lorroza.android.data.ImageData;
import com.lorroza.android.data.ImageSize;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.ReadComment;
import com.lorroza.android.data.Tag;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.service.RefreshAccountSettings;
import com.lorroza.android.service.RefreshAccounts;
import com.lorroza.android.service.RefreshComments;
import com.lorroza.android.service.RefreshDefaultCategories;
import com.lorroza.android.service.RefreshPosts;
import com.lorroza.android.stats.StatsData;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.PostUtils;
import com.lorroza.android.util.Rpc;
import org.apache.commons.lang3.StringUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.Job;
import com.lorroza.android.v6.MobilePostBody;
import com.lorroza.android.v6.api.ApiAuthClient;
import com.lorroza.android.v6.api.ApiCommentClient;
import com.lorroza.android.v6.api.ApiCommonDataClient;
import com.lorroza.android.v6.api.ApiStatisticsClient;
import com.lorroza.android.v6.util.Preferences;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public abstract class BaseAccountManager {

    /**
     * Keys read from the map that the v5 user-info call and the blogger.getUsersBlogs call return
     * for each journal.
     */
    public static final String kKeyUrl = "url";
    public static final String kKeyCapabilities = "capabilities";
    public static final String kKeyBlogName = "blogName";
    public static final String kKeyCreatedOn = "createdOn";

    /**
     * Value stored in the error field by getStats when the v6 statistics client reports an
     * authorization failure; getError returns it to callers.
     */
    public static final String kErrorAuthorizationFail = "authorizationFail";
    public static final String kTextNoBlogInAccount = "<no journals in account>";
    public static final String kTextNoActiveBlogForAccount = "<no journal selected>";

    /**
     * Keys of each comment map in the squarespace.getComments result, read one by one in
     * V5_getCommentsRemotely.
     */
    public static final String kKeyCommentId = "comment_id";
    public static final String kKeyCommentStatus = "comment_status";
    public static final String kKeyCommentDateCreated = "dateCreated";
    public static final String kKeyCommentDescription = "description";
    public static final String kKeyCommentAuthor = "author";
    public static final String kKeyCommentAuthorEmail = "author_email";
    public static final String kKeyCommentPostId = "post_id";
    public static final String kKeyCommentPostTitle = "post_title";
    public static final String kKeyCommentIndex = "comment_index";
    public static final String kKeyCommentIsApproved = "approved";
    public static final String kKeyCommentIsAwaitingModeration = "awaiting_moderation";

    /**
     * Starting page sizes for a blog's post and comment fetch counts. A new Blog row gets these,
     * and the v5 fetches restore them once the reset window has passed.
     */
    public static final int kMaxPostsToFetch = 10;
    public static final int kMaxCommentsToFetch = 10;

    /**
     * Eight hours, as 60 * 60 * 8 = 28800 seconds. diffSeconds results above this make the v5 post
     * and comment fetches restore the default fetch counts.
     */
    public static final int kPostFetchResetSeconds = 60 * 60 * 8;
    public static final int kCommentFetchResetSeconds = 60 * 60 * 8;

    /**
     * Upper bounds for the fetch counts. Each fetchMore call adds ten and then clamps, so a count
     * of 95 becomes 100, not 105.
     */
    public static final int kMaxPostsLimit = 100;
    public static final int kMaxCommentsLimit = 100;

    /**
     * Fallback image width used when an account has no active image size, and again when
     * deleteCustomSize removes the account's last custom size.
     */
    public final static int kDefaultSize = 600;

    /**
     * CSS class written into every <img> tag this class builds for post bodies.
     */
    public static final String kKeyImageClassPrefix = "android-image";

    public static final boolean kIsDevMode = false;

    /**
     * The only instance field. Only getStats sets it, and nothing here clears it again, so a later
     * successful call keeps the old value.
     */
    private String error = null;
    public static final int kSizeMinImageSizeAllowed = 50;
    public static final int kSizeMaxImageSizeAllowed = 600;

    public String getError() {
        return error;
    }

    /**
     * Fills a WebAccount for a v5 login from the userInfo map and stores it. With oldAccount ==
     * null a new row is added; otherwise the given object is overwritten in place and saved
     * locally. The active blog is cleared either way, so V5_getUsersBlogsRemotely picks one again
     * later.
     */
    protected WebAccount v5_beginAddNewAccountRemotely(WebAccount oldAccount, String username, String password, SquareSpaceContext context, Map<String, Object> userInfo) {
        // Read before the account is stored, so it is false only when the account being added will
        // be the first one.
        boolean hasAccounts = context.getDatabaseHelper().hasAccounts();

        WebAccount account = (oldAccount == null ? new WebAccount() : oldAccount);
        account.setActiveBlogId(null);
        account.setUsername(username);
        account.setPassword(password);
        account.setIsV6(false);

        // Parses createdOn as full month name, day and four-digit year in US English. On a
        // ParseException the error is only logged and createdOn keeps its earlier value (null for
        // a new account).
        SimpleDateFormat createdDf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        try {
            account.setCreatedOn(createdDf.parse((String)userInfo.get(kKeyCreatedOn)));
        } catch (ParseException e) {
            AppUtils.logE("Error parsing date", e);
        }

        account.setUrl((String) userInfo.get(kKeyUrl));
        account.setActiveEditingMode(EditingMode.Text);
        account.setActiveImageSize(kDefaultSize);
        account.setPushApprovedComments(true);
        account.setPushUnapprovedComments(true);
        // orderBy is the sort key that accounts() uses, so accounts list in the order they were
        // added.
        account.setOrderBy(Calendar.getInstance().getTime());
        account.setWebAccountId(userInfo.get("userid").toString());

        // make active account if we're adding the first account
        if (!hasAccounts) {
            // The first account becomes the active user at once; later additions leave the current
            // active user unchanged.
            context.setActiveUserId(account.getWebAccountId());
        }

        WebAccount.LoginInfo info = new WebAccount.LoginInfo(username, password);
        // The login field holds the username in both branches. Only siteId differs: an owner's
        // site id is the username itself, while other users get the site that LoginInfo derives
        // from the login.
        account.setAdministrator(info.isOwner());

        if (account.isAdministrator()) {
            account.setLogin(info.getUsername());
            account.setSiteId(info.getUsername());
        } else {
            account.setLogin(info.getUsername());
            account.setSiteId(info.getSite());
        }

        DatabaseHelper dbHelper = context.getDatabaseHelper();
        if (oldAccount == null) {
            dbHelper.addUser(account);
        } else {
            dbHelper.saveUserLocal(account);
        }

        return account;
    }

    /**
     * Sorts the list from getAllUsers in place by orderBy, ascending, so the earliest-added
     * account comes first.
     */
    public List<WebAccount> accounts(SquareSpaceContext context) {
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        List<WebAccount> webAccounts = dbHelper.getAllUsers();
        Collections.sort(webAccounts, new Comparator<WebAccount>() {
            @Override
            public int compare(WebAccount first, WebAccount second) {
                return first.getOrderBy().compareTo(second.getOrderBy());
            }
        });
        return webAccounts;
    }

    public boolean hasAccounts(SquareSpaceContext context) {
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        return dbHelper.hasAccounts();
    }

    public int countAccounts(SquareSpaceContext context) {
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        return dbHelper.countAccounts();
    }

    /**
     * Deletes the row first; a SQLException becomes a TransientException, and the active-user
     * clearing below is then skipped. When other accounts remain and ActiveAccountHelper no longer
     * finds an active user, the first account that getAllUsers returns becomes active. That list
     * is unsorted, not the orderBy order from accounts(). Returns true whenever no exception is
     * thrown.
     */
    public boolean deleteAccount(WebAccount account, SquareSpaceContext context) throws TransientException {
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        try {
            dbHelper.deleteUser(account);
        } catch (SQLException e) {
            throw new TransientException(e);
        }
        ActiveAccountHelper.clearAndDeleteUser(account, context);

        if (dbHelper.hasAccounts()) {
            WebAccount activeAccount = ActiveAccountHelper.getActiveUser(context);
            if (activeAccount == null) {
                context.setActiveUserId((dbHelper.getAllUsers().get(0)).getWebAccountId());
            }
        }
        return true;
    }

    public boolean hasBlogs(SquareSpaceContext context) {
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        return dbHelper.getAllBlogs().size() > 0;
    }

    public boolean accountHasBlogs(WebAccount account, SquareSpaceContext context) {
        return account.getBlogs(context).size() > 0;
    }

    /**
     * Replaces the account's journal list with the server's. A null or non-array result files an
     * error report and returns false, and in that case the current blogs are left alone. Otherwise
     * each returned map updates or creates a Blog row, and blog data is then requested through the
     * refresh services.
     */
    public boolean V5_getUsersBlogsRemotely(WebAccount account,
                                     boolean markAsRead,
                                     SquareSpaceContext context) throws TransientException
    {
        Object result = Rpc.callNoException("blogger.getUsersBlogs", "", account.getUsername(), account.getPassword(), null);
        if (result == null || !(result instanceof Object[])) {
            SquareSpaceActivityHelper.addErrorReport("ErrorError: in blogger.getUsersBlogs: Return value is not Object[]", context.getContext());
            return false;
        }

        Object[] objs = (Object[]) result;
        DatabaseHelper dh = context.getDatabaseHelper();
        // Starts true and is only ever set true again, so beginGetBlogDataRemotely runs after
        // every successful list.
        boolean shouldGetBlogData = true;

        // clear current blogs
        account.clearBlogs(context);

        // load new blogs
        for (Object o : objs) {
            Map<?, ?> obj = (Map<?, ?>) o;
            String blogId = obj.get("blogid").toString();

            // check if this blog is new since its just been added
            Blog blog = dh.getBlog(blogId);
            // A journal not yet stored gets default fetch counts of ten and reset times of now. A
            // known journal keeps its counts and only has its name, capabilities, url and order
            // refreshed.
            if (blog == null) {
                blog = new Blog();
                blog.setBlogId(blogId);
                blog.setCommentFetchCount(kMaxCommentsToFetch);
                blog.setPostFetchCount(kMaxPostsToFetch);
                blog.setLastCommentFetchReset(Calendar.getInstance().getTime());
                blog.setLastPostFetchReset(Calendar.getInstance().getTime());
                shouldGetBlogData = true;

            }

            blog.setName((String) obj.get(kKeyBlogName));
            // Capabilities come back as a value that is turned into a string with toString and
            // then parsed with Capability.allFromKeys.
            String capsString = obj.get(kKeyCapabilities).toString();
            blog.setCapabilities(Capability.allFromKeys(capsString));
            blog.setUrl((String) obj.get(kKeyUrl));
            dh.addUserBlog(account.getWebAccountId(), blog.getBlogId());
            blog.setOrderBy(Calendar.getInstance().getTime());

            // The first journal seen while the account has no active blog becomes the active one.
            // The account also takes its siteName and saves the blog id.
            if (account.getActiveBlog(context) == null) {
                blog.setInitialized(true);
                account.setSiteName((String) obj.get("siteName"));
                account.saveActiveBlogId(blog.getBlogId(), dh, context.getContext());
            }
            // Written after the name, url, order and initialized flag are set, so the stored row
            // holds all of them.
            dh.addBlog(blog);
        }

        if (shouldGetBlogData) {
            beginGetBlogDataRemotely(account, context, markAsRead);
        }

        validateBlogs();

        return true;
    }

    /**
     * Synchronized on this manager, so two requests cannot interleave their service starts. The v6
     * branch refreshes posts for the default collection, and comments for the active user and
     * shownCollectionId with markAsRead false. The v5 branch also refreshes default categories and
     * passes the given account's id and markAsRead for comments. Comments always start at page 1.
     */
    public synchronized void beginGetBlogDataRemotely(WebAccount account, SquareSpaceContext context, boolean markAsRead) throws TransientException {
        AppUtils.logI("Begin get blog Data remotely: " + account.getWebsiteIdentifier() + " for " + account.getDefaultCollectionId() + " isV6? " + account.isV6());
        if (account.isV6()){
            RefreshPosts.callService(context.getContext(), account.getWebAccountId(), account.getDefaultCollectionId());
            RefreshComments.callService(context.getContext(), context.getActiveUserId(), false, shownCollectionId(context), 1);
        } else {
            RefreshDefaultCategories.callService(context.getContext(), account.getWebAccountId());
            RefreshComments.callService(context.getContext(), account.getWebAccountId(), markAsRead, account.getDefaultCollectionId(), 1);
            RefreshPosts.callService(context.getContext(), account.getWebAccountId(), account.getDefaultCollectionId());
        }
    }

    public void validateBlogs() {
    }

    public void cleanUpBlogs() {
        // not implemented
    }

    public void refreshAccounts(SquareSpaceContext context) {
        RefreshAccounts.callService(context.getContext());
    }

    public void refreshAccountSettings(SquareSpaceContext context) {
        RefreshAccountSettings.callService(context.getContext(), context.getActiveUserId());
    }

    /**
     * Skipped while Preferences holds the item-refresh lock; V6_doAddOrEditPostRemotely releases
     * it when a save carries images. A null collection id reaches getPostsRemotely, which on v6
     * falls back to the active collection preference.
     */
    public void refreshPosts(SquareSpaceContext context) {
        if (Preferences.isItemRefreshLocked(context.getContext())) {
            AppUtils.logD("Item Refresh Locked.");
        } else {
            RefreshPosts.callService(context.getContext(), context.getActiveUserId(),
                    null);
        }
    }

    public void refreshComments(SquareSpaceContext context) {
        RefreshComments.callService(context.getContext(), context.getActiveUserId(), false, shownCollectionId(context), 1);
    }

    /**
     * The context's active blog id takes precedence over collectionId. The given id is used only
     * when there is no active blog, and 0 is returned when both are null.
     */
    public int availablePostsCount(SquareSpaceContext context, String collectionId) {
        String id = context.getActiveBlogId();
        if (id == null && collectionId != null) {
            id = collectionId;
        } else if (id == null) {
            return 0;
        }
        return availablePostsCount(id, context);
    }

    /**
     * Returns the largest post index stored for the blog, not the number of rows. Posts with
     * indexes 3, null and 7 give 7; an empty list or all-null indexes give 0.
     */
    public int availablePostsCount(String blogId, SquareSpaceContext context) {
        List<Post> posts = context.getDatabaseHelper().getPostsForBlog(blogId);
        int index = 0;
        for (Post post : posts) {
            if (post != null && post.getIndex() != null && post.getIndex() > index) {
                index = post.getIndex();
            }
        }

        return index;
    }

    /**
     * Raises the stored post fetch count and then asks for a refresh of the active user's posts.
     * blogId must name a stored Blog, because its count is read straight away.
     */
    public void fetchMorePosts(SquareSpaceContext context, int currentContentCount, String blogId) throws TransientException {
        Blog blog = context.getDatabaseHelper().getBlog(blogId);
        int fetchCount = blog.getPostFetchCount();
        AppUtils.logD("Loading more posts for " + blog.toDebugString() + " - " + currentContentCount);
        // On v6 the count grows on every call. On v5 it grows only once the shown count has
        // reached it. For example, a v5 count of 10 with 10 shown becomes 20, with 5 shown it
        // stays 10, and 95 grows only to the 100 limit.
        if (fetchCount <= currentContentCount || (context.isActiveV6() && fetchCount > currentContentCount)) {
            fetchCount += kMaxPostsToFetch;
            if(fetchCount > kMaxPostsLimit) {
                fetchCount = kMaxPostsLimit;
            }
        }
        blog.setPostFetchCount(fetchCount);
        // Also resets the reset timestamp, so the eight-hour window in V5_getPostsRemotely does
        // not shrink the count straight back to ten.
        blog.setLastPostFetchReset(Calendar.getInstance().getTime());
        context.getDatabaseHelper().addBlog(blog);
        refreshPosts(context);
    }

    /**
     * A local draft is only removed from the database. A post that is on the server is deleted
     * there first. If the v6 client returns false, or the v5 call returns null or a fault map, a
     * TransientException is thrown and the local row stays.
     */
    public void deletePostRemotely(WebAccount account, Post post, SquareSpaceContext context) throws TransientException {
        Blog blog = account.getActiveBlog(context);

        if (!post.isLocalDraft()){
            if (account.isV6()) {
                ApiCommonDataClient client = new ApiCommonDataClient(context.getContext(), account, "");
                if (!client.DeletePost(post.getPostId())){
                    throw new TransientException("Delete failed");
                }
            } else {
                Object result = Rpc.callNoException("metaWeblog.deletePost", blog.getBlogId(), post.getPostId(), account.getUsername(), account.getPassword(), null);
                if (result == null || result instanceof Map) {
                    SquareSpaceActivityHelper.addErrorReport("ErrorError: in metaWeblog.deletePost: Return value is map", context.getContext(), result);
                    throw new TransientException("Delete failed");
                }
            }
        }
        DatabaseHelper dbHelper = context.getDatabaseHelper();
        dbHelper.deletePost(post);
    }

    /**
     * Resolves the active user and delegates to beginAddOrEditPostRemotely. Any failure, including
     * a TransientException, is wrapped in a new TransientException. On success the v5 path returns
     * false and the v6 path true.
     */
    public boolean addOrEditPostRemotely(Post post, SquareSpaceContext context, String collectionId) throws TransientException {
        boolean result;
        try {
            result = beginAddOrEditPostRemotely(context.getActiveUser(), post, context, collectionId);
        } catch (Exception e) {
            throw new TransientException(e);
        }

        return result;
    }

    /**
     * Builds the description of a v5 post and, when postParams is not null, also stores it there
     * under "description". imageHtmlString may already hold <img> tags for images the caller has
     * just uploaded. Text editing mode uses getSquarespaceDataRecord, and every other mode uses
     * getRawSquarespaceDataRecord. Post types outside text, image, link, quote and chat return
     * null and leave postParams unchanged.
     */
    protected String populateDescription(final EditingMode activeEditingMode, final Post post, final SquareSpaceContext context, final StringBuilder imageHtmlString, final Map<String, Object> postParams, final WebAccount account, List<ImageData> postRemoteImages) {
        String description = null;
        // Description
        if (activeEditingMode.Text == activeEditingMode) { // plain text editing mode
            if (post.getType() == Post.Type.text) {
                // For text posts, remote images are put before the body only if their path does
                // not already appear in it, so an image the body already shows is not added twice.
                String temp = CoreDataManager.getSquarespaceDataRecord(post, null, account, context);

                if (!postRemoteImages.isEmpty()) {

                    // Only add in images if they weren't in the description
                    for (ImageData id : postRemoteImages) {
                        if (!temp.contains(id.getFilePath())) {
                            imageHtmlString.append("<p><img class='").append(kKeyImageClassPrefix).append("' src='").append(id.getFilePath()).append("'/></p>");
                        }
                    }
                }

                imageHtmlString.append(temp);
                description = imageHtmlString.toString();
                if (postParams != null) {
                    postParams.put("description", description);
                }
            } else if (post.getType() == Post.Type.image) {
                // Image posts take only the data record; no <img> tags are added, and tags added
                // earlier to imageHtmlString are ignored.
                description = CoreDataManager.getSquarespaceDataRecord(post, null, account, context);
                if (postParams != null) {
                    postParams.put("description", description);
                }
            } else if (post.getType() == Post.Type.link || post.getType() == Post.Type.quote || post.getType() == Post.Type.chat) {
                if (!postRemoteImages.isEmpty()) {
                    for (ImageData id : postRemoteImages) {
                        imageHtmlString.append("<p><img class='").append(kKeyImageClassPrefix).append("' src='").append(id.getFilePath()).append("'/></p>");
                    }
                }
                // For link, quote and chat posts, every remote image tag goes in, unfiltered. The
                // collected HTML is passed into the data record as its second argument instead of
                // being placed in front of it.
                description = CoreDataManager.getSquarespaceDataRecord(post, imageHtmlString.toString(), account, context);
                if (postParams != null) {
                    postParams.put("description", description);
                }
            }
        } else {
            if (post.getType() == Post.Type.text) {
                String temp = CoreDataManager.getRawSquarespaceDataRecord(post, null, account, context);
                for (ImageData id : postRemoteImages) {
                    if (!temp.contains(id.getFilePath())) {
                        imageHtmlString.append("<p><img class='").append(kKeyImageClassPrefix).append("' src='").append(id.getFilePath()).append("'/></p>");
                    }
                }
                imageHtmlString.append(temp);
                description = imageHtmlString.toString();
                if (postParams != null) {
                    postParams.put("description", description);
                }
            } else if (post.getType() == Post.Type.image) {
                description = CoreDataManager.getRawSquarespaceDataRecord(post, null, account, context);
                if (postParams != null) {
                    postParams.put("description", description);
                }
            } else if (post.getType() == Post.Type.link || post.getType() == Post.Type.quote || post.getType() == Post.Type.chat) {

                for (ImageData id : postRemoteImages) {
                    imageHtmlString.append("<p><img class='").append(kKeyImageClassPrefix).append("' src='").append(id.getFilePath()).append("'/></p>");
                }
                if (postParams != null) {
                    // Builds the raw record twice from the same inputs, once for postParams and
                    // once for the return value.
                    postParams.put("description", CoreDataManager.getRawSquarespaceDataRecord(post, imageHtmlString.toString(), account, context));
                }
                return CoreDataManager.getRawSquarespaceDataRecord(post, imageHtmlString.toString(), account, context);
            }
        }
        return description;
    }

    /**
     * Saves a post to a v6 collection through ApiCommonDataClient.SaveBlog, with the body built by
     * MobilePostBody and any image upload done by Job.runImageUploadJob. When data is null, the
     * post's stored images (getImageData with false) are used. A save that fails is checked for a
     * login failure, reported, and thrown as a TransientException. A successful save stores the
     * post as no longer a local draft and refreshes posts.
     */
    public boolean V6_doAddOrEditPostRemotely(WebAccount account, Post post, Blog blog,
                                           final SquareSpaceContext context, String collectionId, List<ImageData> data) throws Exception {

        // If there's no "data" set, then just check whether or not there's an existing record. If
        // there is, upload the image

        if (data == null){
            data = post.getImageData(context, false);
        }
        boolean hasExtraImages = (data != null && !data.isEmpty());

        if (hasExtraImages) {
            // A save that carries images clears the item-refresh lock, so refreshPosts will start
            // the service again.
            Preferences.setItemRefreshLock(context.getContext(), false);
        }

        // Falls back through the post's blog id, then the supplied blog's id, then the account's
        // active blog id. When all three are null an Exception is thrown. It is not a
        // TransientException, because this code runs before the try block that wraps errors.
        if (collectionId == null){
            if (post.getBlogId() != null){
                collectionId = post.getBlogId();
                AppUtils.logI("Using post's blogId");
            }

            if (collectionId == null){
                if (blog.getBlogId() != null){
                    collectionId = blog.getBlogId();
                    AppUtils.logI("Using supplied blogId");
                }

                if (collectionId == null){
                    if (account.getActiveBlogId() != null){
                        collectionId = account.getActiveBlogId();
                        AppUtils.logI("Using account active blogId");
                    }

                    if (collectionId == null){
                        throw new Exception("No collection is supplied");
                    }
                }
            }
        }


        ApiCommonDataClient client = null;
        Date addedOn = post.getDateCreated();

        AppUtils.logI("Post Created at: " + addedOn.toString());
        String title = "";
        // A quote post's server title is its quote text; every other type uses its title.
        if (post.getType() == Post.Type.quote) {
            title = post.getQuote();
        } else {
            title = post.getTitle();
        }

        AppUtils.logI("post.getMetaContentType(): " + post.getMetaContentType());
        // The editing mode comes from the post's own metaContentType, else from the account's
        // setting, else Text.
        EditingMode activeEditingMode = post.getMetaContentType();
        if (activeEditingMode == null) {
            if (account.getActiveEditingMode() != null) {
                activeEditingMode = account.getActiveEditingMode();
            } else {
                activeEditingMode = EditingMode.Text;
            }
            AppUtils.logI("activeEditingMode: " + activeEditingMode.name());
        }
        String editingMode = Integer.toString(activeEditingMode.getIntType());

        List<Category> cats = post.getCategories(context);
        List<Tag> tags = post.getTags(context);

        List<String> categories = new ArrayList<String>();
        List<String> tags2 = new ArrayList<String>();
        for (Category cat : cats) {
            categories.add(cat.getDesc());
        }

        for (Tag tag : tags) {
            tags2.add(tag.getDesc());
        }


        String description = "";

        // Only HTML mode sends the raw record; every other mode gets the formatted one. The
        // description goes into the body JSON, not directly to SaveBlog.
        if (activeEditingMode != EditingMode.HTML) {
            description = CoreDataManager.getSquarespaceDataRecord(post, "", account, context);
        } else {
            description = CoreDataManager.getRawSquarespaceDataRecord(post, "", account, context);
        }

        try {
            String editorMode = Integer.toString(Integer.parseInt(editingMode) + 1);
            client = new ApiCommonDataClient(context.getContext(), account, collectionId);

            JSONArray body = MobilePostBody.makeSimpleBodyFrom(context, post, description);

            // data was filled from post.getImageData at the top when the caller passed null, so it
            // is null here only if that call returned null.
            if (data != null) {
                Job.runImageUploadJob(context, collectionId, post, data, body);
            }


            String id = null;


            // a numeric id means the post only exists locally
            try {
                Long.parseLong(post.getPostId());
                id = null;
                AppUtils.logI("New Post");
            } catch (Exception e) {
                id = post.getPostId();
                AppUtils.logI("Old post");
            }



            // The collection given to SaveBlog is the post's own blog id when it has one. The
            // resolved collectionId is used only when it has none, and the client above was still
            // built with collectionId.
            String cid = post.getBlogId();
            if (cid == null){
                cid = collectionId;
            }

            List<ImageData> existingData = post.getImageData(context, false);

            // publish only if the post is meant to be published and no stored images are left to upload
            boolean shouldPublish = (post.getStatus() == Post.PostStatus.publish &&  ((data != null) || existingData.isEmpty()));

            // stored images are still waiting to be uploaded
            boolean imageWaiting = ((data == null) && !existingData.isEmpty());

            boolean result = ApiCommonDataClient.SaveBlog(client, cid , id,
                    title,
                    post.getLink(),
                    addedOn, categories, null, true, shouldPublish,
                    body.toString(), tags2, post.getType().name(), imageWaiting, post.getUrl(), null);

            // The server's item id is read from the client after the save; only a new post below
            // uses it.
            final String serverPostId = client.getItemId();


            if (result) {
                // delete the current post
                if (post.isNew()) {

                    final Post innerPost = post;
                    final DatabaseHelper dh = context.getDatabaseHelper();
                    // In one transaction the row under the local id is deleted, the post takes the
                    // server id, and it is stored again as not a draft, so a failure cannot leave
                    // both rows or neither.
                    context.getDatabaseHelper().createTransactionManager().callInTransaction(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception
                        {
                            dh.deletePost(innerPost);
                            innerPost.setPostId(serverPostId);

                            innerPost.setLocalDraft(false);
                            dh.addPost(innerPost);
                            return null;
                        }
                    });
                } else {
                    post.setLocalDraft(false);
                    context.getDatabaseHelper().addPost(post);
                }
                refreshPosts(context);
                return true;
            } else {
                // Checks whether the failure was a login failure before the error report and the
                // exception.
                AccountManager.isLoginFailed(client, true, context);
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in save post - " + client.getError(), context.getContext(), result);
                throw new TransientException("Could not save post to server");
            }


        } catch (TransientException e) {
            // A TransientException passes through unchanged; any other exception is wrapped, so
            // callers only ever see TransientException from inside this try block.
            throw e;
        } catch (Exception e) {
            throw new TransientException(e);
        }
    }


    /**
     * Reloads the account from the database by id and uses that copy's active blog, so any unsaved
     * changes on the passed object are not used. v6 accounts go to V6_doAddOrEditPostRemotely with
     * no image list. v5 builds an XML-RPC parameter map, uploads new local images, then calls
     * metaWeblog.newPost or metaWeblog.editPost. The v5 path returns false on success.
     */
    public boolean beginAddOrEditPostRemotely(WebAccount account, final Post post, final SquareSpaceContext context,
                                           String selectedBlogId) throws Exception {
        AppUtils.logD("IMGDEBUG: Description Y: " + post.getDescription());
        AppUtils.logD("IMGDEBUG: Description N: " + post.getDescNoHtml());

        final Map<String, Object> postParams = new HashMap<String, Object>();
        WebAccount user = context.getDatabaseHelper().getUser(account.getWebAccountId());
        Blog blog = user.getActiveBlog(context);

        if(user.isV6()){
            return V6_doAddOrEditPostRemotely(user, post, blog, context, selectedBlogId, null);
        } else {

            // Post Date
            postParams.put("dateCreated", PostUtils.convertToEst(post.getDateCreated()));

            // Title
            if (post.getType() == Post.Type.quote) {
                postParams.put("title", post.getQuote());
            } else {
                postParams.put("title", post.getTitle());
            }

            AppUtils.logI("post.getMetaContentType(): " + post.getMetaContentType());
            EditingMode activeEditingMode = post.getMetaContentType();
            if (activeEditingMode == null) {
                if (user.getActiveEditingMode() != null) {
                    activeEditingMode = user.getActiveEditingMode();
                } else {
                    activeEditingMode = EditingMode.Text;
                }

                AppUtils.logI("activeEditingMode: " + activeEditingMode.name());
            }

            String editingMode = Integer.toString(activeEditingMode.getIntType());

            // getVals with true gives category names and with false gives tag names; both lists go
            // into the map as they are.
            List<String> cats = post.getVals(true, context);
            postParams.put("categories", cats);

            List<String> tags = post.getVals(false, context);
            postParams.put("tags", tags);

            if (post.getType() == Post.Type.image || post.getType() == Post.Type.text || post.getType() == Post.Type.link ||
                    post.getType() == Post.Type.quote || post.getType() == Post.Type.chat) {

                List<ImageData> localImages = post.getImageData(context, false);
                List<ImageData> remImages = post.getImageData(context, true);
                AppUtils.logI("Local Images:" + localImages.size());
                AppUtils.logI("Remote Images:" + remImages.size());
                // If there aren't any new images, just run editPost, otherwise upload the new ones,
                // check existing images, maybe edit, then editPost
                if (localImages.isEmpty() && remImages.isEmpty()) {
                    if (activeEditingMode.getIntType() == EditingMode.Text.getIntType()) {
                        postParams.put("description", CoreDataManager.getSquarespaceDataRecord(post, "", user, context));
                    } else {
                        postParams.put("description", CoreDataManager.getRawSquarespaceDataRecord(post, "", user, context));
                    }
                } else {

                    // The builder collects an <img> tag for each uploaded image, in upload order.
                    // populateDescription then adds remote images and the body to it.
                    StringBuilder imageHtmlString = new StringBuilder(localImages.size() * 40);
                    // Transform all local images to remote ones and keep track of them
                    if (!localImages.isEmpty()) {
                        int count = 1;
                        // Upload names use the post's creation time, not the time of upload. The
                        // second image of a post created at a given second is named
                        // "android-<yyyyMMddHHmmss>-2.jpg", so names inside one post stay
                        // distinct.
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        for (ImageData imageData : localImages) {
                            Map<String, Object> message = new HashMap<String, Object>();
                            message.put("index", count);
                            message.put("total", localImages.size());

                            // Images are scaled to the account's active size, or to 600 when none
                            // is set.
                            Integer imageSize = user.getActiveImageSize();
                            if (imageSize == null) {
                                imageSize = kDefaultSize;
                            }

                            Map<String, Object> imageParams = new HashMap<String, Object>();
                            byte[] bits = imageData.getImageData(context.getContext(), imageSize);
                            // When an image cannot be turned into bytes, an error report is filed
                            // and the whole save stops. Images uploaded before it stay on the
                            // server.
                            if (bits == null) {
                                SquareSpaceActivityHelper.addErrorReport("ErrorError: Bitmap cannot be transformed.", context.getContext());
                                throw new TransientException("Can't do it");
                            }

                            imageParams.put("type", "image/jpg");
                            imageParams.put("bits", bits);
                            String dateString = df.format(post.getDateCreated());
                            imageParams.put("name", "android-" + dateString + "-" + count + ".jpg");

                            XMLRPCClient client = Rpc.createRpcClient();
                            Object result;
                            try {
                                result = client.call("metaWeblog.newMediaObject", blog.getBlogId().toString(), user.getUsername(), user.getPassword(), imageParams);
                            } catch (XMLRPCException e) {
                                throw new TransientException(e);
                            }
                            if (result == null || !(result instanceof Map)) {
                                SquareSpaceActivityHelper.addErrorReport("ErrorError: in metaWeblog.newMediaObject: Return value is not map", context.getContext());
                                throw new TransientException("Can't do it");
                            } else {
                                // The returned url becomes the post's file and original url, so
                                // after several uploads the post points at the last image.
                                Map<?, ?> resultMap = (Map<?, ?>) result;
                                String url = (String) resultMap.get("url");
                                post.setFile(url);
                                post.setOriginalUrl(url);
                                imageHtmlString.append("<p><img class='").append(kKeyImageClassPrefix).append("' src='").append(url).append("'/></p>");
                            }
                            ++count;
                        }
                    }

                    populateDescription(activeEditingMode, post, context, imageHtmlString, postParams, user, remImages);
                }
            } else {
                if (activeEditingMode.getIntType() == EditingMode.Text.getIntType()) {
                    postParams.put("description", CoreDataManager.getSquarespaceDataRecord(post, "", user, context));
                } else {
                    postParams.put("description", CoreDataManager.getRawSquarespaceDataRecord(post, "", user, context));
                }
            }

            // Save / Publish the post
            XMLRPCClient request = Rpc.createRpcClient();
            try {

                // The server gets publish as the string "true" or "false", and the editing mode as
                // the enum's int type plus one.
                String publish = (post.getStatus() == Post.PostStatus.publish) ? "true" : "false";
                editingMode = Integer.toString(Integer.parseInt(editingMode) + 1);
                if (post.isNew()) {
                    String method = "metaWeblog.newPost";
                    Object result = request.call(method, blog.getBlogId(), user.getUsername(), user.getPassword(), postParams, publish, editingMode, null);

                    // editModes: postNumber, userName, password, Post, publish, editingMode, null)
                    if (result == null || result instanceof Map) {
                        SquareSpaceActivityHelper.addErrorReport("ErrorError: in " + method + ": Return value is map", context.getContext(), result);
                        throw new TransientException("Could not save post to server");
                    }
                    final String serverPostId = result.toString();

                    // delete the current post
                    final Post innerPost = post;
                    final DatabaseHelper dh = context.getDatabaseHelper();
                    // As in the v6 path, the local row is swapped for one under the server id
                    // inside a single transaction.
                    context.getDatabaseHelper().createTransactionManager().callInTransaction(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception
                        {
                            dh.deletePost(innerPost);
                            innerPost.setPostId(serverPostId);

                            innerPost.setLocalDraft(false);
                            dh.addPost(innerPost);
                            return null;
                        }
                    });
                } else {
                    String method = "metaWeblog.editPost";
                    // editPost takes the existing server post id where newPost took the blog id.
                    Object result = request.call(method, post.getPostId(), user.getUsername(), user.getPassword(), postParams, publish, editingMode, null);

                    // editModes: postNumber, userName, password, Post, publish, editingMode, null)
                    if (result == null || result instanceof Map) {
                        SquareSpaceActivityHelper.addErrorReport("ErrorError: in " + method + ": Return value is map", context.getContext(), result);
                        throw new TransientException("Could not save post to server");
                    }
                    post.setLocalDraft(false);
                    context.getDatabaseHelper().addPost(post);
                }
                refreshPosts(context);
                return false;

            } catch (TransientException e) {
                throw e;
            } catch (Exception e) {
                throw new TransientException(e);
            }
        }
    }

    /**
     * Returns the highest comment index for the blog the list shows. The list is sorted
     * descending by index and the first element is taken. It returns 0 when there is no such blog
     * or no comments.
     */
    public int availableCommentsCount(SquareSpaceContext context) {
        // Comments come from shownCollectionId's blog, not the active blog id.
        int commentIndex = 0;
        Blog blog = context.getDatabaseHelper().getBlog(shownCollectionId(context));
        if (blog != null) {
            List<Comment> comments = blog.getCommentsUnsorted(context);
            Collections.sort(comments, new Comparator<Comment>() {
                @Override
                public int compare(Comment first, Comment last) {
                    // Sorts by index descending: for indexes 2, 9 and 5 the first element has 9.
                    return last.getCommentIndex() - first.getCommentIndex();
                }
            });

            if (comments.size() > 0) {
                commentIndex = comments.get(0).getCommentIndex();
            }
        }

        return commentIndex;
    }

    /**
     * The active user's blog, or for v6 its collection: the default one, else the one the app
     * shows. The comments fetch makes its Blog row.
     */
    public String shownCollectionId(SquareSpaceContext context) {
        // For a v6 user with no default collection, the collection stored in Preferences is used.
        // A v5 user gets the default collection id even when it is null.
        String cid = context.getActiveUser().getDefaultCollectionId();
        if (context.getActiveUser().isV6() && cid == null){
            cid = Preferences.getActiveCollection(context.getContext());
        }
        return cid;
    }

    /**
     * Unlike fetchMorePosts, the count grows only once the shown count has reached it, on v5 and
     * v6 alike. A count of 30 with 30 shown becomes 40, with 25 shown it stays 30, and it never
     * goes past 100. The refresh then runs with markAsRead true for the given page.
     */
    public void fetchMoreComments(SquareSpaceContext context,
                                  int currentContentCount,
                                  int page) throws TransientException {
        String cid = shownCollectionId(context);
        Blog blog = context.getDatabaseHelper().getBlog(cid);
        // The blog for shownCollectionId must already be stored, because its count is read without
        // a null check.
        int fetchCount = blog.getCommentFetchCount();
        if (fetchCount <= currentContentCount) {
            fetchCount += kMaxCommentsToFetch;
            if(fetchCount > kMaxCommentsLimit) {
                fetchCount = kMaxCommentsLimit;
            }
        }
        blog.setCommentFetchCount(fetchCount);
        blog.setLastCommentFetchReset(Calendar.getInstance().getTime());
        context.getDatabaseHelper().addBlog(blog);
        RefreshComments.callService(context.getContext(), context.getActiveUserId(), true, cid, page);
    }

    /**
     * Marks every comment read and records a ReadComment for each, all in one transaction. A null
     * or empty list does nothing. A SQLException is only printed, so callers see no failure and
     * the whole batch is rolled back.
     */
    public void markCommentsAsRead(List<Comment> comments, final SquareSpaceContext context) {
        final DatabaseHelper dh = context.getDatabaseHelper();

        if (comments != null && !comments.isEmpty()) {

            try {
                final List<Comment> innerComments = comments;
                dh.createTransactionManager().callInTransaction(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        for (Comment comment : innerComments) {
                            comment.setRead(true);
                            dh.addComment(comment);

                            // A ReadComment is added only when none exists for the comment id, so
                            // marking a comment twice does not duplicate the row.
                            ReadComment loadComment = context.getDatabaseHelper().getReadComment(comment.getCommentId());
                            if (loadComment == null) {
                                ReadComment readComment = new ReadComment();
                                readComment.setCommentId(comment.getCommentId());
                                // the comment's own blog (v6: its collection), under which reads are looked up
                                readComment.setBlogId(comment.getBlogId());
                                dh.addReadComment(readComment);
                            }
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The single-comment form of markCommentsAsRead, without a transaction; a null comment is
     * ignored.
     */
    public void markCommentAsRead(Comment comment, SquareSpaceContext context) {
        if (comment != null) {
            DatabaseHelper dh = context.getDatabaseHelper();
            comment.setRead(true);
            dh.addComment(comment);

            ReadComment loadComment = context.getDatabaseHelper().getReadComment(comment.getCommentId());

            if (loadComment == null) {
                ReadComment readComment = new ReadComment();
                readComment.setCommentId(comment.getCommentId());
                readComment.setBlogId(comment.getBlogId());
                dh.addReadComment(readComment);
            }
        }
    }


    /**
     * A comment counts as read when a ReadComment exists for the pair of blog or collection id and
     * comment id; the account argument is not used in the lookup.
     */
    boolean commentIsRead(String commentId, WebAccount account, SquareSpaceContext context, String cid) {
        ReadComment readComment = context.getDatabaseHelper().getReadComment(cid, commentId);
        return readComment != null;
    }

    public boolean commentIsRead(String commentId, SquareSpaceContext context, String cid) {
        return commentIsRead(commentId, context.getActiveUser(), context, cid);
    }

    public void deleteCommentsRemotely(List<String> commentIds, boolean isSpam, SquareSpaceContext context) throws TransientException {
        beginDeleteCommentsRemotely(context.getActiveUser(), commentIds, isSpam, context);
    }

    /**
     * Deletes the comments on the server and, only after a success, from the local database. v6
     * uses ApiCommentClient. v5 sends squarespace.deleteComments with isSpam as "true" or "false".
     * A v5 failure is only reported, so the method returns normally with the local comments still
     * present.
     */
    void beginDeleteCommentsRemotely(WebAccount account, List<String> commentIds, boolean isSpam, SquareSpaceContext context) throws TransientException {
        Blog blog = account.getActiveBlog(context);


        boolean success = false;
        if (account.isV6()) {
            ApiCommentClient client = new ApiCommentClient(context);
            success = client.DeleteComments(commentIds, isSpam);

        } else {
            Map<?, ?> commentParams = buildCommentListParams(commentIds);

            String spamBOOL = Boolean.toString(isSpam);
            Object result = Rpc.callNoException("squarespace.deleteComments", blog.getBlogId(), commentParams, spamBOOL, account.getUsername(), account.getPassword());
            if (result == null || result instanceof Map) {
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in squarespace.deleteComments: Return value is map", context.getContext(), result);
            } else {
                success = true;
            }
        }

        if (success) {
            DatabaseHelper dh = context.getDatabaseHelper();
            dh.deleteComments(commentIds);
        }
    }

    /**
     * Wraps the ids in a map under "comments", the shape the v5 comment calls expect. An empty id
     * list gives an empty "comments" list.
     */
    protected Map<String, Object> buildCommentListParams(List<String> commentIds) {
        Map<String, Object> commentParams = new HashMap<String, Object>();
        List<String> cStrings = new ArrayList<String>(commentIds.size());
        for (String commentId : commentIds) {
            cStrings.add(commentId.toString());
        }
        commentParams.put("comments", cStrings);
        return commentParams;
    }

    /**
     * The approved flag is not passed on; every call goes to beginApproveCommentsRemotely, which
     * approves.
     */
    public void approveCommentsRemotely(List<String> commentIds, boolean approved, SquareSpaceContext context) throws TransientException {
        beginApproveCommentsRemotely(context.getActiveUser(), commentIds, context);
    }

    void beginApproveCommentsRemotely(WebAccount account, List<String> commentIds, SquareSpaceContext context) throws TransientException {

        boolean success = false;
        if (account.isV6()) {
            ApiCommentClient client = new ApiCommentClient(context);
            success = client.ApproveComments(commentIds);
        } else {
            Blog blog = account.getActiveBlog(context);

            Map<?, ?> commentParams = buildCommentListParams(commentIds);
            Object result = Rpc.callNoException("squarespace.approveComments", blog.getBlogId(), commentParams, account.getUsername(), account.getPassword());
            if (result == null || result instanceof Map) {
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in squarespace.approveComments: Return value is map", context.getContext(), result);
            } else {
                success = true;
            }
        }

        // After a remote success, each local comment is set to "approved" and read and saved, then
        // recorded as read. Every id must have a stored comment, because getComment's result is
        // used without a check.
        if (success) {
            DatabaseHelper dh = context.getDatabaseHelper();
            for (String commentId : commentIds) {
                Comment comment = dh.getComment(commentId);
                comment.setStatus("approved");
                comment.setRead(true);
                dh.addComment(comment);
                markCommentAsRead(comment, context);
            }
        }

    }

    /**
     * Posts a new comment or reply. On v6, a non-null comment makes this a reply: its id is the
     * parent, and its post type is the target. Without one, the target is a content item and no
     * parent is sent. On v5, the post id comes from the comment when given, else from postId. A
     * failure on either path is only reported; no exception is thrown.
     */
    public void addCommentRemotely(Comment comment, String commentContent, SquareSpaceContext context, String postId) throws TransientException {

        WebAccount account = context.getActiveUser();
        boolean success = false;
        if (account.isV6()) {
            ApiCommentClient client = new ApiCommentClient(context);
            success = client.CreateComment(commentContent, postId, comment != null ? comment.getPostType() : Constants.COMMENT_TARGET_CONTENTITEM, account.getLogin(), account.getUsername(),
                    comment != null ? comment.getCommentId() : null);

            if (!success) {
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in  squarespace.newComment: Return value is not true: " + client.getResult(), context.getContext(), null);
            }
        } else {

            Object result = Rpc.callNoException("squarespace.newComment", comment != null ? comment.getPostId() : postId, commentContent, account.getUsername(),
                    account.getPassword(), null);
            if (result == null || result instanceof Map) {
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in  squarespace.newComment: Return value is map", context.getContext(), result);
            }
        }
    }

    /**
     * These three remove the local categories, tags and image data keyed by the post's id; nothing
     * is sent to the server.
     */
    public void deletePostCategories(Post post, SquareSpaceContext context) {
        context.getDatabaseHelper().deleteCategoriesForPost(post.getPostId());
    }

    public void deletePostTags(Post post, SquareSpaceContext context) {
        context.getDatabaseHelper().deleteTagsForPost(post.getPostId());
    }

    public void deleteImageData(Post post, SquareSpaceContext context) {
        context.getDatabaseHelper().deleteImageDataForPost(post.getPostId());
    }

    public List<ImageSize> getImageSizes(WebAccount account, SquareSpaceContext context) {
        return account.getImageSizes(context);
    }

    /**
     * Renames and resizes a stored image size. When the account's active size equalled the old
     * value it follows the change: with active 600, editing 600 to 800 makes 800 active and saves
     * the account. Always returns true; an unknown id fails at getImageSizeForId's result.
     */
    public boolean editImagesSize(WebAccount account, int imageSizeId, int newSizeVal, String newName, SquareSpaceContext context) {
        DatabaseHelper dh = context.getDatabaseHelper();
        ImageSize imageSize = dh.getImageSizeForId(imageSizeId);
        Integer existingSizeVal = imageSize.getImageSize();
        imageSize.setImageSize(newSizeVal);
        imageSize.setName(newName);
        dh.updateImageSize(imageSize);

        if (account.getActiveImageSize().equals(existingSizeVal)) {
            account.setActiveImageSize(newSizeVal);
            dh.addUser(account);
        }

        return true;
    }

    /**
     * Returns false with no change when the account already has a size of this value. Otherwise it
     * stores the new size and makes it the account's active size.
     */
    public boolean addCustomImageSize(WebAccount account, int size, String name, SquareSpaceContext context) {
        DatabaseHelper dh = context.getDatabaseHelper();
        ImageSize checkSize = dh.getImageSize(account, size);
        if (checkSize != null) {
            return false;
        }

        ImageSize item = new ImageSize();
        item.setImageSize(size);
        item.setName(name);
        item.setWebAccountId(account.getWebAccountId());
        item.setOrderby(Calendar.getInstance().getTime());

        account.setActiveImageSize(size);
        dh.addUser(account);
        dh.addImageSize(item);

        return true;
    }

    /**
     * Acts only when exactly one stored size matches; zero or several matches return false and
     * change nothing. After the delete, an active size equal to the removed one moves to the last
     * entry of the account's remaining sizes. When no sizes remain, the active size goes back to
     * 600 whatever it was.
     */
    public boolean deleteCustomSize(WebAccount account, int size, SquareSpaceContext context) {
        boolean result = false;
        DatabaseHelper dh = context.getDatabaseHelper();

        List<ImageSize> imageSizes = dh.getImageSizes(account, size);
        if (imageSizes.size() == 1) {
            dh.deleteImageSize(imageSizes.get(0));

            List<ImageSize> sizes = dh.getImageSizesForAccount(account);
            if (sizes.size() > 0) {
                if (account.getActiveImageSize() == size) {
                    ImageSize lastItem = sizes.get(sizes.size() - 1);
                    account.setActiveImageSize(lastItem.getImageSize());
                    dh.addUser(account);
                }
            } else {
                account.setActiveImageSize(kDefaultSize);
                dh.addUser(account);
            }
            result = true;
        }

        return result;
    }

    /**
     * Works out which server generation a login belongs to and returns its user info. A stored v6
     * account logs in again. A username with an @ sign is tried as a v6 login and fails hard if
     * rejected. Any other username goes to the v5 XML-RPC call. The detected version is saved in
     * Preferences before the map is returned.
     */
    public Map<?,?> getUserInfoRemotely(String username, String password, String website_identifier, SquareSpaceContext context, WebAccount oldAccount) throws TransientException {
        Map ret = null;
        ApiAuthClient client = new ApiAuthClient(context.getContext());

        if (oldAccount != null && oldAccount.isV6()) {
            Preferences.setSquarespaceVersion(context.getContext(), 6);
            if (!client.Login(oldAccount)) {
                String error = client == null ? "" : client.getError();
                SquareSpaceActivityHelper.addErrorReport(error, context.getContext());
                throw new TransientException(error);
            }
            ret = client.getResultAsMap();
        }
        else {
            boolean isEmail = username.contains("@");

            if (isEmail && client.Login(username, password, website_identifier, true)) {
                AppUtils.logI("V6 Account identified");
                Preferences.setSquarespaceVersion(context.getContext(), 6);
                // A v6 login without a website identifier returns the list of sites, so a site can
                // be picked; with one, the login result map is returned.
                if (website_identifier == null){
                    ret = client.getSites();
                } else{
                    ret = client.getResultAsMap();
                }
            }

            else {
                if (isEmail) {
                    AppUtils.logI(client.getError());
                    String error = client == null ? "" : client.getError();
                    SquareSpaceActivityHelper.addErrorReport(error, context.getContext());
                    throw new TransientException(error);
                } else {
                    // Version 5 is recorded only when the v5 call returns a map. A null result
                    // returns null without a report here, while a TransientException is reported
                    // and thrown again.
                    try {
                        ret = V5_getUserInfoRemotely(username, password, context);
                        if (ret != null) {
                            Preferences.setSquarespaceVersion(context.getContext(), 5);
                        }
                    } catch (TransientException te) {
                        SquareSpaceActivityHelper.addErrorReport(te.getMessage(), context.getContext());
                        throw te;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Calls blogger.getUserInfo with an empty application key. A map with faultCode becomes null;
     * any other map gets "version" = 5 added. A non-map result is reported and returns null, and
     * an XMLRPCException becomes a TransientException.
     */
    protected Map<?,?> V5_getUserInfoRemotely(String username, String password, SquareSpaceContext context) throws TransientException {
        XMLRPCClient client = Rpc.createRpcClient();
        Object result = null;
        try {
            result = client.call("blogger.getUserInfo", "", username, password, null);
        } catch (XMLRPCException e) {
            throw new TransientException(e);
        }

        Map resultMap = null;
        if (result != null && result instanceof Map) {
            resultMap = (Map) result;
            if (resultMap.containsKey("faultCode")) {
                String faultString = (String)resultMap.get("faultString");
                resultMap = null;
            } else {
                resultMap.put("version", 5);
            }
        } else {
            SquareSpaceActivityHelper.addErrorReport("ErrorError: in blogger.getUserInfo: Return value is not Object[]", context.getContext());
        }

        return resultMap;
    }

    /**
     * Returns true only when the result is an Object[], the shape the v5 list calls return on
     * success. Null or any other value returns false, and callers file their own error report.
     */
    boolean checkAndReportFaultStringError(Object result) {
        if (result == null || !(result instanceof Object[])) {
            String faultString = result == null ? null : (String)((Map)result).get("faultString");
            return false;
        }
        return true;
    }

    public void getPostsRemotely(WebAccount account, SquareSpaceContext context, String collectionId) throws TransientException {
        AppUtils.logI("Account is: " + account.getWebAccountId() + " is v6: " + account.isV6());
        if (account.isV6()) {
            // For v6 with no collection, the active collection is read from Preferences. A numeric
            // value such as "12" is turned into a TransientException, and a non-numeric value such
            // as "abc" passes through. A null preference also passes, because parseInt(null)
            // throws NumberFormatException.
            if (collectionId == null) {
                collectionId = Preferences.getActiveCollection(context.getContext());
                // a numeric collection id is rejected
                try {
                    Integer.parseInt(collectionId);
                    throw new Exception("Invalid collectionId posted.");
                } catch (NumberFormatException e) {
                } catch (Exception e) {
                    throw new TransientException(e.getMessage());
                }
            }
            V6_getPostsRemotely(account, context, collectionId);
        } else {
            V5_getPostsRemotely(account, context);
        }
    }

    /**
     * Replaces the stored server posts of the active blog with metaWeblog.getRecentPosts results.
     * Local drafts are kept. A post that fails to parse is logged and skipped. Without an active
     * blog nothing happens, and every other failure becomes a TransientException.
     */
    public void V5_getPostsRemotely(final WebAccount account, final SquareSpaceContext context) throws TransientException {
        try {
            Blog blog = account.getActiveBlog(context);
            if (blog != null) {
                AppUtils.logI("getPostsRemotely for " + blog.getBlogId());
                Date dVal = blog.getLastPostFetchReset();
                double secondsSinceLastReset = diffSeconds(dVal);

                final Blog innerBlog = blog;
                final DatabaseHelper dh = context.getDatabaseHelper();
                // After more than eight hours since the last reset, the count goes back to ten
                // before the request. For example, 9 hours (32400 s) resets it, while 7 hours
                // keeps a count of 40. The reset time itself is not updated here.
                if (secondsSinceLastReset > (double)kPostFetchResetSeconds) {
                    blog.setPostFetchCount(kMaxPostsToFetch);
                    dh.addBlog(blog);
                }

                AppUtils.logD("Sending request metaWeblog.getRecentPosts");
                XMLRPCClient client = Rpc.createRpcClient();
                // The request is made before the transaction opens, so no database transaction
                // stays open during the network call.
                final Object result = client.call("metaWeblog.getRecentPosts", blog.getBlogId().toString(), account.getUsername(), account.getPassword(), blog.getPostFetchCount().toString());
                AppUtils.logD("Request complete");
                dh.createTransactionManager().callInTransaction(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception
                    {
                        if (checkAndReportFaultStringError(result)) {
                            Object[] objs = (Object[]) result;
                            // Only non-local posts are deleted, so drafts survive the full
                            // replacement that follows.
                            dh.deleteNonLocalPostsForBlog(innerBlog.getBlogId());
                            for (Object o : objs) {
                                try {
                                    final Map<?, ?> obj = (Map<?, ?>) o;
                                    final Post post = new Post();

                                    String postId = Rpc.s(obj.get("postid"));

                                    // Image rows for the incoming post id are cleared first, so
                                    // images found again below are not added a second time.
                                    dh.deleteImageDataForPost(postId);
                                    post.setPostId(postId);
                                    post.setIndex(Rpc.i(obj.get("post_index")));

                                    post.setDateCreated(Rpc.date(obj.get("dateCreated")));

                                    post.setStatus(Post.PostStatus.valueOf(Rpc.s(obj.get("post_status"))));

                                    post.setUserId(Rpc.s(obj.get("userid")));

                                    post.setLink(Rpc.s(obj.get("link")));
                                    post.setPermaLink(Rpc.s(obj.get("permaLink")));
                                    post.setLocalDraft(false);

                                    Map dataMap = CoreDataManager.parseDataRecord(obj, "description");
                                    String temp = (String) dataMap.get("type");
                                    // A record with no "type" becomes a text post; an unknown type
                                    // name throws and the post is skipped.
                                    Post.Type postType = temp == null ? Post.Type.text : Post.Type.valueOf(temp);
                                    post.setType(postType);

                                    post.setDescription(Rpc.s(dataMap.get("description")));
                                    post.setTitle(Rpc.s(dataMap.get("title")));

                                    post.setUrl(Rpc.s(dataMap.get("url")));
                                    post.setDialogue(Rpc.s(dataMap.get("dialogue")));
                                    post.setQuote(Rpc.s(dataMap.get("quote")));
                                    post.setSource(Rpc.s(dataMap.get("source")));

                                    Map map3 = CoreDataManager.parseDataRecord(obj, "metaContent");
                                    post.setMetaContent(Rpc.s(map3.get("metaContent")));
                                    post.setMetaContentType(EditingMode.fromIntType(Rpc.i(obj.get("metaContentType"))));


                                    // find any images in the content
                                    if (post.getType() == Post.Type.text || post.getType() == Post.Type.link || post.getType() == Post.Type.quote || post.getType() == Post.Type.chat) {
                                        // Make "wrapped top-tag"
                                        String htmlSourceToParse = "";
                                        // Images are searched in the raw "description" of
                                        // Text-mode posts and in the raw "metaContent" otherwise,
                                        // wrapped in one div so the parser sees a single root.
                                        if (post.getMetaContentType().equals(EditingMode.Text)) {
                                            htmlSourceToParse = "<div id='AndroidParseDoc'>" + Rpc.s(obj.get("description")) + "</div>";
                                        } else {
                                            htmlSourceToParse = "<div id='AndroidParseDoc'>" + Rpc.s(obj.get("metaContent")) + "</div>";
                                        }

                                        // Parse HTML
                                        HTMLParser htmlParser = new HTMLParser(htmlSourceToParse);

                                        // Process images
                                        if (htmlParser.getImageUrlArray().size() > 0) {
                                            ImageData imageData = null;
                                            for (String url : htmlParser.getImageUrlArray()) {
                                                imageData = new ImageData();
                                                imageData.setFilePath(url);
                                                imageData.setCreatedOn(Calendar.getInstance().getTime());
                                                imageData.setRemote(true);
                                                post.addImageDataObject(imageData, context);
                                            }

                                            // Remove images from Description
                                            if (post.getType() == Post.Type.quote) {
                                                dataMap.put("source", CoreDataManager.stripIMG(Rpc.s(dataMap.get("source"))));
                                            } else if (post.getType() == Post.Type.chat) {
                                                dataMap.put("dialogue", CoreDataManager.stripIMG(Rpc.s(dataMap.get("dialogue"))));
                                            } else {
                                                if (post.getMetaContentType().equals(EditingMode.Text)) {
                                                    dataMap.put("description", CoreDataManager.stripIMG(Rpc.s(dataMap.get("description"))));
                                                } else {
                                                    dataMap.put("description", CoreDataManager.stripIMG(Rpc.s(dataMap.get("description"))));
                                                    dataMap.put("metaContent", CoreDataManager.stripIMG(Rpc.s(dataMap.get("metaContent"))));
                                                }
                                            }
                                        }
                                    }

                                    if (post.getType() == Post.Type.image) {
                                        String filePath = Rpc.s(dataMap.get("file"));
                                        post.setFile(filePath);
                                        post.setOriginalUrl((String) map3.get("originalUrl"));
                                        // An empty path or the literal "(null)" adds no image row;
                                        // otherwise the path goes through fixRemoteUri before it
                                        // is stored.
                                        if (StringUtils.isNotEmpty(filePath) && !StringUtils.equals(filePath, "(null)")) {

                                            filePath = ActivityUtils.fixRemoteUri(filePath, account);

                                            ImageData imageData = new ImageData();
                                            imageData.setFilePath(filePath);
                                            imageData.setCreatedOn(Calendar.getInstance().getTime());
                                            imageData.setRemote(true);
                                            post.addImageDataObject(imageData, context);
                                        }
                                    }


                                    // The plain-text title and summary come from the fields each
                                    // type uses: dialogue for chat, quote and source for quote,
                                    // and title and description for text, image and link.
                                    if (post.getType() == Post.Type.chat) {
                                        post.setTitleNoHtml(CoreDataManager.stripHTML(Rpc.s(dataMap.get("title"))));
                                        post.setDescNoHtml(CoreDataManager.stripHTML(Rpc.s(dataMap.get("dialogue"))));
                                        post.setDescNoLineBreaks(CoreDataManager.convertLineBreaks(Rpc.s(dataMap.get("dialogue"))));
                                    } else if (post.getType() == Post.Type.quote) {
                                        post.setTitle((String) dataMap.get("quote"));
                                        post.setTitleNoHtml(CoreDataManager.stripHTML(Rpc.s(dataMap.get("quote"))));
                                        post.setDescNoHtml(CoreDataManager.stripHTML(Rpc.s(dataMap.get("source"))));
                                        post.setDescNoLineBreaks(CoreDataManager.convertLineBreaks(Rpc.s(dataMap.get("source"))));
                                    } else if (post.getType() == Post.Type.text || post.getType() == Post.Type.image || post.getType() == Post.Type.link) {
                                        post.setTitleNoHtml(CoreDataManager.stripHTML(Rpc.s(dataMap.get("title"))));
                                        if (dataMap.containsKey("description")) {
                                            post.setDescNoHtml(CoreDataManager.stripHTML(CoreDataManager.convertLineBreaks(Rpc.s(dataMap.get("description")))));
                                            post.setDescNoLineBreaks(CoreDataManager.convertLineBreaks(Rpc.s(dataMap.get("description"))));
                                        } else {
                                            post.setDescNoHtml("");
                                            post.setDescNoLineBreaks("");
                                        }

                                    } else {
                                        post.setTitleNoHtml("");
                                        post.setDescNoHtml(CoreDataManager.stripHTML(Rpc.s(obj.get("title"))));
                                    }

                                    post.setBlogId(innerBlog.getBlogId());
                                    // The post is stored before its categories and tags are
                                    // attached. Both lists must be arrays in the record; a missing
                                    // one throws and is caught by the per-post handler after the
                                    // post is saved.
                                    dh.addPost(post);
                                    AppUtils.logD("Post added:" + post.debugString());
                                    Object[] catsList = (Object[]) obj.get("categories");
                                    for (Object catString : catsList) {
                                        Category category = new Category();
                                        category.setDesc((String) catString);
                                        post.addCategoriesObject(category, context);
                                        AppUtils.logD("Added cat: " + category.getDesc());
                                    }
                                    Object[] tagsList = (Object[]) obj.get("tags");
                                    for (Object tagString : tagsList) {
                                        Tag tag = new Tag();
                                        tag.setDesc((String) tagString);
                                        post.addTagsObject(tag, context);
                                        AppUtils.logD("Added tag: " + tag.getDesc());
                                    }
                                } catch (Exception e) {
                                    AppUtils.logE("Problem loading post", e);
                                }
                            }

                            // The sync time is set only when the result parsed as a list, even if
                            // some posts were skipped.
                            innerBlog.setLastPostSync(Calendar.getInstance().getTime());
                            dh.addBlog(innerBlog);
                            AppUtils.logI("Blog posts loaded");
                        } else {
                            SquareSpaceActivityHelper.addErrorReport("ErrorError: in metaWeblog.getRecentPosts: Return value is not Object[]", context.getContext());
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            throw new TransientException(e);
        }
    }

    /**
     * Returns seconds from the given time until now. A null time counts as now, so it gives about
     * 0 and never triggers a reset. A time 9 hours ago gives 32400.0.
     */
    protected double diffSeconds(Date lastDateVal) {
        Date dVal = lastDateVal;
        if (dVal == null) {
            dVal = Calendar.getInstance().getTime();
        }
        long diff = Calendar.getInstance().getTime().getTime() - dVal.getTime();
        double secondsSinceLastReset = (double) diff / 1000.0;
        return secondsSinceLastReset;

    }

    public abstract void V6_getPostsRemotely(WebAccount account, SquareSpaceContext context, String collectionId) throws TransientException;

    /**
     * Replaces the active blog's default categories with the server list. A bad result is reported
     * and the stored ones are kept; without an active blog nothing happens.
     */
    public void getDefaultCategoriesRemotely(final WebAccount account,
                                             final SquareSpaceContext context) throws TransientException {

        Blog blog = account.getActiveBlog(context);
        if (blog != null) {
            Object result = Rpc.callNoException("metaWeblog.getCategories", blog.getBlogId().toString(), account.getUsername(), account.getPassword(), null);
            if (!checkAndReportFaultStringError(result)) {
                SquareSpaceActivityHelper.addErrorReport("ErrorError: in metaWeblog.getCategories: Return value is not Object[]", context.getContext());
            } else {
                DatabaseHelper dh = context.getDatabaseHelper();
                dh.deleteDefaultCategoriesForBlog(blog.getBlogId());

                Object[] objs = (Object[]) result;
                for (Object o : objs) {
                    Map obj = (Map) o;
                    DefaultCategory cat = new DefaultCategory();
                    cat.setDesc(Rpc.s(obj.get("description")));
                    cat.setRssUrl(Rpc.s(obj.get("rssUrl")));
                    cat.setHtmlUrl(Rpc.s(obj.get("htmlUrl")));
                    cat.setTitle(Rpc.s(obj.get("title")));
                    cat.setDefaultCategoryId(Rpc.i(obj.get("categoryid")));
                    cat.setBlogId(blog.getBlogId());
                    dh.addDefaultCategory(cat);
                }
            }
        }
    }

    /**
     * Only v5 accounts are checked; v6 and accounts with no active blog return false. It asks for
     * one comment with a fixed device token. It returns true when some returned id differs from
     * the newest stored comment's id, or when nothing is stored.
     */
    public boolean checkNewCommentsRemotely(SquareSpaceContext context, String userId, String collectionId) throws TransientException {
        Object result;
        DatabaseHelper dh = context.getDatabaseHelper();
        WebAccount account = dh.getUser(userId);
        if (!account.isV6()) {
            Blog blog = account.getActiveBlog(context);
            if (blog != null) {
                String deviceToken = "1234";
                result = Rpc.callNoException("squarespace.getComments", blog.getBlogId().toString(), account.getUsername(), account.getPassword(), deviceToken, "1");
                if (!checkAndReportFaultStringError(result)) {
                    SquareSpaceActivityHelper.addErrorReport("ErrorError: in squarespace.getComments: Return value is not Object[]", context.getContext());
                } else if (result instanceof Object[]) {
                    Comment comment = dh.getNewestCommentForBlog(blog.getBlogId());
                    Object[] commentObjects = (Object[]) result;
                    for (Object o : commentObjects) {
                        Map<?, ?> obj = (Map<?, ?>) o;
                        String commentId = Rpc.s(obj.get("comment_id"));
                        if (comment == null || !comment.getCommentId().equals(commentId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void getCommentsRemotely(SquareSpaceContext context, final String userId,
                                    boolean markAsRead, String collectionId, int page) throws TransientException {

        AppUtils.logI("getting for: " + collectionId);
        // Picks the path from the context's active user, not from the account named by userId.
        if (context.getActiveUser().isV6()){
            V6_getCommentsRemotely(context, userId, page, markAsRead, collectionId);
        } else {
            V5_getCommentsRemotely(context, userId, markAsRead, collectionId);
        }
    }


    public abstract void V6_getCommentsRemotely(SquareSpaceContext context, final String userId,
                                                int page, boolean markAsRead, String collectionId) throws TransientException;

    /**
     * Reloads the active blog's comments in two transactions, with the remote call between them.
     * The first reads the account and blog, restores the fetch count if it has expired, and
     * returns a snapshot, or null when there is no active blog. The second replaces the stored
     * comments with the result and works out each comment's read state.
     */
    public void V5_getCommentsRemotely(final SquareSpaceContext context, final String userId,
                                    final boolean markAsRead, String cid) throws TransientException {

        final DatabaseHelper dh = context.getDatabaseHelper();

        try {

            final CommentData tempData = (CommentData)dh.createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception
                {

                    WebAccount account = dh.getUser(userId);
                    Blog blog = account.getActiveBlog(context);

                    if (blog == null)
                    {
                        return null;
                    }

                    boolean shouldInitialize = false;

                    double secondsSinceLastReset = diffSeconds(blog.getLastCommentFetchReset());
                    // The count is reset only after eight hours and only when it is not already
                    // ten, which avoids a needless save.
                    if (secondsSinceLastReset > (double)kCommentFetchResetSeconds) {
                        if (blog.getCommentFetchCount().intValue() != kMaxCommentsToFetch) {
                            shouldInitialize = true;
                        }
                    }

                    if (shouldInitialize) {
                        blog.setCommentFetchCount(kMaxCommentsToFetch);
                        dh.addBlog(blog);
                    }
                    Integer max = blog.getCommentFetchCount();

                    return new CommentData(account, blog, max);
                }
            });

            if (tempData != null)
            {
                // The same fixed device token as checkNewCommentsRemotely, with the snapshot's
                // count as the number of comments to fetch.
                final Object result = Rpc.callNoException("squarespace.getComments", tempData.blog.getBlogId().toString(), tempData.account.getUsername(), tempData.account.getPassword(), "1234", tempData.max.toString());
                dh.createTransactionManager().callInTransaction(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception
                    {
                        Blog blog = tempData.blog;
                        if (!checkAndReportFaultStringError(result)) {
                            SquareSpaceActivityHelper.addErrorReport("ErrorError: in squarespace.getComments: Return value is not Object[]", context.getContext());
                        } else if (result instanceof Object[]) {
                            boolean existingComments = false;
                            List<Comment> blogComments = new ArrayList<Comment>();
                            blogComments = dh.getCommentsForBlog(blog.getBlogId());
                            Set<String> commentIds = new HashSet<String>();

                            // The ids already stored are remembered before the old rows are
                            // deleted, so the loop can tell which comments are new.
                            if (blogComments.size() > 0) {
                                existingComments = true;
                                for (Comment c : blogComments) {
                                    commentIds.add(c.getCommentId());
                                }
                                dh.deleteCommentsForBlog(blog.getBlogId());
                            }

                            Object[] objs = (Object[]) result;
                            for (Object o : objs) {
                                Map<?, ?> obj = (Map<?, ?>) o;
                                Comment comment = new Comment();
                                comment.setAuthor(Rpc.s(obj.get(kKeyCommentAuthor)));
                                comment.setAuthorEmail(Rpc.s(obj.get(kKeyCommentAuthorEmail)));
                                comment.setCommentId(Rpc.s(obj.get(kKeyCommentId)));
                                comment.setCommentIndex(Rpc.i(obj.get(kKeyCommentIndex)));
                                comment.setStatus(Rpc.s(obj.get(kKeyCommentStatus)));

                                comment.setContent(Rpc.s(obj.get(kKeyCommentDescription)));
                                comment.setPostId(Rpc.s(obj.get(kKeyCommentPostId)));
                                comment.setPostTitle(Rpc.s(obj.get(kKeyCommentPostTitle)));
                                comment.setDateCreated(Rpc.date(obj.get(kKeyCommentDateCreated)));

                                comment.setAuthor(Rpc.s(obj.get(kKeyCommentAuthor)));
                                comment.setEditingMode(false);

                                if (markAsRead) {
                                    // When marking as read on a first load with nothing stored,
                                    // every comment becomes read and gets a ReadComment row. With
                                    // stored comments, each takes its read state from the
                                    // ReadComment table.
                                    if (existingComments) {
                                        boolean read = commentIsRead(comment.getCommentId(), context,
                                                context.getActiveBlogId());
                                        comment.setRead(read);
                                    } else {
                                        comment.setRead(true);

                                        ReadComment readComment = new ReadComment();
                                        readComment.setBlogId(blog.getBlogId());
                                        readComment.setCommentId(comment.getCommentId());
                                        dh.addReadComment(readComment);
                                    }
                                } else {
                                    // Read state is looked up under the context's active blog id.
                                    // An unread comment whose id was not stored before shows a
                                    // notification and sends a "square.CommentsLoaded" broadcast,
                                    // once for each such comment.
                                    boolean read = commentIsRead(comment.getCommentId(), context,
                                            context.getActiveBlogId());
                                    comment.setRead(read);
                                    // create a notification if we are not marking as read and this is a new comment that hasnt been sent
                                    if (!read && !commentIds.contains(comment.getCommentId())) {
                                        ActivityUtils.displayNotification(context.getContext(), comment);
                                        context.getContext().sendBroadcast(new Intent("square.CommentsLoaded"));
                                    }
                                }
                                comment.setBlogId(blog.getBlogId());
                                dh.addComment(comment);
                                AppUtils.logD("Comment added:" + comment.debugString());
                            }

                            blog.setLastCommentSync(Calendar.getInstance().getTime());
                            dh.addBlog(blog);
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            throw new TransientException(e);
        }
    }

    /**
     * Carries the account, blog and comment count out of the first transaction of
     * V5_getCommentsRemotely into the remote call and the second transaction.
     */
    protected static class CommentData {
        WebAccount account;
        Blog blog;
        Integer max;

        protected CommentData(WebAccount account, Blog blog, Integer max) {
            this.account = account;
            this.blog = blog;
            this.max = max;
        }
    }

    /**
     * Adds one segment's "Search Queries" and "Referrers" key-count pairs to statsData under the
     * segment name. Both objects must be present and every count must be an Integer, or a
     * JSONException or ClassCastException ends the parse.
     */
    protected void fillStatsSegment(StatsData statsData, String segment, JSONObject data) throws JSONException {

        JSONObject segmentValues = (JSONObject)data.get("Search Queries");
        Iterator<?> keysIter = segmentValues.keys();
        while (keysIter.hasNext()) {
            String key = (String)keysIter.next();
            Integer count = (Integer)segmentValues.get(key);
            statsData.getSearchQueries().add(segment, key, count);
        }

        segmentValues = (JSONObject)data.get("Referrers");
        keysIter = segmentValues.keys();
        while (keysIter.hasNext()) {
            String key = (String)keysIter.next();
            Integer count = (Integer)segmentValues.get(key);
            statsData.getReferrers().add(segment, key, count);
        }
    }

    /**
     * Builds StatsData from either the v5 JSON statistics or the v6 reports. JSON and date parse
     * errors become TransientException. A v6 authorization failure sets the error field and
     * returns null.
     */
    public StatsData getStats(Context context, WebAccount account) throws TransientException {
        try {
            StatsData statsData = new StatsData();

            ApiStatisticsClient client = new ApiStatisticsClient(context, account);
            if (!account.isV6()) {
                JSONObject jobject = client.getV5Stats();

                String timestamp = (String)jobject.get("timestamp");
                Integer statusCode = (Integer)jobject.get("statusCode");
                Boolean success = (Boolean)jobject.get("success");

                statsData.setStatusCode(statusCode);
                statsData.setSuccess(success);
                statsData.setTimestamp(timestamp);

                JSONObject data = (JSONObject)jobject.get("data");
                JSONObject statistics = (JSONObject)data.get("statistics");
                JSONObject segments = (JSONObject)statistics.get("segments");

                // Four fixed segments are read by the names of the SegmentedPeriod values, and
                // each must be present in the response.
                JSONObject today = (JSONObject)segments.get(StatsData.SegmentedPeriod.TODAY.name());
                JSONObject twoDays = (JSONObject)segments.get(StatsData.SegmentedPeriod.TWO_DAYS.name());
                JSONObject threeDays = (JSONObject)segments.get(StatsData.SegmentedPeriod.THREE_DAYS.name());
                JSONObject week = (JSONObject)segments.get(StatsData.SegmentedPeriod.WEEK.name());

                fillStatsSegment(statsData, StatsData.SegmentedPeriod.TODAY.name(), today);
                fillStatsSegment(statsData, StatsData.SegmentedPeriod.TWO_DAYS.name(), twoDays);
                fillStatsSegment(statsData, StatsData.SegmentedPeriod.THREE_DAYS.name(), threeDays);
                fillStatsSegment(statsData, StatsData.SegmentedPeriod.WEEK.name(), week);

                JSONObject periods = (JSONObject)statistics.get("periods");

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                Iterator<String> periodKeyIter = periods.keys();
                while (periodKeyIter.hasNext()) {
                    String dateString = periodKeyIter.next();
                    // Only the first ten characters of each period key are parsed as yyyy-MM-dd,
                    // so any time part after the date is ignored; a key shorter than ten
                    // characters throws.
                    Date periodDate = df.parse(dateString.substring(0,10));
                    JSONObject vals = (JSONObject)periods.get(dateString);

                    Integer uniques = (Integer)vals.get("Uniques");
                    Integer feedSubscribers = (Integer)vals.get("Feed Subscribers");
                    Integer robots = (Integer)vals.get("Robots");
                    Integer pageViews = (Integer)vals.get("Page Views");

                    statsData.getUniques().addVal(periodDate, uniques);
                    statsData.getSubscribers().addVal(periodDate, feedSubscribers);
                    statsData.getRobots().addVal(periodDate, robots);
                    statsData.getPageViews().addVal(periodDate, pageViews);
                }

                return statsData;
            }

            // v6 statistics come from GetReports. Any failure other than an authorization failure
            // still returns data, with success false and status 500; a success gets 200. The
            // timestamp is the current time in milliseconds, as a string.
            if (client.GetReports()) {
                client.fillStatsSegment(statsData);
                statsData.setSuccess(true);
            } else {
                if (client.isAuthorizationFailed()) {
                    error = kErrorAuthorizationFail;
                    return null;
                } else {
                    statsData.setSuccess(false);
                }
            }
            statsData.setStatusCode(statsData.getSuccess() ? 200 : 500);
            statsData.setTimestamp(String.valueOf(System.currentTimeMillis()));


            return statsData;

        } catch (JSONException je) {
            throw new TransientException(je);
        } catch (ParseException pe) {
            throw new TransientException(pe);
        }
    }
}
