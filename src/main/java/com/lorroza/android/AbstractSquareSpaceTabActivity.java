package com.lorroza.android;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.lorroza.android.data.DatabaseHelper;

/**
 * AbstractSquareSpaceTabActivity
 * 
 * 
 */
public abstract class AbstractSquareSpaceTabActivity extends
		OrmLiteBaseTabActivity<DatabaseHelper> {

	/**
	 * Data items are ready to run.
	 * By default, this is when the activity resumes.
	 */
	protected void onStartDataReady() {

	}

	/**
	 * Get database helper.
	 */
	public DatabaseHelper getDatabaseHelper() {
		return super.getHelper();
	}

	/**
	 * Hook on start.
	 */
	@Override
	protected void onStart() {
		// Session opened here is closed in onStop so start and stop stay paired.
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
	 * Hook to attach exception handler to activity.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Installed before super.onCreate so creation failures are caught.
		SquareSpaceActivityHelper.replaceExceptionHandler(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Signals that data is ready on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, each time the tab activity comes back.
		this.onStartDataReady();
	}


	/**
	 * Delegates to the activity helper.
	 */
	public boolean hasNetworkAccess() {
		return SquareSpaceActivityHelper.hasNetworkAccess(this);
	}

	public synchronized void startLongRunningProcess(
			final LongRunningActivityProcess process) {
		// The tab shown runs the process, with its busy indicator.
		((AbstractSquareSpaceActivity) this.getCurrentActivity()).startLongRunningProcess(process);
	}

	protected abstract Integer getActiveTab();

}
