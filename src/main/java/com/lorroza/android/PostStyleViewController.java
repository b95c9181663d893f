/*
 * Shows post-style buttons (text, image, link, quote, chat, audio) and opens PostViewController
 * for the chosen type in the collection passed through the intent. init runs on each resume and
 * after an account switch, and reads the active account. A non-V6 account with an active
 * quick-post blog sees all buttons, while one whose blog is not quick-post goes straight to a text
 * post and this screen finishes. Otherwise buttons are shown or hidden by the collection's
 * supported types. When exactly one type is supported, that editor opens automatically once,
 * guarded by the initial flag.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.util.Collections;

public class PostStyleViewController extends AbstractActiveAccountSquareSpaceActivity {
    public static final String INTENT_EXTRA_COLLECTION = "collection";
    /**
     * Dialog id passed to showDialog by the action-bar switch action and matched in
     * onCreateDialog.
     */
    private static final int DIALOG_CHOOSE_ACCOUNT = 39837;
    private String collectionId;
    /**
     * Set after the single supported style is auto-opened, so returning to this screen does not
     * open it again; it is reset only in onCreate.
     */
    private boolean initial;

    /**
     * Passed to the action bar as its account-switch action.
     */
    private Runnable switchListener = new Runnable() {
        @Override
        public void run() {
            showDialog(DIALOG_CHOOSE_ACCOUNT);
        }
    };

    @Override
    protected Integer getActiveTab() {
        return SquareSpaceActivityHelper.ICO_BAR_POST;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_style_view);

        SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
                R.drawable.action_bar_logo_compose, switchListener, "Post style");
        initial = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The collection id is re-read on every resume before init uses it.
        collectionId = getIntent().getStringExtra(INTENT_EXTRA_COLLECTION);
        init();
    }

    private void init() {
        WebAccount account = getActiveUser();
        if (account!=null) {
            Blog blog = account.getActiveBlog(this);
            // This branch handles only non-V6 accounts with an active blog; V6 accounts and
            // accounts without an active blog take the else branch.
            if (blog != null && !account.isV6()) {
                AppUtils.logI("Active Blog: " + blog.getBlogId() + " " + blog.getName());
                AppUtils.logI("");
                if (blog.isQuickPost()) {
                    AppUtils.logI("");
                    findViewById(R.id.dashboardButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.noJournals).setVisibility(View.GONE);
                    setDataViewVisibility(account, false);
                } else {
                    // A blog without quick post skips the picker, and finishing keeps this screen
                    // out of the back stack.
                    PostViewController.callMe(this, Post.Type.text, null, collectionId);
                    FlurryAgent.logEvent("Post Style - directing to new post of type "
                            + Post.Type.text.toString());
                    finish();
                }
            } else {
                findViewById(R.id.dashboardButtons).setVisibility(View.VISIBLE);
                // The returned type is non-null only when the collection supports exactly one
                // style. For example, a collection supporting only "image" opens the image editor
                // once while this screen stays beneath it.
                Post.Type type = setDataViewVisibility(account, false);
                if (type != null && !initial) {
                    PostViewController.callMe(this, type, null, collectionId);
                    initial = true;
                }
            }
        }
    }

    // Returns the only style that's selectable if only one button is visible.
    private Post.Type setDataViewVisibility(WebAccount account, boolean requireV6) {
        Collections.Collection collection = null;
        boolean enabled;
        // Both calls here pass false, so enabled is true on these paths.
        if (requireV6 && !account.isV6()) {
            enabled = false;
        } else {
            enabled = true;
        }

        // A failed lookup is printed and treated like having no collection, which registers all
        // six buttons.
        if (collectionId != null) {
            try {
                collection = account.getCollection(collectionId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppUtils.logI(collection == null ? "V5 Account" : "V6 " + collection.getAdjective());
        // s counts supported styles only in the collection branch; with no collection it stays 0,
        // so null is returned.
        int s = 0;
        Post.Type last = Post.Type.text;
        if (enabled) {
            if (collection == null) {
                registerButton(R.id.styleText, Post.Type.text);
                registerButton(R.id.styleImage, Post.Type.image);
                registerButton(R.id.styleLink, Post.Type.link);
                registerButton(R.id.styleQuote, Post.Type.quote);
                registerButton(R.id.styleChat, Post.Type.chat);
                registerButton(R.id.styleAudio, Post.Type.audio);
            } else {
                if (collection.isSupported("text")) {
                    registerButton(R.id.styleText, Post.Type.text);
                    last = Post.Type.text;
                    s++;
                } else {
                    hideButton(R.id.styleText);
                }
                if (collection.isSupported("image")) {
                    registerButton(R.id.styleImage, Post.Type.image);
                    last = Post.Type.image;
                    s++;
                } else {
                    hideButton(R.id.styleImage);
                }
                if (collection.isSupported("link")) {
                    registerButton(R.id.styleLink, Post.Type.link);
                    last = Post.Type.link;
                    s++;
                } else {
                    hideButton(R.id.styleLink);
                }
                if (collection.isSupported("quote")) {
                    registerButton(R.id.styleQuote, Post.Type.quote);
                    last = Post.Type.quote;
                    s++;
                } else {
                    hideButton(R.id.styleQuote);
                }
                if (collection.isSupported("chat")) {
                    registerButton(R.id.styleChat, Post.Type.chat);
                    last = Post.Type.chat;
                    s++;
                } else {
                    hideButton(R.id.styleChat);
                }
                if (collection.isSupported("audio")) {
                    registerButton(R.id.styleAudio, Post.Type.audio);
                    last = Post.Type.audio;
                    s++;
                } else {
                    hideButton(R.id.styleAudio);
                }
            }
        }
        // For example, text and link supported gives s = 2, and none supported gives s = 0; both
        // return null, so nothing opens automatically.
        if (s!=1)
            last = null;
        return last;
    }

    private void hideButton(int res) {
        // GONE also removes the button's space from the layout.
        findViewById(res).setVisibility(View.GONE);
    }

    /**
     * Start the post style screen for the given collection
     *
     * @param source     activity to start from
     * @param collection collection ID, may be null
     */
    public static void callMe(Activity source, String collection) {
        Intent i = new Intent(source, PostStyleViewController.class);
        i.putExtra(INTENT_EXTRA_COLLECTION, collection);
        source.startActivity(i);
        // Passing zero for both animations starts the screen without a transition.
        source.overridePendingTransition(0, 0);
    }

    /**
     * Register a style button.  The click listener will create a post of this style
     * in the current collection
     *
     * @param res       resource ID
     * @param style     post style for the button
     */
    private void registerButton(int res, final Post.Type style) {
        AppUtils.logI("Registered " + style.toString());
        findViewById(res).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio only shows a toast and keeps the picker open; every other style opens the
                // editor and finishes. The choice is logged to Flurry in both cases.
                if (style == Post.Type.audio) {
                    Toast.makeText(PostStyleViewController.this, "Not supported yet...", Toast.LENGTH_SHORT).show();
                } else {
                    PostViewController.callMe(PostStyleViewController.this, style, null, collectionId);
                    finish();
                }
                FlurryAgent.logEvent("Post Style - user chose to create new post of type "
                        + style.toString());
            }
        });
    }

    @Override
    protected void notifyEvent(Intent intent, String action) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (DIALOG_CHOOSE_ACCOUNT == id) {
            return SquareSpaceActivityHelper.createAccountsDialog(
                    this, this, DIALOG_CHOOSE_ACCOUNT,
                    new SquareSpaceActivityHelper.AccountChangeListener() {
                        @Override
                        public void onAccountChanged(WebAccount account) {
                            // After an account switch, init reruns so the buttons match the new
                            // account.
                            init();
                        }
                    });
        } else {
            return super.onCreateDialog(id);
        }
    }
}
