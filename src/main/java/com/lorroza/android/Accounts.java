/*
 * Lists the stored web accounts and lets the user open an account's settings, mark one as active,
 * delete one, add one, or refresh the list from the server. Loading goes through MyProc:
 * runProcess fills the shared users field from AccountManager, then updateUi rebuilds the adapter
 * and click handlers, so every handler indexes users by row position. A server refresh runs in an
 * AsyncTask behind a busy dialog and reports completion by message. onMessageReceived, registered
 * in onResume and unregistered in onPause, reloads the list and closes that dialog.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.util.List;

public class Accounts extends AbstractActiveAccountSquareSpaceActivity {

	/**
	 * Replaced by each MyProc load and read by the row handlers, the adapter and onBackPressed; it
	 * stays null until the first load finishes.
	 */
	private List<WebAccount> users;

	/**
	 * Dialog id shared by showDialog in refresh and removeDialog when the refresh fails or reports
	 * back.
	 */
	private static final int BUSY_DIALOG = 192746733;

	/**
	 * Handed to the action bar add and refresh buttons together with the runnables below.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable addListener = new Runnable() {
		@Override
		public void run() {
			add();
		}
	};
	
	/**
	 * Checks connectivity first, so without a data connection no refresh starts and the user gets
	 * a toast instead.
	 */
	private final Runnable refreshListener = new Runnable() {
		@Override
		public void run() {
			if (!hasNetworkAccess()) {
				Toast.makeText(Accounts.this, "Failed. No data connection.",
				    Toast.LENGTH_LONG).show();
			} else {
				refresh();
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.accounts);
		
		SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), this.getActiveUser(),
				R.drawable.action_bar_logo_accounts, null, "Accounts");
		
		SquareSpaceActivityHelper.setupActionBarAddButton(this, addListener, mHandler);
		
		SquareSpaceActivityHelper.setupActionBarRefreshButton(this, refreshListener, mHandler);
		
		// Default result for the caller; onBackPressed replaces it with RESULT_CANCELED when the
		// loaded list is empty.
		setResult(RESULT_OK);
	}
	
	@Override
	protected Integer menuId() {
		return R.menu.accounts_menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sign-up item opens a web page through ACTION_VIEW; every other item goes to the
		// superclass.
		switch (item.getItemId()) {
			case R.id.getNewAccount:
				Uri uri = Uri.parse("https://www.lorroza.com/signup/");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause stops message-driven reloads while paused; onResume
		// registers again.
		MessagingManager.getInstance().unregisterMessageReceiver(this, this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from account settings sends this message, so onMessageReceived reloads the
		// list.
		MessagingManager.getInstance().registerMessageReceiver(this, this, 
				new String[] { "square.AccountSettingsLoaded" });
	}

	@Override
	protected void onStartDataReady() {
		// First load once the base class reports data ready, with no busy indicator.
		startLongRunningProcess(new MyProc(false, true, null));
	}

	/**
	 * Loader in two steps: runProcess fetches the accounts, updateUi applies them to the list view
	 * and action bar.
	 */
	private class MyProc extends LongRunningActivityProcess {

		public MyProc(boolean showBusyIndicator, boolean autoClose,
		              String busyMessage) {
			super(showBusyIndicator, autoClose, busyMessage);
		}

		public void runProcess() {
			// Swaps the whole list reference, so the adapter built earlier keeps the old list
			// until updateUi builds a new one.
			users = AccountManager.getInstance().accounts(Accounts.this);
		}

		public void updateUi() {
			final ListView accountsList = findAccountList();

			// Row positions map into users because the adapter below wraps the same list.
			accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
				                        int position, long id) {
					AccountSettingsActivity.callMe(Accounts.this, 
					    users.get(position).getWebAccountId(), true, false);
				}
			});

			// Long press offers two actions: item 0 makes the account active, item 1 asks to
			// confirm deletion.
			accountsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

					final Context context = Accounts.this;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Account actions");
					final CharSequence[] actions = { "Set as main", "Delete" };
					builder.setItems(actions,
					    new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: // Set as main
								// Child views are indexed from the first visible row
								final View view = parent.getChildAt(position - parent.getFirstVisiblePosition());
								// Example: with row 3 at the top of the screen, a long press on
								// position 5 passes child 2 as the view, while the account comes
								// from users at index 5.
								WebAccount u = users.get(position);
								((AccountsAdapter) parent.getAdapter()).selectAccount(u, view);
								break;
							case 1: // Delete
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Delete account?");
								builder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											// Deletes on this thread, then reloads so the removed
											// row disappears; a TransientException is reported
											// inside deleteAccount instead of reaching here.
											deleteAccount(Accounts.this, users.get(position));
											startLongRunningProcess(new MyProc(false, true, null));
										}
								});

								builder.setNegativeButton("No", null);

								AlertDialog alert = builder.create();
								alert.setCanceledOnTouchOutside(true);
								alert.show();

								// The dialog's buttons are styled after show(); both are checked
								// for null before use.
								Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
								if (button != null) {
									button.setBackgroundResource(R.drawable.button_light_default);
									button.setTextColor(Color.BLACK);
								}
								Button button2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
								if (button2 != null) {
									button2.setBackgroundResource(R.drawable.button_light_default);
									button2.setTextColor(Color.BLACK);
								}
								break;
							}
						    }
					    });
					final AlertDialog alert = builder.create();
					alert.getListView().setSelector(R.drawable.list_item_selector);
					alert.setCanceledOnTouchOutside(true);
					alert.show();

					// Returning true consumes the long press so the short-click listener does not
					// also fire.
					return true;
				}
			});

			// With an empty users list the list view shows the noAccounts view instead of rows.
			final View empty = findViewById(R.id.noAccounts);
			final ListView list = findAccountList();
			list.setEmptyView(empty);

			// A new adapter is built on every load so it wraps the current users list.
			final AccountsAdapter adapter = new AccountsAdapter(
					Accounts.this, R.layout.account_row, users);
			accountsList.setAdapter(adapter);
			
			SquareSpaceActivityHelper.setupActionBar(Accounts.this, getDatabaseHelper(), getActiveUser(),
				R.drawable.action_bar_logo_accounts, null, "Accounts");
			
			SquareSpaceActivityHelper.setupActionBarAddButton(Accounts.this, addListener, mHandler);

			// The refresh button is set up only when at least one account is loaded.
			if (users.size() > 0) {
				SquareSpaceActivityHelper.setupActionBarRefreshButton(Accounts.this, refreshListener, mHandler);
			}
		}
	}
	
	/**
	 * Adds a checkbox to each row that marks the active account; mainHolder holds the checkbox
	 * currently showing the selected icon, so markSelectedAccount can reset it.
	 */
	public class AccountsAdapter extends SquareSpaceActivityHelper.AccountsAdapter {

		public AccountsAdapter(final SquareSpaceContext context,
			final int rowResourceId, final List<WebAccount> items) {

			super(context, rowResourceId, items);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			final View row = super.getView(position, convertView, parent);
					
			final ImageView checkboxSeparator = (ImageView) row.findViewById(R.id.checkboxSeparator);
			checkboxSeparator.setVisibility(View.VISIBLE);
			
			final ImageView checkbox = (ImageView) row.findViewById(R.id.activeAccount);
			checkbox.setVisibility(View.VISIBLE);

			// Here v is the checkbox itself; selectAccount's findViewById still finds it, because
			// a view matches its own id.
			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectAccount(items.get(position), v);
				}
			});
			
			final String activeUserId = context.getActiveUserId();
			final WebAccount account = items.get(position);

			AppUtils.logI("Website Identifier: " + account.getWebsiteIdentifier());
			
			// A null active id leaves every row unchecked; the else branch also resets recycled
			// rows that last showed the selected icon.
			if (activeUserId != null && activeUserId.equals(account.getWebAccountId())) {
				markSelectedAccount(checkbox);
			} else {
				checkbox.setImageResource(R.drawable.ico_check_normal);
			}
			
			return row;
		}
		
		/**
		 * Saves the account as active and starts its blog refresh, reloads the list with a busy
		 * indicator, then marks the checkbox inside view, which may be a row or the checkbox.
		 */
		public void selectAccount(final WebAccount account, final View view) {
			ActiveAccountHelper.setActiveUserAndRefresh(account, context);
			startLongRunningProcess(new MyProc(true, true, null));
			markSelectedAccount((ImageView) view.findViewById(R.id.activeAccount));
		}
		
		/**
		 * Resets the previously marked checkbox first, so this method leaves only the new one
		 * showing as selected.
		 */
		public void markSelectedAccount(final ImageView newlySelectedItem) {
			if (mainHolder != null) {
				mainHolder.setImageResource(R.drawable.ico_check_normal);
			}
			
			mainHolder = newlySelectedItem;
			mainHolder.setImageResource(R.drawable.ico_check_selected);
		}
	}

	/**
	 * Static so other screens can delete with any SquareSpaceContext; a TransientException goes to
	 * the error report and is not rethrown.
	 */
	public static void deleteAccount(SquareSpaceContext squareSpaceContext,
	                                 WebAccount user) {
		try {
			AccountManager.getInstance().deleteAccount(user, squareSpaceContext);
		} catch (TransientException tXc) {
			SquareSpaceActivityHelper.addErrorReport(tXc, squareSpaceContext.getContext());
		}
	}

	@Override
	public void onBackPressed() {
		// Only an empty loaded list gives RESULT_CANCELED; a list that never loaded (null) keeps
		// RESULT_OK.
		if (users != null && users.size() == 0) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Opens without a transition animation; the result returns to the caller under
	 * RESULT_REQUEST_CODE.
	 */
	public static void callMe(Activity source) {
		Intent i = new Intent(source, Accounts.class);
		source.startActivityForResult(i, RESULT_REQUEST_CODE);
		source.overridePendingTransition(0, 0);
	}

	public static final int RESULT_REQUEST_CODE = 78943230;

	@Override
	protected String[] notifyStrings() {
		return new String[] { "square.AddUser", "square.AccountsLoaded" };
	}

	@Override
	public void onMessageReceived(final Intent intent, final String message) {
		startLongRunningProcess(new MyProc(false, true, null));
		// Closes the busy dialog if refresh() opened it, since the server refresh reports
		// completion through these messages; a message this screen did not wait for has none.
		removeDialog(BUSY_DIALOG);
	}

	@Override
	protected Integer getActiveTab() {
		return null;
	}

	/**
	 * Only starts the server refresh; completion arrives later as a message, not through this
	 * call.
	 */
	protected void beginRefreshFromServer() throws TransientException {
		AccountManager.getInstance().refreshAccounts(this);
	}

	@Override
	public void refresh() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private boolean failed;

			@Override
			protected void onPreExecute() {
				showDialog(BUSY_DIALOG);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					beginRefreshFromServer();
				} catch (TransientException tXc) {
					// A refresh that fails to start sends no completion message, so the busy
					// dialog is closed here.
					AppUtils.logI("", tXc);
					failed = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				super.onPostExecute(res);
				if (failed) {
					removeDialog(BUSY_DIALOG);
				}
			}
		};

		task.execute();
	}

	private ListView findAccountList() {
		return (ListView) findViewById(R.id.AccountsListView);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data) {
		// Any returning child activity triggers a server refresh, whatever the request or result
		// code.
		refresh();
	}

	@Override
	protected void notifyEvent(final Intent intent, final String message) {
		refresh();
	}

	@Override
	public void add() {
		// Passes false as the owner flag when opening the account type chooser.
		AddAccountSelectTypeTabbed.callMe(this, false);
	}
}
