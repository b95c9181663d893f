/*
 * Signs a user in to a site and copies that site's collections, posts and comments into the local
 * database. beginAddNewAccountRemotely fetches the user info, then sends it to v5 setup or to v6
 * setup depending on a stored preference. The v6 path fills a WebAccount from the reply's JSON,
 * refreshes its collections and then inserts or updates the account row. V6_getPostsRemotely and
 * V6_getCommentsRemotely each fetch one page for a collection, create a Blog row for the
 * collection when none exists, and write what they receive inside database transactions. When a
 * client reports a failed login, isLoginFailed opens the password-refresh screen.
 */
package com.lorroza.android.protoapp;

import android.content.Intent;

import com.lorroza.android.ActivityRefreshPassword;
import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.Category;
import com.lorroza.android.data.Comment;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.EditingMode;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.ReadComment;
import com.lorroza.android.data.Tag;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.MobilePostBody;
import com.lorroza.android.v6.api.ApiBaseClient;
import com.lorroza.android.v6.api.ApiCommentClient;
import com.lorroza.android.v6.api.ApiCommonDataClient;
import com.lorroza.android.v6.util.Collections;
import com.lorroza.android.v6.util.Preferences;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseAccountManager with the v6 versions of account setup and of post and comment
 * retrieval; the fetch limits, reset intervals and diffSeconds it uses come from the base class.
 */
public class AccountManager extends BaseAccountManager {
    /**
     * One shared instance is created when the class loads; getUsersBlogsRemotely calls
     * refreshCollections on this instance through getInstance rather than on this.
     */
    protected static AccountManager am = new AccountManager();

    public static AccountManager getInstance() {
        return am;
    }

    /**
     * Builds or refreshes a v6 account from the parsed user info. The entries "account",
     * "secureauthtoken", "site" and "permissions" must all be JSONObjects, and a missing one ends
     * in a TransientException. The entries "collections" and "collectionConfigs" may be null and
     * are passed on unchanged. When oldAccount is given, that same object is changed and saved in
     * place.
     */
    protected WebAccount v6_beginAddNewAccountRemotely(String username, WebAccount oldAccount,
            final SquareSpaceContext context, Map userInfo, String website_identifier)
            throws TransientException, JSONException {

        JSONObject acc = (JSONObject) userInfo.get("account");
        JSONObject token = (JSONObject) userInfo.get("secureauthtoken");
        JSONObject site = (JSONObject) userInfo.get("site");
        JSONObject permissions = (JSONObject) userInfo.get("permissions");
        JSONObject collections = (JSONObject) userInfo.get("collections");
        JSONObject collectionConfigs = (JSONObject) userInfo.get("collectionConfigs");
        // org.json's getString throws a JSONException for a missing key, so an absent "token",
        // "id", "siteTitle", "authenticUrl" or "displayName" leaves this method by an exception
        // rather than by the else branch.
        if ((token != null) && (acc != null) && (site != null) && (permissions != null)
                && (token.getString("token") != null)) {

            boolean hasAccounts = context.getDatabaseHelper().hasAccounts();

            WebAccount account;

            if (oldAccount == null) {
                account = new WebAccount();
            } else {
                account = oldAccount;
            }

            account.setIsV6(true);
            // The active blog is cleared and the password is stored as an empty string; the token
            // from the reply is the credential kept for this account.
            account.setActiveBlogId(null);
            account.setPassword("");
            account.setSiteId(site.getString("id"));
            account.setToken(token.getString("token"));
            account.setSiteName(site.getString("siteTitle"));
            // The site title field holds the website identifier the user entered, while the site
            // name holds the "siteTitle" value from the server.
            account.setSiteTitle(website_identifier);
            account.setUsername(acc.getString("displayName"));
            account.setLogin(username);
            account.setCollectionConfigs(collectionConfigs);
            account.setCollections(collections, false);
            account.setUrl(site.getString("authenticUrl"));
            account.setActiveEditingMode(EditingMode.Text);
            account.setActiveImageSize(kDefaultSize);
            account.setPushApprovedComments(true);
            account.setPushUnapprovedComments(true);
            account.setOrderBy(Calendar.getInstance().getTime());
            // The local account id of a new account is the current time in milliseconds as a
            // string; an existing account keeps its own, so its row is updated in place.
            if (oldAccount == null) {
                account.setWebAccountId(String.valueOf(System.currentTimeMillis()));
            }
            account.setV6AccountId(acc.getString("id"));
            account.setAdministrator(true);
            account.setWebsiteIdentifier(website_identifier);
            if (!hasAccounts) {
                context.setActiveUserId(account.getWebAccountId());
            }

            // With a null collectionId only refreshCollections runs. If that request succeeds, it
            // may already write the account with saveUserLocal before the insert or update below.
            getUsersBlogsRemotely(account, true, context, null);

            DatabaseHelper dbHelper = context.getDatabaseHelper();

            // A new account is inserted as a row; an existing account is updated under the id it
            // already has.
            if (oldAccount == null) {
                dbHelper.addUser(account);
            } else {
                dbHelper.saveUserLocal(account);
            }
            return account;

        } else {
            // Raised when the token, account, site or permissions part of the reply is missing.
            throw new TransientException("Site cannot be authenticated.");
        }

    }

    /**
     * Returns false only for a null account. For a v6 account it returns true whether or not the
     * collection refresh succeeded. A non-null collectionId only switches on the extra
     * beginGetBlogDataRemotely call; the id itself is not passed to it. Non-v6 accounts are
     * handled entirely by the v5 path.
     */
    public boolean getUsersBlogsRemotely(WebAccount account, boolean markAsRead,
            SquareSpaceContext context, String collectionId) throws TransientException {
        if (account == null) {
            return false;
        } else {
            if (account.isV6()) {
                getInstance().refreshCollections(context, account);
                if (collectionId != null) {
                    this.beginGetBlogDataRemotely(account, context, markAsRead);
                }
                return true;
            } else {
                return this.V5_getUsersBlogsRemotely(account, markAsRead, context);
            }
        }
    }

    /**
     * Returns null when the user info lookup yields nothing. Every exception, including a
     * TransientException raised inside, is wrapped in a new TransientException, so callers see one
     * exception type.
     */
    public WebAccount beginAddNewAccountRemotely(WebAccount oldAccount, String username,
            String password, String website_identifier, final SquareSpaceContext context)
            throws TransientException {
        try {
            WebAccount acc = null;
            Map userInfo = getUserInfoRemotely(username, password, website_identifier, context,
                    oldAccount);
            if (userInfo != null) {
                if (Preferences.isV6Toggled(context.getContext())) {
                    AppUtils.logI("V6 Account found.");
                    if (oldAccount == null) {
                        acc = new WebAccount();
                    } else {
                        acc = oldAccount;
                    }
                    acc.setIsV6(true);
                    acc.setWebsiteIdentifier(website_identifier);
                    // v6_beginAddNewAccountRemotely builds its own account from oldAccount, so the
                    // object prepared above is what gets returned only when there is no
                    // identifier. In that case it carries the site list from userInfo and is
                    // neither saved nor made active here.
                    if (website_identifier != null) {
                        acc = v6_beginAddNewAccountRemotely(username, oldAccount, context, userInfo,
                                website_identifier);
                    } else {
                        acc.setSites(userInfo);
                    }
                } else {
                    AppUtils.logI("V5 Account found.");
                    acc = v5_beginAddNewAccountRemotely(oldAccount, username, password, context,
                            userInfo);
                }
            } else {
                AppUtils.logI("Account cannot be added.");
            }
            return acc;
        } catch (Exception e) {
            throw new TransientException(e);
        }
    }

    /**
     * If GetCollections fails, the account is left as it was. Both JSON objects are read before
     * either setter runs, so a missing "collectionConfigs" changes nothing either. JSON errors are
     * only printed, never thrown.
     */
    public void refreshCollections(SquareSpaceContext context, WebAccount account) {
        ApiCommonDataClient client = new ApiCommonDataClient(context.getContext(), account, null);
        boolean status = client.GetCollections();
        if (status) {
            try {
                JSONObject collections = client.getResult().getJSONObject("collections");
                JSONObject collectionConfigs = client.getResult().getJSONObject("collectionConfigs");
                account.setCollectionConfigs(collectionConfigs);
                account.setCollections(collections, false);
                context.getDatabaseHelper().saveUserLocal(account);
                AppUtils.logI("Web Identifier: " + account.getWebsiteIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of items for a collection and stores them as posts of a local Blog. A null
     * collectionId falls back to the account's default collection. If that is also null, the
     * method does nothing, because parseInt(null) throws NumberFormatException and the cid check
     * below is then false.
     */
    @Override
    public void V6_getPostsRemotely(WebAccount account, final SquareSpaceContext context,
            String collectionId) throws TransientException {
        try {
            if (collectionId == null) {
                collectionId = account.getDefaultCollectionId();
            }
            try {
                // An id that parses as an integer, such as "12345", is rejected with a
                // TransientException. Any non-numeric id throws NumberFormatException here and is
                // allowed through.
                Integer.parseInt(collectionId);
                throw new Exception("Invalid collectionId posted.");
            } catch (NumberFormatException e) {
            } catch (Exception e) {
                throw new TransientException(e.getMessage());
            }

            // cid and blog are final copies so the transaction callback below can read them.
            final String cid = collectionId;
            if (cid != null) {
                Collections.Collection collection = account.getCollection(cid, true);
                AppUtils.logI("Refreshing for " + cid + " for " + account.getWebsiteIdentifier());

                DatabaseHelper dh = context.getDatabaseHelper();
                final Blog tblog = dh.getBlog(cid);
                Blog cblog = null;
                // A collection seen for the first time gets a Blog row named after the
                // collection's title. Its fetch-reset date is the epoch, the same fallback used
                // below when no date is stored.
                if (tblog == null) {
                    cblog = new Blog();
                    cblog.setBlogId(cid);
                    cblog.setUserId(account.getWebAccountId());
                    cblog.setName(collection.title);
                    cblog.setLastPostFetchReset(new Date(0));
                    dh.addBlog(cblog);
                } else {
                    cblog = tblog;
                }
                // the collection's path, which the preview resolves against the site
                cblog.setUrl(collection.fullUrl);
                final Blog blog = cblog;
                AppUtils.logI("V6 getPostsRemotely for " + cid + ": " + blog.toDebugString());
                Date d = blog.getLastPostFetchReset();
                if (d == null) {
                    d = new Date(0);
                }
                // Restart paging when the last reset is more than eight hours old
                double j = diffSeconds(d);
                // Resetting to 10 makes the next page computation restart at page 1.
                if (j > kPostFetchResetSeconds) {
                    // Only the post fetch count changes here and is saved; the stored reset date
                    // itself is not updated in this method.
                    AppUtils.logD("Reset Blog Fetch Time: " + j + " - " + blog.getLastPostFetchReset());
                    blog.setPostFetchCount(kMaxPostsToFetch);
                    dh.addBlog(blog);
                }

                ApiCommonDataClient client = new ApiCommonDataClient(context.getContext(), account,
                        cid);
                // Categories and tags are kept on the blog as JSON text, and a null reply keeps
                // the earlier text. These values are written only by the addBlog at the end of the
                // transaction, so they are not saved when GetItems fails.
                JSONArray data = client.GetCollectionCategories();
                if (data != null) {
                    blog.setCategories(data.toString());
                }
                data = client.GetCollectionTags();
                if (data != null) {
                    blog.setTags(data.toString());
                }
                final int defMaxPageLimit = 10;
                // The page number is the stored fetch count divided by the page size. For example,
                // a count of 10 gives page 1, a count of 30 gives page 3, and a count of 5 gives
                // page 0.
                final int page = blog.getPostFetchCount().intValue() / defMaxPageLimit;
                if (client.GetItems(page, defMaxPageLimit)) {
                    AppUtils.logD("Request complete for page " + page + " ...." + blog.getPostFetchCount());
                    // The page's deletes and inserts run in a single transaction. Errors in single
                    // items are caught inside the loop, but an exception outside it, such as a
                    // missing "items" array, leaves call and reaches the outer catch.
                    dh.createTransactionManager().callInTransaction(new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            JSONArray items = client.getResult().getJSONArray("items");
                            // Only on page 1 are the blog's non-local posts deleted first, so the
                            // first page replaces what was stored while later pages add to it.
                            if (page == 1) {
                                AppUtils.logD("Deleting current comment");
                                dh.deleteNonLocalPostsForBlog(blog.getBlogId());
                            }
                            int size = 0;
                            // At most defMaxPageLimit items are stored per call even if the
                            // server returns more.
                            if (items.length() > defMaxPageLimit) {
                                size = defMaxPageLimit;
                            } else {
                                size = items.length();
                            }
                            for (int i = 0; i < size; i++) {
                                JSONObject obj = items.getJSONObject(i);
                                try {
                                    String recordTypeLabel = obj.getString("recordTypeLabel");
                                    // Items whose recordTypeLabel is not in the supported set are
                                    // passed over without logging.
                                    if (Constants.getSupportedTypes().contains(recordTypeLabel)) {
                                        JSONArray tags = obj.optJSONArray("tags");
                                        JSONArray cats = obj.optJSONArray("categories");
                                        Post post = new Post();
                                        String postId = obj.getString("id");
                                        // The post's stored image data is removed before its body
                                        // is parsed again below.
                                        dh.deleteImageDataForPost(postId);
                                        post.setPostId(postId);
                                        post.setIndex(obj.optInt("displayIndex"));
                                        // A missing "addedOn" gives 0 from optLong, so the
                                        // creation date becomes the epoch.
                                        long d = obj.optLong("addedOn");
                                        post.setDateCreated(new Date(d));
                                        post.setStatus(Post.PostStatus.getStatus(obj.getInt("workflowState")));
                                        post.setUserId(account.getWebAccountId());
                                        post.setCollectionId(cid);
                                        post.setLikes(obj.getInt("likeCount"));
                                        post.setPermaLink(obj.getString("fullUrl"));
                                        post.setLocalDraft(false);
                                        post.setLink(obj.optString("urlId"));
                                        post.setUrl(obj.optString("url"));
                                        post.setTitle(obj.optString("title"));
                                        post.setSource(obj.optString("source"));
                                        post.setQuote(obj.optString("quote"));
                                        try {
                                            post.setType((recordTypeLabel == null) ? Post.Type.text
                                                    : Post.Type.valueOf(recordTypeLabel));
                                        } catch (Exception e) {
                                            AppUtils.logI("Ignore type: " + recordTypeLabel);
                                            // Skip types without a matching Post.Type.
                                            continue;
                                        }
                                        post.setDialogue("");

                                        // getJSONObject throws when "body" is missing, and the
                                        // catch at the end of the loop then skips the item with a
                                        // logged error.
                                        JSONObject body = obj.getJSONObject("body");
                                        if (body != null) {
                                            post.setDescription(body.toString());
                                            post.setOriginalBody(body.toString());
                                            // If parsing fails or yields no text body, the meta
                                            // content and the no-line-break text are replaced with
                                            // a fixed notice. originalBody still holds the raw
                                            // body JSON.
                                            try {
                                                MobilePostBody b = new MobilePostBody(body);
                                                post.setMetaContent(b.getTextBody());
                                                post.setDescNoHtml(CoreDataManager.stripHTML(b.getTextBody()));
                                                post.setDescription(b.getTextBody());
                                                post.setDescNoLineBreaks(CoreDataManager.stripHTML(b.getTextBody()));
                                                if (b.getTextBody() == null) {
                                                    throw new Exception();
                                                }
                                                b.addImageArrayBody(context, post,
                                                        Constants.Endpoint.getBase(account
                                                                .getWebsiteIdentifier()));
                                            } catch (Exception e) {
                                                AppUtils.logD("Cannot parse body: \n " + body);
                                                post.setMetaContent("This post is to complex to edit on your phone. View and delete are allowed.");
                                                post.setDescNoLineBreaks("This post is to complex to edit on your phone. View and delete are allowed.");
                                            }

                                            post.setMetaContentType(EditingMode.Text);
                                        }

                                        // For quote posts the title becomes the quote and the meta
                                        // content becomes the source. A missing "quote" or
                                        // "source" throws, and the item is skipped.
                                        if (post.getType() == Post.Type.quote) {
                                            post.setTitle(obj.getString("quote"));
                                            post.setMetaContent(obj.getString("source"));
                                        } else if (post.getType() == Post.Type.image) {
                                        }
                                        // Chat posts get no plain-text title. Text, image and link
                                        // posts get their title with HTML removed. Every other
                                        // type, such as quote, gets an empty plain title and its
                                        // title, stripped of HTML, as the plain description.
                                        if (post.getType() != Post.Type.chat) {
                                            if (post.getType() == Post.Type.text
                                                    || post.getType() == Post.Type.image
                                                    || post.getType() == Post.Type.link) {
                                                post.setTitleNoHtml(CoreDataManager.stripHTML(post.getTitle()));
                                            } else {
                                                post.setTitleNoHtml("");
                                                post.setDescNoHtml(CoreDataManager.stripHTML(post.getTitle()));
                                            }
                                        }
                                        post.setBlogId(blog.getBlogId());
                                        dh.addPost(post);
                                        // Tag and category rows point to the post by id and are
                                        // added only after the post itself has been stored.
                                        if (tags != null) {
                                            for (int k = 0; k < tags.length(); k++) {
                                                dh.addTag(new Tag(tags.getString(k), post
                                                        .getPostId()));
                                            }
                                        }
                                        if (cats != null) {
                                            for (int k = 0; k < cats.length(); k++) {
                                                dh.addCategory(new Category(cats.getString(k), post
                                                        .getPostId()));
                                            }
                                        }
                                        AppUtils.logD("Post added:" + post.debugString());
                                    }
                                } catch (Exception e) {
                                    AppUtils.logE("Problem loading post", e);
                                }
                            }
                            // The sync time is set and the blog is saved once per page, after all
                            // items, including any that were skipped.
                            blog.setLastPostSync(Calendar.getInstance().getTime());
                            dh.addBlog(blog);
                            AppUtils.logI("Blog posts loaded");
                            return null;
                        }
                    });

                } else {
                    // When the failure is a failed login, isLoginFailed opens the password screen.
                    // Any other failure is recorded as an error report.
                    if (!isLoginFailed(client, true, context)) {
                        SquareSpaceActivityHelper.addErrorReport("Error: invalid return from client.",
                                context.getContext());
                    }
                }
            }
        } catch (Exception e) {
            throw new TransientException(e);
        }
    }

    /**
     * Returns true whenever the client reports a failed login, whatever sendBoardCast is. Only
     * when the flag is set does it start ActivityRefreshPassword with the active user's login, id
     * and identifier. FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an
     * activity is started from a context that is not an Activity.
     */
    public static boolean isLoginFailed(ApiBaseClient client, boolean sendBoardCast,
            SquareSpaceContext context) {
        if (client.isLoginFailed()) {
            if (sendBoardCast) {
                Intent i = new Intent(context.getContext(), ActivityRefreshPassword.class);
                i.putExtra("EXTRA_LOGIN", context.getActiveUser().getLogin());
                i.putExtra("EXTRA_ID", context.getActiveUser().getWebAccountId());
                i.putExtra("EXTRA_IDENTIFIER", context.getActiveUser().getWebsiteIdentifier());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getContext().startActivity(i);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs two transactions. The first ensures a Blog row exists for the collection and settles
     * its comment fetch count. The second fetches one page of comments and stores them. A null
     * collectionId does nothing, and a numeric one is rejected as in V6_getPostsRemotely.
     */
    @Override
    public void V6_getCommentsRemotely(final SquareSpaceContext context,
            String userId, final int page, boolean markAsRead, final String collectionId) throws TransientException {
        final DatabaseHelper dh = context.getDatabaseHelper();
        final WebAccount account = dh.getUser(userId);
        if (collectionId != null) {
            try {
                try {
                    Integer.parseInt(collectionId);
                    throw new Exception("Invalid collectionId posted.");
                } catch (NumberFormatException e) {
                } catch (Exception e) {
                    throw new TransientException(e.getMessage());
                }

                // A new Blog row starts with epoch sync and reset dates and a comment fetch count
                // of 0.
                BaseAccountManager.CommentData cd = (BaseAccountManager.CommentData) dh.createTransactionManager().callInTransaction(
                    new Callable<Object>() {
                        public Object call() throws Exception {
                            Blog blog = dh.getBlog(collectionId);
                            if (blog == null) {
                                blog = new Blog();
                                blog.setBlogId(collectionId);
                                blog.setLastPostSync(new Date(0));
                                blog.setLastCommentFetchReset(new Date(0));
                                blog.setLastCommentSync(new Date(0));
                                blog.setUserId(account.getWebAccountId());
                                blog.setCommentFetchCount(0);
                                dh.addBlog(blog);
                            }
                            Date last_reset = blog.getLastCommentFetchReset();
                            if (blog.getCommentFetchCount() == null) {
                                blog.setCommentFetchCount(0);
                            }
                            if (last_reset == null) {
                                last_reset = new Date(0);
                            }
                            // Restart paging when the last reset is more than eight hours old
                            if (diffSeconds(last_reset) > kCommentFetchResetSeconds && blog.getCommentFetchCount().intValue() != kMaxCommentsToFetch) {
                                // The count is written only when it differs from
                                // kMaxCommentsToFetch, which avoids a needless save. The resulting
                                // count is carried in CommentData together with the account and
                                // the blog.
                                blog.setCommentFetchCount(kMaxCommentsToFetch);
                                dh.addBlog(blog);
                            }
                            Integer max = blog.getCommentFetchCount();
                            return new CommentData(account, blog, max);
                        }
                    });
                if (cd != null) {
                    dh.createTransactionManager().callInTransaction(new Callable<Object>() {
                        // This state is set by call before addComments runs. It holds whether the
                        // blog had stored comments before this fetch and the ids of those
                        // comments, which decide read state and notifications.
                        private boolean hadExistingComments;
                        private HashSet<String> existingComments;

                        // Stores every comment in the array. A comment that fails to parse is
                        // printed and skipped, and the rest continue.
                        private void addComments(boolean withUnmoderated, JSONArray remote_comments) {
                            final int length = remote_comments.length();
                            for (int i = 0; i < length; i++) {
                                try {
                                    JSONObject obj = remote_comments.getJSONObject(i);
                                    JSONObject comment_obj = obj.getJSONObject("comment");
                                    Comment comment = new Comment();
                                    String email = comment_obj.optString("authorEmail");
                                    String name = comment_obj.optString("authorName");
                                    comment.setPostId(obj.getString("targetId"));
                                    comment.setPostTitle(obj.getString("targetName"));
                                    comment.setPostType(obj.getInt("targetType"));
                                    if (email == null) {
                                        email = "";
                                    }
                                    if (name == null) {
                                        name = "";
                                    }
                                    comment.setAuthor(name);
                                    comment.setWithUnmoderated(withUnmoderated);
                                    comment.setAuthorEmail(email);
                                    // The index set just below uses the server's total and this
                                    // array's length. For example, a total of 57 on page 2 with 20
                                    // comments gives 57 - 20 - 0 = 37 for the first comment and 18
                                    // for the last.
                                    comment.setCommentId(comment_obj.getString("id"));
                                    // its place in the site's list, newest highest, as v5's
                                    // comment_index: the reply has the total
                                    comment.setCommentIndex(client.getCount() - (page - 1) * length - i);
                                    comment.setLikes(comment_obj.getInt("likeCount"));
                                    String url = obj.optString("targetCollectionUrlId");
                                    // optString returns an empty string rather than null for a
                                    // missing key, so whether a post URL is built depends on
                                    // whether "targetUrlId" is present.
                                    if (url != null && obj.has("targetUrlId")) {
                                        comment.setPostUrl(Constants.Endpoint.getURL(context.getContext(), "/" + url + "/" + obj.getString("targetUrlId"), account.getWebsiteIdentifier()));
                                    }
                                    // A deleted comment's status is left unset on the comment
                                    // rather than stored as a string.
                                    if (comment_obj.getInt("status") != Constants.COMMENT_STATUS_DELETED) {
                                        comment.setStatus(String.valueOf(comment_obj.getInt("status")));
                                    }
                                    // "rawData" is preferred and "body" is the fallback. If both
                                    // are missing, the comment is skipped by the outer catch.
                                    try {
                                        comment.setContent(comment_obj.getString("rawData"));
                                    } catch (Exception e) {
                                        comment.setContent(comment_obj.getString("body"));
                                    }
                                    comment.setDateCreated(new Date(comment_obj.getLong("addedOn")));
                                    comment.setEditingMode(false);
                                    // Comments written by this account's own member id always end
                                    // up read.
                                    boolean markNewAsRead = false;
                                    String user = comment_obj.optString("memberAccountId");
                                    String me = account.getV6AccountId();
                                    if (user != null && user.equals(me)) {
                                        markNewAsRead = true;
                                    }
                                    if (markAsRead || markNewAsRead) {
                                        // A blog with no stored comments has every fetched comment
                                        // marked read and recorded as a ReadComment, so a first
                                        // fetch raises no notifications. Otherwise the stored read
                                        // records decide.
                                        if (hadExistingComments) {
                                            boolean read = commentIsRead(comment
                                                    .getCommentId(), context, blog.getBlogId());
                                            comment.setRead(read);
                                        } else {
                                            comment.setRead(true);
                                            ReadComment readComment = new ReadComment();
                                            readComment.setBlogId(blog.getBlogId());
                                            readComment.setCommentId(comment.getCommentId());
                                            dh.addReadComment(readComment);
                                        }
                                        if (markNewAsRead) {
                                            comment.setRead(true);
                                        }
                                    } else {
                                        // An unread comment whose id was not stored before this
                                        // fetch raises a notification and a
                                        // "square.CommentsLoaded" broadcast, once for each such
                                        // comment.
                                        boolean read = commentIsRead(comment
                                                .getCommentId(), context, blog.getBlogId());
                                        comment.setRead(read);
                                        if (!read) {
                                            if (!existingComments.contains(comment.getCommentId())) {
                                                ActivityUtils.displayNotification(context.getContext(),
                                                        comment);
                                                context.getContext().sendBroadcast(
                                                        new Intent("square.CommentsLoaded"));
                                            }
                                        }
                                    }
                                    comment.setBlogId(blog.getBlogId());
                                    dh.addComment(comment);

                                    AppUtils.logD("Comment added:" + comment.debugString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        private Blog blog;
                        private ApiCommentClient client;

                        // Even when GetAllComments fails, processing continues with whatever
                        // getComments returns. A null result leaves the stored comments and the
                        // last sync time untouched.
                        public Object call() throws Exception {
                            blog = cd.blog;
                            client = new ApiCommentClient(context);
                            if (!client.GetAllComments(page, collectionId, Constants.COMMENT_SORT_NEWEST_FIRST, null)) {
                                isLoginFailed(client, true, context);
                                SquareSpaceActivityHelper.addErrorReport("Could not retrieve comments from server",
                                        context.getContext());
                            }
                            JSONArray remote_comments = client.getComments();
                            if (remote_comments != null) {
                                hadExistingComments = false;
                                List<Comment> comments = dh.getCommentsForBlog(cd.blog.getBlogId());
                                existingComments = new HashSet<String>();

                                // The existing ids are captured before page 1 deletes the blog's
                                // comments, so comments that were already stored do not notify
                                // again when they are re-added.
                                if (comments.size() > 0) {
                                    hadExistingComments = true;
                                    for (Comment c : comments) {
                                        existingComments.add(c.getCommentId());
                                    }
                                    if (page == 1) {
                                        dh.deleteCommentsForBlog(blog.getBlogId());
                                    }
                                }

                                addComments(false, remote_comments);
                                // Unmoderated comments are fetched only with page 1 and are stored
                                // with withUnmoderated set to true.
                                if (page == 1) {
                                    if (client.GetUnmoderatedComments()) {
                                        remote_comments = client.getComments();
                                        if (remote_comments != null) {
                                            addComments(true, remote_comments);
                                        }
                                    }
                                }

                                // The comment sync time is updated only when comments were
                                // received.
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
    }
}
