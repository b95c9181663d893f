package com.lorroza.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * AbstractSquareSpaceActivity
 * 
 * 
 */
public abstract class AbstractSquareSpaceActivity extends
		OrmLiteBaseActivity<DatabaseHelper> implements MessageReceiver,  SquareSpaceContext {

	/** General Busy dialog id */
	private static final int DIALOG_BUSY = 192746733;

	/** General alert dialog id */
	private static final int DIALOG_NOTIFICATION = 192746734;

	/**
	 * Holds the setting of the most recently started process, not of each process separately.
	 */
	private boolean autoCloseLoadingIndicator = true;

	/**
	 * handler
	 */
	private final Handler handler = new Handler();

	/**
	 * busyDialog
	 */
	private ProgressDialog busyDialog;

	/**
	 * Created lazily on the first started process; stays null until then.
	 */
	private Set<LongRunningActivityProcess> processSet;

	private String busyDialogMessage;

	private String notificationDialogMessage;

	/**
	 * Data items are ready to run.
	 * By default, this is when the activity resumes.
	 */
	protected void onStartDataReady() {

	}

	/**
	 * Get database helper.
	 */
	@Override
	public DatabaseHelper getDatabaseHelper() {
		return super.getHelper();
	}

	/**
	 * Hook on start.
	 */
	@Override
	protected void onStart() {
		// The analytics session opens on every start and closes in onStop, so the two stay paired.
		String apiKey = this.getResources().getString(R.string.flurry_api_key);
		FlurryAgent.onStartSession(this, apiKey);
		super.onStart();
	}

	/**
	 * Unhook OnStop
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Unregister Notifications
	 */
	@Override
	protected void onPause() {
		// Receivers are unregistered on pause and re-registered on resume, so messages arrive only
		// while visible.
		MessagingManager.getInstance().unregisterMessageReceiver(this, this);
		super.onPause();
	}

	/**
	 * Register Notifications
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// An empty array registers no topics when notifyString gives null.
		String[] notifys = this.notifyStrings();
		MessagingManager.getInstance().registerMessageReceiver(this,
				this, notifys);
		// Runs after registration so data loading can already receive messages.
		this.onStartDataReady();
	}

	/**
	 * Delegates to the activity helper.
	 */
	public boolean hasNetworkAccess() {
		return SquareSpaceActivityHelper.hasNetworkAccess(this);
	}

	/**
	 * Hook to attach exception handler to activity.
	 * 
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The handler is replaced before super.onCreate so failures during creation are caught
		// too.
		SquareSpaceActivityHelper.replaceExceptionHandler(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Get the activeUserId. Subclasses must override this.
	 * 
	 * 
	 * @return throws UnsupportedOperationException
	 */
	@Override
	public String getActiveUserId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTitle(final CharSequence title) {
		SquareSpaceActivityHelper.setActionBarTitle(this, title.toString());
		super.setTitle(title);
	}


	/**
	 * Get Active User: throws UnsupportedOperationException unless
	 * overridden by a subclass.
	 * 
	 * @return throws UnsupportedOperationException
	 */
	@Override
	public WebAccount getActiveUser() {
		throw new UnsupportedOperationException();
	}

    @Override
    public void setActiveUserId(String userId) {
        throw new UnsupportedOperationException();
    }

	@Override
	public String getActiveBlogId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Blog getActiveBlog() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Shows the busy dialog.
	 * 
	 */
	public void showBusyIndicator() {
		this.showBusyIndicator(null);

	}

	/**
	 * Shows the busy dialog, or updates its message if already showing.
	 * 
	 */
	public void showBusyIndicator(final String message) {
		this.busyDialogMessage = message;
		// A null or hidden dialog is recreated through showDialog; a shown one only gets its
		// message changed, and a null message leaves the old text.
		if (this.busyDialog == null || !this.busyDialog.isShowing()) {
			this.showDialog(DIALOG_BUSY);
		} else if (this.busyDialogMessage != null) {
			this.busyDialog.setMessage(this.busyDialogMessage);
		}
	}

	/**
	 * Dialog handler
	 * 
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_BUSY:
			// The dialog reference is kept so later calls can update or cancel it.
			this.busyDialog = MessagingManager.getIndeterminateProgressDialog(
					this, this.busyDialogMessage);
			return this.busyDialog;
		case DIALOG_NOTIFICATION:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.notificationDialogMessage);
			builder.setTitle("Error");
			builder.setCancelable(true);
			builder.setPositiveButton("OK", null);
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The platform keeps a shown dialog for its id, so each showing gets the current message; a
	 * null busy message leaves the old text.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (DIALOG_BUSY == id && this.busyDialogMessage != null) {
			((ProgressDialog) dialog).setMessage(this.busyDialogMessage);
		} else if (DIALOG_NOTIFICATION == id) {
			((AlertDialog) dialog).setMessage(this.notificationDialogMessage);
		}
	}

	/**
	 * Shows an error in a dialog.
	 * 
	 * @param message
	 */
	public void showError(final String message) {
		// Null, empty or whitespace-only messages show no dialog.
		if (message != null && message.trim().length() > 0) {
			this.notificationDialogMessage = message;
			this.showDialog(DIALOG_NOTIFICATION);
		}
	}

	/**
	 * Does nothing by default.
	 * 
	 * @param message
	 */
	public void showInfo(final String message) {
	}

	/**
	 * Shows the message in a short toast.
	 * 
	 * @param message
	 */
	public void showUnknownType(final String message) {
		if (message != null && message.trim().length() > 0) {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.show();

		}
	}

	/**
	 * Hides the loading indicator if no process still needs it.
	 */
	public void closeLoadingIndicator() {
		// Cancels only when no tracked process still needs the indicator and the dialog was ever
		// created.
		if (!this.anybodyRequiresBusyIndicator() && this.busyDialog != null) {
			this.busyDialog.cancel();
		}
	}

	/**
	 * Checks whether any running process requires the busy indicator.
	 * 
	 */
	private boolean anybodyRequiresBusyIndicator() {
		if (this.processSet != null) {
			for (LongRunningActivityProcess process : this.processSet) {
				if (process.requiresBusyIndicator()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts a long-running operation. If autoCloseBusyIndicator is false, the
	 * process is responsible for closing the indicator itself. Otherwise, the
	 * indicator is closed once no running process requires it.
	 */
	public synchronized void startLongRunningProcess(
			final LongRunningActivityProcess process) {
		// Overwrites the shared settings, so a later process decides auto-close and message for
		// all.
		this.autoCloseLoadingIndicator = process.autoCloseBusyIndicator;
		this.busyDialogMessage = process.busyIndicatorMessage;
		if (this.processSet == null) {
			this.processSet = new HashSet<LongRunningActivityProcess>();
		}
		// Registered before start so finishLongRunningProcess can find and remove it.
		this.processSet.add(process);
		process.setActivity(this);
		process.start();
		if (process.requiresBusyIndicator()) {
			// Posted to the handler so the dialog is shown on the thread that created it; the
			// check is repeated because the process may have finished by then.
			this.handler.post(new Runnable() {
				public void run() {
					if (AbstractSquareSpaceActivity.this
							.anybodyRequiresBusyIndicator()) {
						AbstractSquareSpaceActivity.this
								.showBusyIndicator(process.busyIndicatorMessage);
					}
				}
			});

		}
	}

	protected String notifyString() {
		return null;
	}

	protected String[] notifyStrings() {
		// Wraps the single topic as an array, or an empty array when there is none.
		return this.notifyString() != null ? new String[] { this.notifyString() }
				: new String[] {};
	}

	public synchronized void finishLongRunningProcess(
			final LongRunningActivityProcess process) {
		// Assumes startLongRunningProcess ran first; otherwise processSet is still null here.
		this.processSet.remove(process);
		// With auto-close off, the process must call closeLoadingIndicator itself.
		if (this.autoCloseLoadingIndicator
				&& !this.anybodyRequiresBusyIndicator()) {
			this.closeLoadingIndicator();
		}
	}

	protected abstract void notifyEvent(Intent intent, String extra);

	/**
	 * Refresh.
	 * 
	 * 
	 */
	public void refresh() {

	}

	public void add() {
	}

	protected abstract Integer getActiveTab();

	@Override
	public void onMessageReceived(Intent intent, String entityId) {
		this.notifyEvent(intent, entityId);
	}

}
