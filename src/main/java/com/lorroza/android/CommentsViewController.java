/*
 * An Android activity that lists the comments of the active blog, read from the local database by
 * getData. For V6 accounts with no blog id, it uses the collection stored in preferences instead.
 * Each row has a check box that adds or removes the comment's id in checkedItems.
 * manageCommentButtons then shows or hides the bottom approve/spam/delete bar. A confirmed bulk or
 * single-row action builds a CommentProcs process and hands it to startLongRunningProcess. Its
 * mDone callback clears the selection and reloads the list. beginRefreshFromServer resets paging
 * to page 1, and each beginLoadMore asks for the next page.
 */
package com.lorroza.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.BaseContent;
import com.lorroza.android.data.Comment;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.ViewGroupResizeHierarchyChangeListener;
import com.lorroza.android.v6.util.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * This view controller shows a list of comments.
 * 
 * "Manage Comments"
 * 
 */

public class CommentsViewController extends AbstractTabbedHostActivity {

    public static final int COMMENT_NOTIFY_ID = 881234;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. An id the superclass also
     * uses would never reach super.onCreateDialog, because these cases are matched first.
     */
    private static final int DIALOG_DELETE = 12;
    private static final int DIALOG_SPAM = 13;

    // member variables for multi-edit
    public static String APPROVE = "APPROVE";
    /**
     * Mode strings passed to showAlert, which compares them ignoring case. Each value must differ
     * from the others even when case is ignored.
     */
    public static String SPAM = "SPAM";
    public static String DELETE = "DELETE";

    /**
     * Holds the multi-edit bar while it is shown. The hierarchy listener set in onResume animates
     * its size when the bar is added or removed.
     */
    private FrameLayout multiButtonContainer;
    /**
     * Inflated once in onCreate with no parent. The same view instance is added to and removed
     * from the container each time.
     */
    private View multiEditButtons;
    /**
     * True while multiEditButtons is a child of the container. It keeps addView from running
     * twice, since a view can have only one parent, and limits removeView to when the bar was
     * added.
     */
    private boolean buttonsAdded;
    private Button commentDelete;
    private Button commentSpam;
    private Button commentApprove;

    /**
     * Filled by getData. It is null when there is no account or no blog or collection id can be
     * found.
     */
    private List<Comment> comments;

    /**
     * Ids of the checked comments. It is kept outside the row views, so recycled rows restore
     * their check state from it in fillRowBodyCustom.
     */
    private final List<String> checkedItems = new ArrayList<String>();

    /**
     * Set true by showButtons and false by hideButtons, so it follows whether the bar is
     * displayed.
     */
    public boolean modeCheck = false;

    /**
     * Completion callback passed to every CommentProcs process started here.
     */
    private final CommentProcs.Done mDone = new CommentProcs.Done() {

        // a comment process has finished, reload the data
        public void imDone() {

            // The selection is emptied before the reload. Rows drawn afterwards start unchecked,
            // and ids of deleted comments are not carried into the new list.
            checkedItems.clear();
            onStartDataReady();
        }
    };

    // the list first shows page 1, from the start-up refresh or a refresh
    private int page = 1;

    /**
     * canGetMore turns false once the loaded list reaches the available count or
     * kMaxCommentsLimit. Example: 40 available and 40 loaded gives false; 25 loaded and below the
     * limit gives true. With no list yet, canGetMore is true.
     */
    protected void resetLoadFlags() {

        int availableCommentCount = getAvailableContentCount(this);
        AppUtils.logI("availableCommentCount: " + availableCommentCount);

        if (contentArray != null && (contentArray.size() >= availableCommentCount || contentArray.size() >= AccountManager.kMaxCommentsLimit)) {
            canGetMore = false;
        } else {
            canGetMore = true;
        }

        // The footer's fetching state is turned off whenever the flags are recomputed.
        if (listFooter != null)
            listFooter.setIsFetching(false);
    }

    protected Integer getActiveTab() {
        return SquareSpaceActivityHelper.ICO_BAR_MANAGE;
    }

    /**
     * Find all of the selected comments.
     */
    private List<Comment> findSelectedComments() {

        // Results follow the order of comments, not the order of checking. Checked ids with no
        // matching comment are skipped.
        final List<Comment> out = new ArrayList<Comment>();
        for (final Comment p : comments) {
            if (checkedItems.contains(p.getCommentId())) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.manage_comments);
        super.onCreate(savedInstanceState);

        // Inflated with no parent. showButtons attaches it to multiButtonContainer later.
        multiEditButtons = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comments_view_multi_edit_buttons, null);

        commentDelete = (Button) multiEditButtons.findViewById(R.id.commentDelete);
        commentSpam = (Button) multiEditButtons.findViewById(R.id.commentSpam);
        commentApprove = (Button) multiEditButtons.findViewById(R.id.commentApprove);

        // None of the three buttons acts directly. Each opens the confirmation in showAlert with
        // its mode, and the work starts only on OK.
        commentDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showAlert(DELETE);
            }
        });
        commentSpam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showAlert(SPAM);
            }
        });
        commentApprove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showAlert(APPROVE);
            }
        });

        multiButtonContainer = (FrameLayout) findViewById(R.id.multi_edit_buttons_container);
        // Sets the initial canGetMore from the counts before any list data is loaded.
        resetLoadFlags();

        // V6 accounts without a default collection refresh from the server right away
        WebAccount account = getActiveUser();
        // Only V6 accounts without a stored default collection (the Dashboard may have set one on
        // the cached account alone) refresh at once. A TransientException here is printed and
        // onCreate carries on.
        if ( account != null && account.isV6() && getDatabaseHelper().getUser(account.getWebAccountId()).getDefaultCollectionId() == null) {
            try {
                beginRefreshFromServer();
            } catch (TransientException e) {
                e.printStackTrace();
            }
        }
        
    }

    protected void onResume() {
        super.onResume();
        // resize the container when the multi-edit buttons are added or removed
        final ViewGroupResizeHierarchyChangeListener resizeAnimation = new ViewGroupResizeHierarchyChangeListener(multiButtonContainer, 100);
        // A new listener replaces any earlier one on every resume.
        multiButtonContainer.setOnHierarchyChangeListener(resizeAnimation);

    }

    /**
     * Takes the number of comments selected and returns the matching spelling.
     * 
     * @param sizeOfChecked How many comments are selected
     * @return the singular form for exactly one, otherwise the plural form
     */
    private String getCountSpelling(int sizeOfChecked, String singular, String plural) {
        // Example: 0 selected gives "comments", 1 gives "comment", 3 gives "comments".
        return (sizeOfChecked != 1) ? plural : singular;
    }

    /**
     * manages the alert dialog used for the multi-edit system.
     * 
     * @param mode APPROVE, SPAM, DELETE
     */
    protected void showAlert(final String mode) {

        // If mode matches none of the three constants, msg and title stay null and the dialog
        // shows neither.
        String msg = null;
        String title = null;
        // Example: with 2 selected in DELETE mode, the title becomes "Delete comments?".
        String countOfComments = getCountSpelling(checkedItems.size(), "comment", "comments");

        // set dialog window's message and title according to currently selected state
        if (mode.equalsIgnoreCase(DELETE)) {
            msg = "Are you sure you want to delete the " + checkedItems.size() + " selected " + countOfComments + "?";
            title = "Delete " + countOfComments + "?";
        } else if (mode.equalsIgnoreCase(APPROVE)) {
            msg = "Are you sure you want to approve the " + checkedItems.size() + " selected " + countOfComments + "?";
            title = "Approve " + countOfComments + "?";
        } else if (mode.equalsIgnoreCase(SPAM)) {
            msg = "Are you sure you want to mark the " + checkedItems.size() + " selected " + countOfComments + " as spam?";
            title = "Mark " + countOfComments + "?";
        }

        // create dialog window
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            // if user agrees
            public void onClick(DialogInterface dialog, int which) {
                // Network access is checked when OK is pressed, not when the dialog opens. On
                // failure only a toast is shown, and the selection is kept.
                if (!hasNetworkAccess()) {
                    // display an error message as a toast
                    Toast.makeText(CommentsViewController.this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
                } else {
                    // start updating server if desired action is DELETE,	   
                    if (mode.equalsIgnoreCase(DELETE)) {
                        // findSelectedComments runs at the moment OK is pressed, so the process
                        // gets the selection current at that time.
                        final CommentProcs.AbstractCommentProc process = new CommentProcs.DeleteCommentProc(findSelectedComments(), CommentsViewController.this, mDone, true, true, null);
                        startLongRunningProcess(process);
                        // ...or approve all selected comments
                    } else if (mode.equalsIgnoreCase(APPROVE)) {
                        final CommentProcs.AbstractCommentProc process = new CommentProcs.ApproveCommentProc(findSelectedComments(), CommentsViewController.this, mDone, true, true, null);
                        startLongRunningProcess(process);
                        // ...or mark all selected comments as spam
                    } else if (mode.equalsIgnoreCase(SPAM)) {
                        final CommentProcs.AbstractCommentProc process = new CommentProcs.SpamCommentProc(findSelectedComments(), CommentsViewController.this, mDone, true, true, null);
                        startLongRunningProcess(process);
                    }
                }
            }
        });
        // if user changes mind
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancelling does nothing, so the selection and the bar stay as they were.
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        // set message and create dialog based upon previous builder
        builder.setMessage(msg);
        final android.app.AlertDialog myalert = builder.create();
        // Touching outside the dialog dismisses it, just as Cancel does.
        myalert.setCanceledOnTouchOutside(true);
        // actually show the dialog
        myalert.show();

        // AlertDialog creates its buttons only once it is shown, so the styling has to come after
        // myalert.show().
        final Button yes = myalert.getButton(android.app.Dialog.BUTTON_POSITIVE);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);
        final Button no = myalert.getButton(android.app.Dialog.BUTTON_NEGATIVE);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);

    }

    /**
     * Called when the Activity knows it has data and can display it.
     */
    @Override
    protected void dataLoaded() {

        // Recomputes the bar against the freshly loaded comments, using whatever ids are still in
        // checkedItems.
        manageCommentButtons();
    }

    @Override
    protected int getAvailableContentCount(SquareSpaceContext ctx) {
        return AccountManager.getInstance().availableCommentsCount(ctx);
    }

    /**
     * Returns all comments of the active blog.
     */
    @Override
    protected List<BaseContent> getData() {

        AccountManager am = AccountManager.getInstance();
        if (am.hasAccounts(this)) {
            String blogId = getActiveBlogId();
            // When there is no blog id, a V6 user falls back to the collection id saved in
            // Preferences.
            if ((blogId == null) && (getActiveUser().isV6())) {
                blogId = Preferences.getActiveCollection(this);
            }
            if (blogId != null) {
                comments = getDatabaseHelper().getCommentsForBlog(blogId);
            } else {
                comments = null;
            }
        } else {
            comments = null;
        }
        // A List<Comment> is not a List<BaseContent>, so the cast goes through the raw List type.
        // The elements are the same objects, and a null list is returned as null.
        return (List<BaseContent>) (List) comments;
    }

    /**
     * Display the buttons at the bottom of the screen for multi-edit actions. If there are no comments to approve, hide that button.
     * 
     * @param checked number of checked comments
     * @param notApproved number of checked comments that are not approved
     */
    private void showButtons(int checked, int notApproved) {

        modeCheck = true;
        clearSelected();

        // The approve button shows only if at least one checked comment is unapproved. Example:
        // with 3 checked and all approved, it is hidden.
        if (notApproved > 0) {
            commentApprove.setVisibility(View.VISIBLE);
        } else {
            commentApprove.setVisibility(View.GONE);
        }

        // Redraws the rows so they reflect modeCheck.
        refreshListView();

        // Only the first call adds the bar and fades it in. Later calls while it is shown just
        // update the approve button.
        if (!buttonsAdded) {
            buttonsAdded = true;
            multiButtonContainer.addView(multiEditButtons);
            multiEditButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_slow));
        }
    }

    /**
     * Hide the buttons down at the bottom of the screen for multi-edit actions.
     */
    private void hideButtons() {

        modeCheck = false;
        clearSelected();
        // A failure while removing the bar is only logged, and the list is still refreshed below.
        try {
            if (buttonsAdded) {
                buttonsAdded = false;
                multiButtonContainer.removeView(multiEditButtons);
            }
        } catch (Exception e) {
            AppUtils.logE("Error removing buttons", e);
        }
        refreshListView();
    }

    /**
     * When the user selects an item from the list, show the actions menu or read the comment, depending on the click setting.
     */
    @Override
    protected void onListItemClicked(final int entryID) {
        // The setting decides the click action. "Read" opens the comment, while null or any other
        // value opens the actions menu.
        String clickAction = prefsRead.getString("setting_comments_click_action", null);
        if (clickAction == null) {
            showMenuInListItem(entryID);
            FlurryAgent.logEvent("Comments List - user wants to see the actions menu");
        } else if ("Read".equals(clickAction)) {
            clearSelected();
            // entryID is used as the index into contentArray.
            final Comment p = ((Comment) contentArray.get(entryID));
            CommentReadController.callMe(this, p.getCommentId(), false, false, p.getBlogId());
            FlurryAgent.logEvent("Comments List - user wants to read the comment");
        } else {
            // any other setting shows the actions menu
            showMenuInListItem(entryID);
            FlurryAgent.logEvent("Comments List - user wants to see the actions menu");
        }
    }

    /**
     * Specialized row view fill routine, required to show the check-box
     * 
     * on row access, the rowBody gets filled with custom/additional data.
     */
    protected void fillRowBodyCustom(final View v, final BaseContent c) {

        // fill the checkbox in
        final ViewCommentSpecificObjects viewObjects = (ViewCommentSpecificObjects) v.getTag();
        // The tag holds the ViewCommentSpecificObjects filled by populateViewObjects for this row.
        final CheckBox check = viewObjects.check;
        check.setVisibility(View.VISIBLE);

        final Comment p = (Comment) c;

        // The old listener is removed before setChecked. On a recycled row, restoring the state
        // would otherwise fire the listener of a different comment and add, remove or save the
        // wrong id.
        check.setOnCheckedChangeListener(null);
        if (p != null && checkedItems.contains(p.getCommentId())) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }

        // The new listener captures c, the comment this row now shows.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Comment p = (Comment) c;

                if (p != null) {
                    if (isChecked) {
                        checkedItems.add(p.getCommentId());
                    } else {
                        checkedItems.remove(p.getCommentId());
                    }

                    // Re-evaluates the bar after every toggle. Unchecking the last box hides the
                    // bar.
                    manageCommentButtons();

                    // Passes p to db.addComment on a background thread, so the database write
                    // stays off the UI thread.
                    final AsyncTask<Object, ?, ?> task = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(final Object... arg0) {
                            final DatabaseHelper db = (DatabaseHelper) arg0[0];
                            final Comment p = (Comment) arg0[1];
                            db.addComment(p);
                            return null;
                        }
                    };
                    task.execute(getDatabaseHelper(), p);

                }
            }
        });

        // not approved? then lets show an icon that indicates this
        final ImageView pendingIcon = viewObjects.pendingIcon;
        // The pending icon shows when the comment is not approved, or when there is no comment.
        pendingIcon.setVisibility((p != null && p.isApproved()) ? View.GONE : View.VISIBLE);

        // has comment been read? if not, show an icon that indicates this
        final ImageView newIcon = viewObjects.newIcon;
        // The new icon shows when the comment is unread, or when there is no comment.
        newIcon.setVisibility((p != null && p.isRead()) ? View.GONE : View.VISIBLE);

        // comments displayed as draft get their own icon
        final ImageView postTypeIcon = viewObjects.typeIcon;

        boolean displayDraft = ( p != null &&  p.isDisplayDraft() );
        // Comments flagged as display drafts get the draft icon; all others get the plain comment
        // icon.
        postTypeIcon.setImageResource( !displayDraft ? R.drawable.ico_list_comment : R.drawable.ico_list_comment_draft);

    }

    /**
     * Counts checked ids and checked comments that are unapproved. Example: checked {a, b} with
     * only a unapproved gives showButtons(2, 1); an empty selection calls hideButtons.
     */
    private void manageCommentButtons() {
        final int checkedCount = checkedItems.size();

        int notApprovedCount = 0;
        for (final Comment p : comments) {
            if (checkedItems.contains(p.getCommentId()) && !p.isApproved()) {
                notApprovedCount++;
            }
        }
        if (checkedCount > 0) {
            showButtons(checkedCount, notApprovedCount);
        } else {
            hideButtons();
        }
    }


    /**
     * Set the rows links.
     */
    @Override
    protected View fillRowLinks(LayoutInflater li, final BaseContent c) {

        final Comment comment = (Comment) c;
        final View v = li.inflate(R.layout.comment_row, null);

        final View postView = v.findViewById(R.id.postViewPanel);
        // A comment without a post URL hides the post panel. Otherwise a tap opens the URL with
        // ACTION_VIEW.
        if (comment.getPostUrl() == null) {
            postView.setVisibility(View.GONE);
        } else {
            postView.setVisibility(View.VISIBLE);
            postView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(comment.getPostUrl()));
                    startActivity(i);
                }
            });
        }

        // The delete and spam links do not capture c. The confirmed dialog acts on the row at
        // selectIndexCurr.
        v.findViewById(R.id.linkDeleteL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_DELETE);
            }
        });

        v.findViewById(R.id.linkSpamL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SPAM);

            }
        });

        // Unlike delete and spam, read uses the comment c captured for this row.
        v.findViewById(R.id.linkReadL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSelected();
                CommentReadController.callMe(CommentsViewController.this, ((Comment) c).getCommentId(), false, false, ((Comment) c).getBlogId());
                FlurryAgent.logEvent("Comments List - user wants to read the comment");
            }
        });

        final View linkApprove = v.findViewById(R.id.linkApprove);
        // The approve link is offered only for comments not yet approved.
        if (comment.isApproved()) {
            linkApprove.setVisibility(View.GONE);
        } else {
            linkApprove.setVisibility(View.VISIBLE);
            linkApprove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The comment is taken from selectIndexCurr, not from the captured c.
                    final Comment p = (Comment) contentArray.get(selectIndexCurr);
                    clearSelected();
                    final CommentProcs.ApproveCommentProc process = new CommentProcs.ApproveCommentProc(Collections.singletonList(p), CommentsViewController.this, mDone, true, true, null);
                    startLongRunningProcess(process);
                    showBusyIndicator("Approving comment...");
                }

            });
        }
        return v;
    }
    
    @Override
    protected void beginLoadMore() throws TransientException {
        
        // Each load-more asks for the page after the last one fetched; a refresh starts again at
        // page 1.
        page++;
        AccountManager mgr = AccountManager.getInstance();
        // The current list size is passed as the offset along with the new page number. Example:
        // after one refresh and one load-more, page is 2.
        mgr.fetchMoreComments(CommentsViewController.this, contentArray.size(), page);
    }
    
    /**
     * page is reset only after refreshComments returns. If that call throws TransientException,
     * page keeps its old value.
     */
    @Override
    protected void beginRefreshFromServer() throws TransientException {
    
        AccountManager mgr = AccountManager.getInstance();
        mgr.refreshComments(this);
        page = 1;
    }
    


    @Override
    protected java.lang.String notifyString() {
        return "square.CommentsLoaded";
    }

    /**
     * Creates the confirmation dialogs for deleting a comment or marking it as spam.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        // Builds the single-comment delete and spam confirmations. The dialog is shown here so
        // that its buttons exist and can be styled before it is returned.
        Dialog dialog;
        final AlertDialog dialogBuilder;
        switch (id) {
        case DIALOG_DELETE: {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm").setPositiveButton("Delete comment", new Dialog.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {

                    // With no list loaded there is no row to take the comment from. The user is
                    // told to retry, and nothing is sent.
                    if (contentArray == null) {
                        // no list data to pick the comment from
                        Toast.makeText(CommentsViewController.this, "Failed to delete comment, please try again..", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasNetworkAccess()) {
                        // display an error message as a toast
                        Toast.makeText(CommentsViewController.this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
                    } else {
                        // The comment is read from selectIndexCurr when Delete is pressed, not
                        // when the dialog was created.
                        final Comment product = (Comment) contentArray.get(selectIndexCurr);
                        clearSelected();
                        final CommentProcs.DeleteCommentProc process = new CommentProcs.DeleteCommentProc(Collections.singletonList(product), CommentsViewController.this, mDone, true, true, null);
                        startLongRunningProcess(process);
                    }
                }
            }).setNegativeButton(R.string.cancel, null);
            dialogBuilder = builder.create();
            dialog = dialogBuilder;
            dialogBuilder.show();
            Button yes = dialogBuilder.getButton(android.app.Dialog.BUTTON_POSITIVE);
            yes.setBackgroundResource(R.drawable.button_light_default);
            yes.setTextColor(Color.BLACK);
            Button no = dialogBuilder.getButton(android.app.Dialog.BUTTON_NEGATIVE);
            no.setBackgroundResource(R.drawable.button_light_default);
            no.setTextColor(Color.BLACK);
            break;
        }
        case DIALOG_SPAM: {
            final AlertDialog.Builder sbuilder = new AlertDialog.Builder(this);
            sbuilder.setTitle("Confirm").setPositiveButton("Spam comment", new Dialog.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {

                    if (contentArray == null) {
                        // no list data to pick the comment from
                        Toast.makeText(CommentsViewController.this, "Failed to mark comment as spam, please try again..", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasNetworkAccess()) {
                        // display an error message as a toast
                        Toast.makeText(CommentsViewController.this, "Failed. No data connection.", Toast.LENGTH_LONG).show();
                    } else {
                        // As with delete, the target is whichever row selectIndexCurr points at
                        // when the button is pressed.
                        final Comment product = (Comment) contentArray.get(selectIndexCurr);
                        clearSelected();
                        final CommentProcs.SpamCommentProc process = new CommentProcs.SpamCommentProc(Collections.singletonList(product), CommentsViewController.this, mDone, true, true, null);
                        startLongRunningProcess(process);
                    }
                }
            }).setNegativeButton(R.string.cancel, null);
            dialogBuilder = sbuilder.create();
            dialog = dialogBuilder;
            dialogBuilder.show();
            Button yes = dialogBuilder.getButton(android.app.Dialog.BUTTON_POSITIVE);
            yes.setBackgroundResource(R.drawable.button_light_default);
            yes.setTextColor(Color.BLACK);
            Button no = dialogBuilder.getButton(android.app.Dialog.BUTTON_NEGATIVE);
            no.setBackgroundResource(R.drawable.button_light_default);
            no.setTextColor(Color.BLACK);
            break;
        }
        default:
            // Ids not handled here are passed to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        // The mark-read menu item runs markAsRead. Other items go to the superclass.
        case R.id.markRead:
            markAsRead();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Integer menuId() {
        return R.menu.just_comment_menu;
    }

    @Override
    protected void markAsRead() {
        // Marks every loaded comment as read, not only the checked ones. mDone reloads the list
        // afterwards.
        final CommentProcs.MarkCommentsAsRead process = new CommentProcs.MarkCommentsAsRead(comments, this, mDone, true, true, null);
        startLongRunningProcess(process);
    }

    @Override
    protected ViewObjects getViewObjectsInstance() {
        // Lets the row holder carry the check box and icon fields that fillRowBodyCustom reads.
        return new ViewCommentSpecificObjects();
    }

    @Override
    protected void populateViewObjects(View view, ViewObjects viewObjects) {
        ViewCommentSpecificObjects viewCommentSpecificObjects = (ViewCommentSpecificObjects) viewObjects;
        viewCommentSpecificObjects.check = (CheckBox) view.findViewById(R.id.rowCheck);
        viewCommentSpecificObjects.pendingIcon = (ImageView) view.findViewById(R.id.pendingIcon);
        viewCommentSpecificObjects.newIcon = (ImageView) view.findViewById(R.id.newIcon);
        // The comment-specific fields are filled first, and then the superclass fills its base
        // fields on the same holder.
        super.populateViewObjects(view, viewObjects);
    }

    /**
     * Row view holder that adds the check box and the pending and new icons to the base
     * ViewObjects.
     */
    protected class ViewCommentSpecificObjects extends ViewObjects {
        CheckBox check;
        ImageView pendingIcon;
        ImageView newIcon;

        protected ViewCommentSpecificObjects() {
            super();
        }
    }

}
