/*
 * Collects login details under two tabs, owner and editor, and sends them as an AddUser remote
 * process. The owner tab hides the site field and the editor tab puts it back as the first child
 * of loginInfoPanel, so the tab handlers rely on index 0 of that panel. callAddAccount builds the
 * username and sends the request. notifyEvent receives replies for either action name from
 * notifyStrings and, three seconds later, either opens the new account's settings or retries
 * callAddAccount with a site identifier taken from the reply. loadDashboardOnSuccess comes from
 * the starting intent or the saved state and is passed on to the settings screen.
 */
package com.lorroza.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lorroza.android.service.AddUser;
import com.lorroza.android.service.RemoteProcessHelper;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;
import org.apache.commons.lang3.StringUtils;
import com.lorroza.android.util.ViewGroupResizeHierarchyChangeListener;

public class AddAccountSelectTypeTabbed extends AbstractAccountEditActivity {
	/**
	 * Key used both as the starting intent's extra and as the saved-state entry for the same flag.
	 */
	public static final String LOAD_DASHBOARD_ON_SUCCESS = "LOAD_DASHBOARD_ON_SUCCESS";
	private static final int MANAGE_MENU_TAB = 1;

	public EditText site;
	public FrameLayout loginInfoPanel;

	/**
	 * True while the owner tab is active; callAddAccount uses it to decide whether the site is
	 * prefixed to the username.
	 */
	private boolean owner;
	private boolean loadDashboardOnSuccess;

	private CustomTabButtons tabButtons;

	public static final String NEW_ACCOUNT="NEW_ACCOUNT";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the flag lets a recreated activity read it in onCreate instead of from the
		// intent.
		outState.putBoolean(LOAD_DASHBOARD_ON_SUCCESS, loadDashboardOnSuccess);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(
	    	    WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.add_user_tab);

	    // On first creation the flag comes from callMe's extra, after recreation from
	    // onSaveInstanceState; both default to false.
	    if (savedInstanceState == null) {
			loadDashboardOnSuccess = getIntent().getBooleanExtra(LOAD_DASHBOARD_ON_SUCCESS, false);
		} else {
			loadDashboardOnSuccess = savedInstanceState.getBoolean(LOAD_DASHBOARD_ON_SUCCESS, false);
		}
		AppUtils.logI("fromSpash: " + loadDashboardOnSuccess);

	    loginInfoPanel = (FrameLayout)findViewById(R.id.loginInfoPanelF);

	    site = (EditText)findViewById(R.id.site);

        final View saveButton = findViewById(R.id.accountEditOk);
        final EditText username = (EditText)findViewById(R.id.username);
        // The save button is enabled only while the trimmed username has at least one character,
        // so "  " keeps it disabled.
        username.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
	            saveButton.setEnabled(s.toString().trim().length() > 0);
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {}
	    });

	    // Tabs are added in order, so the owner handler is tab 0 and the editor handler is tab 1,
	    // matching the labels added below.
	    CustomTabButtons.MethodBasedTabContainer tabContainer = new CustomTabButtons.MethodBasedTabContainer();
		tabContainer.addTab(new CustomTabButtons.MethodBasedTabContainer.MethodTab() {
			@Override
			protected void callMe(int tab) {
				showOwnerTab();
			}
		});
		tabContainer.addTab(new CustomTabButtons.MethodBasedTabContainer.MethodTab() {
			@Override
			protected void callMe(int tab) {
				showEditorTab();
			}
		});
		tabButtons = new CustomTabButtons(tabContainer,(ViewGroup)findViewById(R.id.tabMenu),null);
		tabButtons.addTab(0,"Owner/SS6 Login");
		tabButtons.addTab(1,"Editor Login");
		
		// Starts in owner mode by removing the panel's first child, the slot showEditorTab later
		// refills with the site field.
		owner = true;
		loginInfoPanel.removeViewAt(0);
		site.setVisibility(View.GONE);
		
	    findViewById(R.id.accountEditOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callAddAccount(null);
			}
		});
	}
	
    private void showOwnerTab() {
    	owner=true;
    	// Fades the site field out and removes the panel's first child, the slot where
    	// showEditorTab inserts the site.
    	site.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_site));
		loginInfoPanel.removeViewAt(0);
	}
    
	private void showEditorTab() {
		   owner=false;
		   // Makes the site visible again and inserts it as the panel's first child.
		   site.setVisibility(View.VISIBLE);
		   loginInfoPanel.addView(site,0);
	   }
	   
	/**
	 * The flag given here is read in onCreate and forwarded to the account settings screen on
	 * success.
	 */
	public static void callMe(Context c,boolean loadDashboardOnSuccess) {
		Intent intent = new Intent(c, AddAccountSelectTypeTabbed.class);
		intent.putExtra(LOAD_DASHBOARD_ON_SUCCESS,loadDashboardOnSuccess);
		c.startActivity(intent);
	}
	   
	@Override
	protected Integer getActiveTab() {
		return MANAGE_MENU_TAB;
	}
	
	 @Override
	protected void onResume() {
		super.onResume();
		// The listener is attached on each resume so it reacts to the child additions and removals
		// made by the tab handlers; tabButtons is initialised only after the views exist.
		final ViewGroupResizeHierarchyChangeListener listener = new ViewGroupResizeHierarchyChangeListener(loginInfoPanel, 200);
		listener.setInterpolator(new AccelerateInterpolator());
		loginInfoPanel.setOnHierarchyChangeListener(listener);
		tabButtons.init();
	 }
	
	/**
	 * website_identifier is null on the first attempt from the OK button; notifyEvent calls this
	 * again with an identifier taken from the server reply.
	 */
	protected void callAddAccount(String website_identifier) {
		// Without network access only a toast is shown and nothing is sent.
		if (!super.hasNetworkAccess()) {
			Toast.makeText(this, "Failed. No data connection.", Toast.LENGTH_LONG)
					.show();
		} else {
			final String usernameFieldValue = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this,R.id.username));
						
			showBusyIndicator();
			// The message reads "Adding account..." when there is no active user and "Saving
			// credentials..." otherwise.
			showBusyIndicator(getActiveUserId() == null ? "Adding account..."
					: "Saving credentials...");
			// if owner add the login and password, else field the site out to a
			// targeted login
			String username;
			// Example: in editor mode, site "blog" and username "ann" give "blog/ann"; owner mode
			// sends "ann" alone.
			if (owner) {
				username = usernameFieldValue;
			} else {
				final String siteFieldValue = StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this,R.id.site));
				username = siteFieldValue + "/" + usernameFieldValue;
			}
			
			// The password is trimmed as well, and the outcome of the request arrives later in
			// notifyEvent.
			AddUser au = new AddUser(getActiveUser(),
					username,
					StringUtils.trimToEmpty(ActivityUtils.pullFieldText(this,R.id.password)),
					website_identifier);
			RemoteProcessHelper.sendProcess(this, au);
		}
	}
	
	@Override
	protected String[] notifyStrings() {
		// Both action names route replies to notifyEvent; the first marks a finished add, and any
		// other is treated as a list of sites.
		return new String[]{ "square.AddUser", "square.v6.AddUser.1" };
	}

	protected void notifyEvent(final Intent intent,final String action) {
		// The result message is shown at once, while the next step waits 3000 ms in a runnable
		// posted to this thread's handler.
		showUnknownType(intent.getStringExtra("RESULT_MESSAGE"));

		// Keeps a reference to the activity for the toast and dialog built inside the anonymous
		// runnable.
		final AddAccountSelectTypeTabbed tabbed = this;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeLoadingIndicator();

				// On the add action, success opens the settings screen for ACCOUNT_ID with the
				// dashboard flag and closes this screen; failure leaves it open.
				if(action!=null && action.equals("square.AddUser")) {

					if (intent.getBooleanExtra("RESULT_SUCCESS", false)) {
						String accountId = intent.getStringExtra("ACCOUNT_ID");
				   	 	AccountSettingsActivity.callMe(AddAccountSelectTypeTabbed.this, accountId, false, loadDashboardOnSuccess);
						finish();
					}
				} else {
					// Otherwise the reply lists site identifiers: none gives a toast, exactly one
					// is used directly, and more than one opens a picker whose choice retries
					// callAddAccount.
					final String[] items = intent.getStringArrayExtra("SITE_IDENTIFIERS");
					if (items == null || items.length==0) {
						Toast.makeText(tabbed, "We can't find any site that you have access to.", Toast.LENGTH_SHORT).show();
					} else {
						if (items.length==1) {
							callAddAccount(items[0]);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(tabbed);
							builder.setTitle("Select a website");
							builder.setItems(items, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int item) {
							       callAddAccount(items[item]);
							    }
							});
							AlertDialog alert = builder.create();
							// Any exception from show is only printed, and the dialog is dropped.
							try {
								alert.show();
							} catch (Exception e) {
								e.printStackTrace();
							}							
						}
					}
				}	
			}
		}, 3000);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// A null menu id falls back to the superclass menu.
		Integer menuId = menuId();
		if (menuId != null) {
			inflater.inflate(menuId, menu);
			return true;
        } 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The sign-up item opens the sign-up page in a browser through ACTION_VIEW.
			case R.id.getNewAccount:
				Uri uri = Uri.parse("https://www.sitebuilder.example/signup/");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
	     }
	}


	/**
	 * Overriding this to return null skips inflating the accounts menu.
	 */
	protected Integer menuId() {
		return R.menu.accounts_menu;
	}

}
