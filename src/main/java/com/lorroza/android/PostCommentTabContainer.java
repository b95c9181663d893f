/*
 * Hosts the Posts and Comments lists as two tabs for one collection, opened by callMe. The action
 * bar's add button starts a new post in that collection. Its refresh button runs whatever callback
 * the visible tab last registered through setRefreshListener. Choosing another account in the
 * chooser dialog redraws the action bar and reruns the registered data callback. The container
 * keeps only the latest callback of each kind, and the first setDataListener call broadcasts that
 * the first screen has loaded.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.v6.util.Preferences;

/**
 * The Manage screen: the Posts and Comments lists as two tabs under one action bar. The visible
 * tab hands in its data and refresh callbacks each time it resumes.
 */
public class PostCommentTabContainer extends AbstractActiveAccountSquareSpaceTabActivity {

	public static final String SHOW_COMMENTS = "SHOW_COMMENTS";
	public static final String COLLECTION_ID = "collectionId";
	/**
	 * Identifies the account chooser in showDialog and onCreateDialog.
	 */
	private static final int DIALOG_CHOOSE_ACCOUNT = 39838;

	/**
	 * Given to the action bar button setup for the add and refresh buttons.
	 */
	private final Handler handler = new Handler();
	private Runnable dataListener;
	private Runnable refreshListener;
	/**
	 * False until the first setDataListener call, so the load broadcast goes out only once per
	 * activity instance.
	 */
	private boolean firstTabLoaded;

	public static void callMe(Activity source, String collectionId) {
		callMe(source, false, collectionId);
	}

	/**
	 * With a null collectionId the preference is left as it was, so the Comments tab uses
	 * whichever collection was stored earlier.
	 */
	public static void callMe(Activity source, boolean showComments, String collectionId) {
		// The Comments tab reads the active collection from the preferences.
		if (collectionId != null) {
			Preferences.setActiveCollection(source, collectionId);
		}
		Intent intent = new Intent(source, PostCommentTabContainer.class);
		intent.putExtra(SHOW_COMMENTS, showComments);
		intent.putExtra(COLLECTION_ID, collectionId);
		source.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_comment_manager);
		final String collectionId = getIntent().getStringExtra(COLLECTION_ID);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("posts").setIndicator("Posts").setContent(
				new Intent(this, PostsViewController.class).putExtra(COLLECTION_ID, collectionId)));
		tabHost.addTab(tabHost.newTabSpec("comments").setIndicator("Comments").setContent(
				new Intent(this, CommentsViewController.class).putExtra(COLLECTION_ID, collectionId)));
		// Index 1 is Comments and 0 is Posts; the tab buttons below must use the same indices in
		// the same order.
		tabHost.setCurrentTab(getIntent().getBooleanExtra(SHOW_COMMENTS, false) ? 1 : 0);

		CustomTabButtons tabButtons = new CustomTabButtons(tabHost, (ViewGroup) findViewById(R.id.tabMenu), null);
		tabButtons.addTab(0, "Posts");
		tabButtons.addTab(1, "Comments");
		tabButtons.init();

		setupActionBar();
		SquareSpaceActivityHelper.setupActionBarAddButton(this, new Runnable() {
			@Override
			public void run() {
				// Starts a new post in the collection captured from the intent, for the current
				// active account and blog.
				SquareSpaceActivityHelper.post(getActiveUser(), PostCommentTabContainer.this, getActiveBlog(),
						collectionId);
			}
		}, handler);
		SquareSpaceActivityHelper.setupActionBarRefreshButton(this, new Runnable() {
			@Override
			public void run() {
				// Before any tab has registered a callback, pressing refresh does nothing.
				if (refreshListener != null) {
					refreshListener.run();
				}
			}
		}, handler);
	}

	private void setupActionBar() {
		SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
				R.drawable.action_bar_logo_manage, new Runnable() {
					@Override
					public void run() {
						// The action bar's callback opens the account chooser.
						showDialog(DIALOG_CHOOSE_ACCOUNT);
					}
				}, "Manage");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (DIALOG_CHOOSE_ACCOUNT == id) {
			// Only the chooser id is handled here; any other id goes to the superclass.
			return SquareSpaceActivityHelper.createAccountsDialog(this, this, DIALOG_CHOOSE_ACCOUNT,
					new SquareSpaceActivityHelper.AccountChangeListener() {
						@Override
						public void onAccountChanged(WebAccount account) {
							// Redrawn first so the bar shows the new account, then the visible tab
							// reloads its data.
							setupActionBar();
							if (dataListener != null) {
								dataListener.run();
							}
						}
					});
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The visible tab's reload from the database. The first one tells a waiting Dashboard that
	 * this first screen has loaded.
	 */
	public void setDataListener(Runnable dataListener) {
		this.dataListener = dataListener;
		if (!firstTabLoaded) {
			firstTabLoaded = true;
			sendBroadcast(new Intent(Dashboard.ACTION_FIRST_SCREEN_LOADED));
		}
	}

	/** The visible tab's refresh from the server, run by the action bar's refresh button. */
	public void setRefreshListener(Runnable refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	protected Integer getActiveTab() {
		return SquareSpaceActivityHelper.ICO_BAR_MANAGE;
	}
}
