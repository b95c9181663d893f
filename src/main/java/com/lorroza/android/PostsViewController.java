/*
 * Manages the list of posts for one blog or collection: it loads posts from the local database,
 * sorts them, fills each row with a type icon and action panels, and starts server refreshes or
 * paged loads through AccountManager. The delete, sync and publish actions go through numbered
 * dialogs. Their confirm buttons read the post at selectIndexCurr and run a
 * LongRunningActivityProcess, which reports success or failure and then calls onStartDataReady to
 * reload. The activeBlogId field set by getData is the blog id later used for load-more and V6
 * refresh. load_limit counts refreshes until resetLoadFlags clears it.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.BaseContent;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.service.RemoteProcessHelper;
import com.lorroza.android.service.SendPost;
import com.lorroza.android.util.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PostsViewController extends AbstractTabbedHostActivity {

    /**
     * Ids passed to showDialog and dispatched in onCreateDialog; an id equal to one the base class
     * handles would be caught by this switch before reaching super.
     */
    private static final int DIALOG_DELETE = 12;
    private static final int DIALOG_SYNC = 13;
    private static final int DIALOG_PUBLISH = 14;
    private static final int DIALOG_TOO_COMPLEX = 15;
    /**
     * Set by getData and read by beginLoadMore and beginRefreshFromServer, so those act on
     * whatever blog the last load resolved.
     */
    private String activeBlogId;
    /**
     * Bound on refreshes: beginRefreshFromServer runs while load_limit is at most 10, so 11
     * refreshes (counts 0 through 10) pass between resets before further calls are ignored.
     */
    private static final int LOAD_LIMIT_MAX = 10;
    private int load_limit;

    @Override
    protected Integer getActiveTab() {
        return SquareSpaceActivityHelper.ICO_BAR_MANAGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.manage_posts);
        super.onCreate(savedInstanceState);
        // Clears the refresh counter and recomputes canGetMore before the refresh below can run.
        resetLoadFlags();
        WebAccount account = getActiveUser();
        // Only V6 accounts with no stored default collection id (the Dashboard may have set one on
        // the cached account alone, which the start-up refresh did not have) trigger an immediate
        // server refresh on create. A TransientException here is logged and otherwise ignored.
        if (account != null && account.isV6() && getDatabaseHelper().getUser(account.getWebAccountId()).getDefaultCollectionId() == null) {
            try {
                beginRefreshFromServer();
            } catch (TransientException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Recomputes paging state: more posts can be fetched unless the loaded list already holds at
     * least the available count or AccountManager.kMaxPostsLimit. For example, 25 available and 25
     * loaded gives canGetMore false. With no list yet (null), paging stays enabled.
     */
    @Override
    protected void resetLoadFlags() {
        int availablePostCount = getAvailableContentCount(this);
        AppUtils.logI("availablePostCount: " + availablePostCount);
        load_limit = 0;

        if ((contentArray != null) && (contentArray.size() >= availablePostCount || contentArray.size() >= AccountManager.kMaxPostsLimit)) {
            canGetMore = false;
        }
        else {
            canGetMore = true;
        }

        // The footer may not exist yet, so its fetching state is cleared only when present.
        if (listFooter != null)
            listFooter.setIsFetching(false);
    }

    /**
     * Counts posts for the collection id carried in the launching intent; callMe sets no such
     * extra, so on that path the lookup gets null.
     */
    @Override
    protected int getAvailableContentCount(SquareSpaceContext context) {
        return AccountManager.getInstance().availablePostsCount(context, this.getIntent().getStringExtra("collectionId"));
    }

    /**
     * Returns the active blog's posts from the database, or null when there is no account or no
     * blog id can be found; on V6 a missing active blog id falls back to the intent's collectionId
     * extra.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<BaseContent> getData() {
        AccountManager am = AccountManager.getInstance();

        activeBlogId = getActiveBlogId();
        if(isActiveV6() && activeBlogId == null){
            activeBlogId = getIntent().getStringExtra("collectionId");
        }
        List<BaseContent> returnList = null;

        if (am.hasAccounts(this) && activeBlogId != null) {

            AppUtils.logI("Start loading Blog posts loaded from db for " + activeBlogId);
            // The double cast through List<?> reinterprets the list type without building a new
            // list; it compiles only because generic types are erased.
            List<Post> posts = (List<Post>) (List<?>) getDatabaseHelper().getPostsForBlog(activeBlogId);
            AppUtils.logI("Blog posts loaded from db");
            // drafts first, then newest first
            Collections.sort(posts, new Comparator<Post>() {
                @Override
                public int compare(Post a, Post b) {

                    int retVal = 0;
                    Date bIndex = null;
                    Date aIndex = null;

                    // Draft status decides first: any display draft sorts ahead of any non-draft,
                    // whatever their dates.
                    if (a.isDisplayDraft() != b.isDisplayDraft()) {
                        if (a.isDisplayDraft()) {
                            retVal = -1;
                        }
                        else {
                            retVal = 1;
                        }
                    }
                    else {

                        bIndex = b.getDateCreated();
                        aIndex = a.getDateCreated();

                        // Within the same draft group, posts without a creation date go last, and
                        // two undated posts compare equal.
                        if (bIndex == null && aIndex == null) {
                            retVal = 0;
                        }
                        else if (aIndex == null) {
                            retVal = 1;
                        }
                        else if (bIndex == null) {
                            retVal = -1;
                        }
                        else {
                            // Comparing b to a reverses the order: if a was created after b, the
                            // result is negative and a sorts ahead.
                            retVal = bIndex.compareTo(aIndex);
                        }
                    }

                    return retVal;
                }
            });

            returnList = (List<BaseContent>) (List<?>) posts;
        }
        else {
            AppUtils.logI("no active blog id or account");
        }

        return returnList;
    }

    /**
     * Picks the tap action from the setting_posts_click_action preference: no value or an
     * unrecognised value opens the row's action menu, "Edit" opens the editor for the post and
     * "Preview" opens its page.
     */
    @Override
    protected void onListItemClicked(int position) {

        String currentClickMode = prefsRead.getString("setting_posts_click_action", null);

        if (currentClickMode == null) {
            showMenuInListItem(position);
            FlurryAgent.logEvent("Posts List - user wants to see the actions menu");
        }
        else {

            Post post_item = ((Post) contentArray.get(position));

            if ("Edit".equals(currentClickMode)) {
                clearSelected();
                PostViewController.callMe(this, null, post_item.getPostId(), null);
                FlurryAgent.logEvent("Posts List - user wants to edit the post");
            }
            else if ("Preview".equals(currentClickMode)) {
                previewPost(post_item);
            }
            else {
                showMenuInListItem(position);
                FlurryAgent.logEvent("Posts List - user wants to see the actions menu");
            }
        }
    }

    /**
     * Picks the type icon, using the draft variant for display drafts; unmatched types fall back
     * to the text icon. At most one draft marker shows: a local draft shows only the local marker
     * even if it is also a display draft.
     */
    @Override
    protected void fillRowBodyCustom(View v, BaseContent content) {
        Post post = (Post) content;
        int imageId;
        // The tag holds the holder made by getViewObjectsInstance and filled by
        // populateViewObjects, so this cast depends on that pairing.
        ViewPostSpecificObjects viewObjects = (ViewPostSpecificObjects) v.getTag();
        ImageView typeIcon = viewObjects.typeIcon;
        boolean is_row_draft = (post != null) ? post.isDisplayDraft() : false;

        Post.Type type = (post == null) ? Post.Type.text : post.getType();

        switch (type) {
        case text:
            imageId = is_row_draft ? R.drawable.ico_list_text_draft : R.drawable.ico_list_text;
            break;
        case image:
            imageId = is_row_draft ? R.drawable.ico_list_image_draft : R.drawable.ico_list_image;
            break;
        case link:
            imageId = is_row_draft ? R.drawable.ico_list_link_draft : R.drawable.ico_list_link;
            break;
        case quote:
            imageId = is_row_draft ? R.drawable.ico_list_quote_draft : R.drawable.ico_list_quote;
            break;
        case chat:
            imageId = is_row_draft ? R.drawable.ico_list_chat_draft : R.drawable.ico_list_chat;
            break;
        case audio:
            imageId = is_row_draft ? R.drawable.ico_list_audio_draft : R.drawable.ico_list_audio;
            break;
        default:
            imageId = is_row_draft ? R.drawable.ico_list_text_draft : R.drawable.ico_list_text;
            break;
        }

        typeIcon.setImageResource(imageId);

        ImageView draftIcon = viewObjects.draftIcon;
        ImageView draftLocalIcon = viewObjects.draftLocalIcon;

        int draftIconVisibility = View.GONE;
        int draftLocalIconVisibility = View.GONE;

        if (post.isLocalDraft()) {
            draftLocalIconVisibility = View.VISIBLE;
        }
        else if (post.isDisplayDraft()) {
            draftIconVisibility = View.VISIBLE;
        }

        draftIcon.setVisibility(draftIconVisibility);
        draftLocalIcon.setVisibility(draftLocalIconVisibility);
    }

    /**
     * Inflates a new row on each call and wires its action panels; the delete and publish panels
     * only open dialogs, and the post those dialogs act on is read later from selectIndexCurr, not
     * from this row's captured post.
     */
    @Override
    protected View fillRowLinks(LayoutInflater li, BaseContent content) {

        View v = li.inflate(R.layout.post_row, null);
        final Post post = (Post) content;

        v.findViewById(R.id.postDeletePanel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_DELETE);
            }
        });

        View edit = v.findViewById(R.id.postEditPanel);

        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clearSelected();
                // On V6 a post counts as too complex when its meta content equals this marker text
                // exactly, character for character; such posts get the warning dialog instead of
                // the editor.
                if (isActiveV6()
                        && "This post is to complex to edit on your phone. View and delete are allowed."
                                .equals(post.getMetaContent())) {
                    showDialog(DIALOG_TOO_COMPLEX);
                }
                else {
                    PostViewController.callMe(PostsViewController.this, null, post.getPostId(), null);
                    FlurryAgent.logEvent("Posts List - user wants to edit the post");
                }
            }
        });

        initViewLink(v, post);
        initPublishLink(v, post);
        initSyncLink(v, post);

        return v;
    }

    /**
     * Only posts that are neither a server draft nor a local draft show the View panel.
     */
    private void initViewLink(View v, final Post post) {

        View postViewLabel = v.findViewById(R.id.postViewPanel);

        postViewLabel
                .setVisibility((post.getStatus() == Post.PostStatus.draft || post.isLocalDraft()) ? View.GONE : View.VISIBLE);

        v.findViewById(R.id.postViewPanel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                previewPost(post);
            }
        });
    }

    /** The View action and the Preview click mode both open the post's page. */
    private void previewPost(Post post) {

        String url = post.getPermaLink();

        // On V6 a relative permalink gets a leading slash, e.g. "blog/post-1" becomes
        // "/blog/post-1"; links starting with "http" or "/" pass unchanged.
        if (isActiveV6() && url != null && !url.startsWith("http") && !url.startsWith("/")) {
            url = "/" + url;
        }
        // A null URL sets no_blog_url, so callMe shows the "No journal url" toast instead of
        // launching; the website identifier is sent only for V6 users, letting callMe expand
        // relative links.
        PreviewActivity.callMe(PostsViewController.this, url, false, url == null,
                getActiveUser().isV6() ? getActiveUser().getWebsiteIdentifier() : null);
        FlurryAgent.logEvent("Posts List - user wants to preview the post");
    }

    /**
     * The Publish panel is hidden once the status is publish; too-complex V6 posts get the warning
     * instead of the publish dialog.
     */
    private void initPublishLink(View v, final Post post) {

        View postViewLabel = v.findViewById(R.id.postPublishPanel);

        postViewLabel.setVisibility((post.getStatus() == Post.PostStatus.publish) ? View.GONE : View.VISIBLE);

        v.findViewById(R.id.postPublishPanel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isActiveV6()
                        && "This post is to complex to edit on your phone. View and delete are allowed.".equals(post.getMetaContent())) {
                    showDialog(DIALOG_TOO_COMPLEX);
                }
                else {
                    showDialog(DIALOG_PUBLISH);
                }
            }
        });

    }

    /**
     * Local drafts keep the panel as a sync action; every other post gets the same panel
     * relabelled and re-iconed as a comment action. Rows are freshly inflated, so each call starts
     * from the layout's sync defaults.
     */
    private void initSyncLink(View v, final Post post) {

        if (post.isLocalDraft()) {

            v.findViewById(R.id.postSyncPanel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_SYNC);

                }
            });
        }
        else {
            ((ImageView) v.findViewById(R.id.postSync)).setImageResource(R.drawable.opt_read_selector);
            ((TextView) v.findViewById(R.id.postSyncPanelLabel)).setText(R.string.comment);
            v.findViewById(R.id.postSyncPanel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isv6 = getActiveUser().isV6();
                    // V6 comments are addressed by collection id, other accounts by blog id.
                    NewCommentView.callMe(PostsViewController.this, post.getPostId(), isv6 ? post.getCollectionId() : post.getBlogId(), null);
                }
            });
        }
    }

    /**
     * Passes the number of posts already in the list along with the blog id resolved by the last
     * getData.
     */
    @Override
    protected void beginLoadMore() throws TransientException {
            AccountManager.getInstance().fetchMorePosts(this, contentArray.size(), activeBlogId);
    }

    /**
     * On V6 the stored blog's fetch count is raised to kMaxPostsToFetch and saved before the
     * refresh; a blog missing from the database is skipped. The refresh itself runs only while
     * load_limit allows, and each run increments it.
     */
    @Override
    protected void beginRefreshFromServer() throws TransientException {

        if (isActiveV6()) {
            Blog b = getDatabaseHelper().getBlog(activeBlogId);

            if (b != null) {
                b.setPostFetchCount(AccountManager.kMaxPostsToFetch);
                getDatabaseHelper().addBlog(b);
            }
        }

        if (load_limit <= LOAD_LIMIT_MAX) {
            ++load_limit;
            AccountManager.getInstance().refreshPosts(this);
        }
    }

    /**
     * Starts the list with no extras, so collection-id lookups read null, and with no transition
     * animation.
     */
    public static void callMe(Activity source) {
        Intent i;
        i = new Intent(source, PostsViewController.class);
        source.startActivity(i);
        source.overridePendingTransition(0, 0);
    }

    /**
     * Android's managed dialogs call this once per id and reuse the result on later showDialog
     * calls, which is why the confirm handlers read the selected row at click time rather than
     * capturing a post.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

        case DIALOG_DELETE:
            dialog = createDeleteDialog();
            break;

        case DIALOG_SYNC:
            dialog = createSyncDialog();
            break;
        case DIALOG_PUBLISH:
            dialog = createPublishDialog();
            break;
        case DIALOG_TOO_COMPLEX:

            dialog = new AlertDialog.Builder(this).setMessage("Sorry, you cannot modify this post on the phone yet because it may result in data loss.")

            .setCancelable(false)
                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Builds, shows and styles the delete confirmation; AlertDialog buttons exist only once the
     * dialog is shown, so the styling has to follow show.
     */
    private Dialog createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm").setPositiveButton("Delete post", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When offline, delete only warns and leaves the selection as it is.
                if (!hasNetworkAccess())
                    Toast.makeText(PostsViewController.this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
                else {

                    // selectIndexCurr must still point at the row whose action was tapped;
                    // clearSelected runs only after the post has been read.
                    Post post = (Post) contentArray.get(selectIndexCurr);
                    clearSelected();
                    DeletePostProc process = new DeletePostProc(post, true, true, null);
                    startLongRunningProcess(process);
                }
            }
        }).setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();

        alert.show();

        Button yes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);

        Button no = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);

        return alert;
    }

    /**
     * Same pattern as the delete dialog; confirming sends the selected post with draft status
     * (publish flag false).
     */
    private Dialog createSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm").setPositiveButton("Sync Post", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Post post = (Post) contentArray.get(selectIndexCurr);
                clearSelected();
                SyncPublishPostProc process = new SyncPublishPostProc(post, false, true, true, null);
                startLongRunningProcess(process);
            }
        }).setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();

        alert.show();

        Button yes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);

        Button no = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);

        return alert;
    }

    /**
     * Same as the sync dialog but with the publish flag true, so the post is sent with publish
     * status.
     */
    private Dialog createPublishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm").setPositiveButton("Publish Post", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Post post = (Post) contentArray.get(selectIndexCurr);
                clearSelected();
                SyncPublishPostProc process = new SyncPublishPostProc(post, true, true, true, null);
                startLongRunningProcess(process);
            }
        }).setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();

        alert.show();

        Button yes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);

        Button no = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);

        return alert;
    }

    /**
     * Deletes one post remotely; only a TransientException is caught, recorded in an error report
     * and turned into the error message.
     */
    private class DeletePostProc extends LongRunningActivityProcess {

        boolean error;
        Post post;

        private DeletePostProc(Post post, boolean showBusyIndicator, boolean autoCloseBusyIndicator,
                String busyIndicatorMessage) {
            super(showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
            this.post = post;
        }

        @Override
        public void runProcess() {
            try {
                AccountManager.getInstance().deletePostRemotely(getActiveUser(), post, PostsViewController.this);

            }
            catch (TransientException e) {
                SquareSpaceActivityHelper.addErrorReport(e, PostsViewController.this);
                error = true;
            }
        }

        @Override
        public void updateUi() {
            if (error)
                showError("Error deleting post.  Try again later.");
            else
                showInfo("Post deleted.");
            // Reloads the list whether or not the delete succeeded.
            onStartDataReady();
        }
    }

    /**
     * Sends one post with its status taken from the publsh flag. The status is set on the Post
     * object itself before sending, so the in-memory post keeps it even when sending fails.
     */
    private class SyncPublishPostProc extends LongRunningActivityProcess {

        boolean error;
        boolean publsh;
        Post post;

        private SyncPublishPostProc(Post post, boolean pulish, boolean showBusyIndicator, boolean autoCloseBusyIndicator,
                String busyIndicatorMessage) {
            super(showBusyIndicator, autoCloseBusyIndicator, busyIndicatorMessage);
            this.post = post;
            this.publsh = pulish;
        }

        @Override
        public void runProcess() {

            try {
                post.setStatus((publsh) ? Post.PostStatus.publish : Post.PostStatus.draft);
                String collectionId = null;
                // A failure reading the blog id is only logged; SendPost then gets a null
                // collection id.
                try {
                    collectionId = post.getBlogId();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                SendPost sp = new SendPost(post, collectionId);
                RemoteProcessHelper.sendProcess(PostsViewController.this, sp);
            }
            catch (Exception e) {
                SquareSpaceActivityHelper.addErrorReport(e, PostsViewController.this);
                error = true;
            }
        }

        @Override
        public void updateUi() {
            if (error)
                showError("Error " + (publsh ? "publishing" : "syncing") + " post.  Try again later.");
            else
                showInfo("Post " + (publsh ? "published" : "synchronized") + ".");

            onStartDataReady();
        }
    }

    @Override
    protected String[] notifyStrings() {
        return new String[] { "square.AddEditPost", "square.PostsLoaded" };
    }

    @Override
    protected Integer menuId() {
        return R.menu.comment_post_menu;
    }

    /**
     * Row holder extended with the two draft markers; fillRowBodyCustom casts each row's tag to
     * this type.
     */
    protected class ViewPostSpecificObjects extends ViewObjects {
        ImageView draftIcon;
        ImageView draftLocalIcon;
    }

    @Override
    protected ViewObjects getViewObjectsInstance() {
        return new ViewPostSpecificObjects();
    };

    /**
     * Fills the draft markers first, then lets the base class fill its own fields on the same
     * holder.
     */
    @Override
    protected void populateViewObjects(View view, ViewObjects objects) {
        ViewPostSpecificObjects viewPostSpecificObjects = (ViewPostSpecificObjects) objects;

        viewPostSpecificObjects.draftIcon = (ImageView) view.findViewById(R.id.draftIcon);
        viewPostSpecificObjects.draftLocalIcon = (ImageView) view.findViewById(R.id.draftLocalIconRow);

        super.populateViewObjects(view, objects);
    }
}
