/*
 * Shows and edits the settings of one stored account, loaded from the database by the user id that
 * callMe puts in the intent. onCreate binds each preference key to an action. Some actions open
 * sub-screens; others open dialogs that change fields of the in-memory account and then call
 * saveAccount. Both onResume and saveAccount rerun showAccount, so the summaries always reflect
 * what is stored. The database helper is acquired lazily and released in onDestroy. The
 * SquareSpaceContext methods answer for the account shown here.
 */
package com.lorroza.android;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.EditingMode;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.v6.util.Collections;
import com.lorroza.android.v6.util.Preferences;

/**
 * The settings of one stored account, named by the ACCOUNT_DETAIL_USER_ID extra.
 */
public class AccountSettingsActivity extends PreferenceActivity implements SquareSpaceContext {

    /**
     * Intent extra key; only when it is true does the options menu offer making this the main
     * account and deleting it.
     */
    private static final String FROM_ACCOUNTS_LIST = "FROM_ACCOUNTS_LIST";

    /**
     * Set by the first getDatabaseHelper call; while non-null it holds a helper reference that
     * onDestroy must release.
     */
    private DatabaseHelper databaseHelper = null;
    private String userId;
    /**
     * Reloaded by every showAccount call. The dialog handlers below use it directly, relying on
     * showAccount having finished the screen when the account is missing.
     */
    private WebAccount account;

    /**
     * Starts this screen for userId. loadDashboardOnSuccess is stored in the intent and read back
     * in finish, which reopens the Dashboard when the screen closes.
     */
    public static void callMe(Activity source, String userId, boolean fromAccountsList,
                              boolean loadDashboardOnSuccess) {
        Intent i = new Intent(source, AccountSettingsActivity.class);
        i.putExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING, userId);
        i.putExtra(FROM_ACCOUNTS_LIST, fromAccountsList);
        i.putExtra(AddAccountSelectTypeTabbed.LOAD_DASHBOARD_ON_SUCCESS, loadDashboardOnSuccess);
        source.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, so it is already in place for everything the activity
        // does during setup.
        SquareSpaceActivityHelper.replaceExceptionHandler(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boxed_list);
        // Every key passed to onClick below must exist in this XML, because onClick uses
        // findPreference's result without a null check.
        addPreferencesFromResource(R.xml.account_settings);
        userId = getIntent().getStringExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING);

        // Opens AddAccount in edit mode for result. Changes made there appear on return because
        // onResume reloads the account.
        onClick("login", new Runnable() {
            public void run() {
                AbstractAccountEditActivity.callMeParentForResult(AccountSettingsActivity.this,
                        AddAccount.class, userId, AddAccount.EDIT_ACCOUNT);
            }
        });
        onClick("imageSize", new Runnable() {
            public void run() {
                ImageSizeList.callMe(AccountSettingsActivity.this, userId);
            }
        });
        onClick("push", new Runnable() {
            public void run() {
                AccountPushNotificationController.callMe(AccountSettingsActivity.this, userId);
            }
        });
        onClick("collection", new Runnable() {
            public void run() {
                chooseCollection();
            }
        });
        onClick("editingMode", new Runnable() {
            public void run() {
                chooseEditingMode();
            }
        });
        onClick("siteTitle", new Runnable() {
            public void run() {
                editSiteTitle();
            }
        });
        // Passes this activity as the context, and its SquareSpaceContext methods answer for the
        // account shown here.
        onClick("refresh", new Runnable() {
            public void run() {
                AccountManager.getInstance().refreshAccountSettings(AccountSettingsActivity.this);
            }
        });
    }

    /**
     * Wraps the action in a click listener. Returning true marks the click as handled.
     */
    private void onClick(String key, final Runnable action) {
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                action.run();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return from a sub-screen, so any changes they stored are read again.
        showAccount();
    }

    /** Reads the stored account again (sub-screens change it) and shows its settings. */
    private void showAccount() {
        account = getDatabaseHelper().getUser(userId);
        // A missing account, for example one that has been deleted, closes the screen before any
        // preference is touched.
        if (account == null) {
            finish();
            return;
        }
        SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), account,
                R.drawable.action_bar_logo_accounts, null, "Account settings");
        findPreference("login").setSummary(account.getUsername());
        // v6 accounts choose a default page; the others choose an active journal. chooseCollection
        // switches its dialog title on the same test.
        findPreference("collection").setTitle(account.isV6() ? "Default page" : "Active journal");
        if (account.isV6()) {
            findPreference("collection").setSummary(account.getDefaultCollectionName());
        } else {
            Blog blog = account.getActiveBlog(this);
            findPreference("collection").setSummary(blog == null ? null : blog.getName());
        }
        EditingMode mode = account.getActiveEditingMode();
        // A null mode or blog leaves the summary empty instead of failing.
        findPreference("editingMode").setSummary(mode == null ? null : mode.toString());
        findPreference("siteTitle").setSummary(account.getSiteTitle());
    }

    private void chooseCollection() {
        final String[] ids;
        final String[] names;
        if (account.isV6()) {
            // The result is two parallel arrays: [0] holds ids and [1] holds display names. The
            // dialog index picks the same position in both.
            String[][] mapped = Collections.MapDialogStructuresD(account.getCollections(true), null);
            ids = mapped[0];
            names = mapped[1];
        } else {
            List<Blog> blogs = account.getBlogs(this);
            // Builds the same pair of parallel arrays from the blog list. With no blogs, the
            // dialog shows no items.
            ids = new String[blogs.size()];
            names = new String[blogs.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = blogs.get(i).getBlogId();
                names[i] = blogs.get(i).getName();
            }
        }
        new AlertDialog.Builder(this).setTitle(account.isV6() ? "Default page" : "Active journal")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (account.isV6()) {
                            account.setDefaultCollectionId(ids[which]);
                            account.setDefaultCollectionName(names[which]);
                            // The shared active-collection preference changes only when this
                            // account is the app's active one. Editing any other account leaves
                            // the current collection alone.
                            if (userId.equals(ActiveAccountHelper.getActiveUserId(AccountSettingsActivity.this))) {
                                Preferences.setActiveCollection(AccountSettingsActivity.this, ids[which]);
                            }
                        } else {
                            account.setActiveBlogId(ids[which]);
                        }
                        saveAccount();
                    }
                }).show();
    }

    private void chooseEditingMode() {
        // Lists every mode in declaration order, so the dialog index maps straight back into
        // modes.
        final EditingMode[] modes = EditingMode.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            names[i] = modes[i].toString();
        }
        new AlertDialog.Builder(this).setTitle(R.string.mode)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        account.setActiveEditingMode(modes[which]);
                        saveAccount();
                    }
                }).show();
    }

    private void editSiteTitle() {
        // Inflated without a parent because the dialog becomes its parent.
        View view = getLayoutInflater().inflate(R.layout.account_title_edit, null);
        final EditText title = (EditText) view.findViewById(R.id.titleTextField);
        // Prefilled with the stored title. Cancel only dismisses the dialog, so the account is not
        // changed.
        title.setText(account.getSiteTitle());
        new AlertDialog.Builder(this).setTitle(R.string.title).setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        account.setSiteTitle(title.getText().toString());
                        saveAccount();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The order matters: store the account locally, drop the cached copy so later readers load the
     * new values, then redraw from the database.
     */
    private void saveAccount() {
        getDatabaseHelper().saveUserLocal(account);
        ActiveAccountHelper.clearCachedUser(account);
        showAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only callers that set the flag get the account menu; all other callers get the default
        // menu.
        if (getIntent().getBooleanExtra(FROM_ACCOUNTS_LIST, false)) {
            getMenuInflater().inflate(R.menu.account_details_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setMainAccount:
                ActiveAccountHelper.setActiveUserAndRefresh(account, this);
                return true;
            case R.id.deleteAccount:
                new AlertDialog.Builder(this).setTitle("Delete account?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the account and closes the screen. The finish override
                                // may then open the Dashboard.
                                Accounts.deleteAccount(AccountSettingsActivity.this, account);
                                finish();
                            }
                        }).setNegativeButton("No", null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // On the first run the Dashboard finished itself before the account was added.
        if (getIntent().getBooleanExtra(AddAccountSelectTypeTabbed.LOAD_DASHBOARD_ON_SUCCESS, false)) {
            // Started before super.finish, so the Dashboard opens even though this screen is
            // closing.
            Dashboard.callMe(this);
        }
        super.finish();
    }

    @Override
    protected void onStart() {
        // Each start opens an analytics session that onStop closes, keeping the calls paired.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            // Releases the reference taken in getDatabaseHelper; the field is cleared so it is not
            // released twice.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            // Only the first call acquires a helper; later calls return the same instance until
            // onDestroy.
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public String getActiveUserId() {
        return userId;
    }

    @Override
    public WebAccount getActiveUser() {
        return account;
    }

    @Override
    public void setActiveUserId(String userId) {
        ActiveAccountHelper.setActiveUserId(userId, this);
    }

    @Override
    public boolean isActiveV6() {
        // Reports v6 when no account has been loaded yet.
        return account == null || account.isV6();
    }

    @Override
    public String getActiveBlogId() {
        return account == null ? null : account.getActiveBlogId();
    }

    @Override
    public Blog getActiveBlog() {
        return account == null ? null : account.getActiveBlog(this);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
