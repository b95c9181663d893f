/*
 * Home activity that routes the user at launch and offers menu buttons to the main screens. On a
 * fresh start it migrates the old database if that has not yet succeeded, and it sends a user with
 * no account to account setup. Otherwise it either shows the dashboard or opens the screen named
 * in the setting_first_screen preference; in that case a broadcast receiver builds the dashboard
 * once that screen sends ACTION_FIRST_SCREEN_LOADED. For V6 accounts without a default collection,
 * startup and the management and post buttons pick a collection by one rule: with none a toast is
 * shown, a single one is chosen automatically, and several are offered in a dialog.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.service.ScheduledRefreshService;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.CoreAppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.util.Collections;
import com.lorroza.android.v6.util.Preferences;

public class Dashboard extends AbstractActiveAccountSquareSpaceActivity {

    /**
     * Broadcast action sent by the first screen; when it arrives, the dashboard is built behind
     * that screen.
     */
    public static final String ACTION_FIRST_SCREEN_LOADED = "ACTION_FIRST_SCREEN_LOADED";

    protected SharedPreferences prefsRead;
    /**
     * Receiver from setupFirstScreenLoadedListener; set to null once it unregisters itself.
     */
    private BroadcastReceiver mFirstScreenListener;
    
    public static final String NO_COLLECTION = "You don't have any valid collections that can be used on mobile right now.";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before getActiveUser reads the accounts, so migrated data is already present.
        grabFromOldDBIfNecessary();
        
        WebAccount account = this.getActiveUser();

        // A restored activity skips the startup routing and shows the dashboard directly.
        if (savedInstanceState != null) {
            loadDashboard(account);
        } else {
            if (account == null) {
                // start the add account screen
                AddAccountSelectTypeTabbed.callMe(this, true);
                // Finishing removes this activity, so Back from account setup does not return to
                // it.
                finish();
    
            } else {
                final String mainAction;
                prefsRead = PreferenceManager.getDefaultSharedPreferences(this);
                mainAction = prefsRead.getString("setting_first_screen", null);
                // True only for a V6 account with neither an active blog nor a default collection;
                // only then must a collection be chosen before the startup screen opens.
                boolean needsActiveSet = (account.isV6() && this.getActiveBlog() == null && account.getDefaultCollectionId() == null);
                
                // A missing preference counts as Dashboard.
                if("Dashboard".equals(mainAction) || mainAction == null) {
                    loadDashboard(account);
    
                } else {
                    if(needsActiveSet){
                        // The two rows are parallel: mapped[1] holds the labels shown and
                        // mapped[0] the collection ids at the same positions, so picking label 2
                        // uses id mapped[0][2].
                        final String[][] mapped = Collections.MapDialogStructuresD(account.getCollections(true), null);
                        final String[] items = mapped[1];
                        // With no usable collection a toast appears and the dashboard is shown.
                        if (items.length == 0) {
                            Toast.makeText(getApplicationContext(),
                                     NO_COLLECTION,
                                 Toast.LENGTH_LONG).show();
                            loadDashboard(account);
                        } else {
                            // With exactly one collection, its id becomes the default and the
                            // dialog is skipped.
                            if(items.length==1){
                                account.setDefaultCollectionId(mapped[0][0]);
                            }
                            if(account.getDefaultCollectionId()!=null){
                                loadStartupScreen(mainAction, account, account.getDefaultCollectionId());
                            }else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Target Page");
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // The chosen collection is saved as active before the
                                        // screen opens.
                                        Preferences.setActiveCollection(Dashboard.this, mapped[0][item]);
                                        loadStartupScreen(mainAction, account, mapped[0][item]);
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                        
                    }else{
                        loadStartupScreen(mainAction, account, account.getDefaultCollectionId());
                    }
                }
            }
        }
    }

    /**
     * The flag stores the migration result, so a failed migration is tried again on the next
     * launch, and one that succeeded is not run again.
     */
    private void grabFromOldDBIfNecessary() {
        if(!Preferences.hasV5Updated(this)){
            boolean upgradeResult = DatabaseHelper.updateFromV5(this);
            AppUtils.logI("Update result: "+upgradeResult);
            Preferences.setHasv5Updated(this,upgradeResult);
        }
    }

    /**
     * Handles only Posts, Comments and Stats. The listener is registered before the screen starts
     * so that its broadcast is not missed.
     */
    private void loadStartupScreen(String mainAction, WebAccount account, String collectionId) {
        if("Posts".equals(mainAction)) {
            setupFirstScreenLoadedListener(account);
            PostCommentTabContainer.callMe(this, false, collectionId);

        } else if("Comments".equals(mainAction)) {
            setupFirstScreenLoadedListener(account);
            PostCommentTabContainer.callMe(this, true, collectionId);

        } else if("Stats".equals(mainAction)) {
            setupFirstScreenLoadedListener(account);
            StatsActivity.callMe(this);
        }
    }
    
    /**
     * The receiver builds the dashboard once and then unregisters itself, so later broadcasts have
     * no effect.
     */
    private void setupFirstScreenLoadedListener(final WebAccount account) {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loadDashboard(account);

                if (mFirstScreenListener != null) {
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is no longer registered; the catch absorbs that.
                        unregisterReceiver(mFirstScreenListener);
                    } catch (Exception ex) {}
                    mFirstScreenListener = null;
                }
            }
        };

        IntentFilter filter = new IntentFilter(Dashboard.ACTION_FIRST_SCREEN_LOADED);
        registerReceiver(br, filter);
        mFirstScreenListener = br;
    }

    @Override
    public void onBackPressed() {
        // The field is not cleared here, so onDestroy may try again; the catch absorbs the second
        // attempt.
        if (mFirstScreenListener != null) {
            try {
                unregisterReceiver(mFirstScreenListener);
            } catch (Exception ex) {}
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (mFirstScreenListener != null) {
            try {
                unregisterReceiver(mFirstScreenListener);
            } catch (Exception ex) {}
        }
        super.onDestroy();
    }

    private void loadDashboard(WebAccount account) {
        // The layout must be set before init, because wireDashboardButtons looks up views in it.
        setContentView(R.layout.dashboard);
        init(account);
        SquareSpaceActivityHelper.setupActionBar(this, this.getDatabaseHelper(), this.getActiveUser(), R.drawable.action_bar_logo_home, null, "Squarespace");        
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow(); 
        // Requests a 32-bit RGBA window surface.
        window.setFormat(PixelFormat.RGBA_8888);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }
    
    private void setUpdateService(){
        // Schedules ScheduledRefreshService every time the dashboard is initialised.
        ScheduledRefreshService.setAlarm(this,300);
    }
    
    @Override
    public void onResume(){
        // Refreshes the active user before the base onResume runs.
        ActiveAccountHelper.refreshActiveUser(this);
        super.onResume();
    }

    /**
     * Cleans the cache on a separate thread so the UI thread is not blocked, schedules refreshes
     * and wires the buttons. With an account it also starts a remote blog data fetch and reports a
     * TransientException instead of throwing it.
     */
    protected void init(WebAccount account) {

        // Clean the app cache on a background thread
        final Dashboard dashboard=this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                CoreAppUtils.cleanAppCache(dashboard);
            }
        }).start();
        
        setUpdateService();
        wireDashboardButtons();
        
        if(account != null) {
            try {
                AccountManager.getInstance().beginGetBlogDataRemotely(this.getActiveUser(), this, false);
            } catch (TransientException e) {
                SquareSpaceActivityHelper.addErrorReport(e,this);
            }
        }
    }
        
    /**
     * Zero transition animations make the switch instant.
     */
    public static void callMe(Activity source) {
        Intent i = new Intent(source, Dashboard.class);
        source.startActivity(i);
        source.overridePendingTransition(0, 0);        
    }
 

    @Override
    protected Integer getActiveTab() {
        return null;
    }
    
    @Override
    protected void notifyEvent(Intent intent, String actionTracking) {}
    
    
    /**
     * Needs the dashboard layout to be set. Each button logs an analytics event, except where a
     * handler returns early.
     */
    public void wireDashboardButtons() {
        findViewById(R.id.menuManagee).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                final WebAccount acc = getActiveUser();
                
                // Unlike the post button, this ignores the active blog: any V6 account without a
                // default collection must choose one.
                if(acc.isV6() && acc.getDefaultCollectionId() == null){
                    final String[][] mapped = Collections.MapDialogStructuresD(acc.getCollections(true), null);
                    final String[] items = mapped[1];
                    if (items.length == 0) {
                        Toast.makeText(getApplicationContext(),
                                 NO_COLLECTION,
                                 Toast.LENGTH_LONG).show();
                        // These returns skip the analytics event below; the dialog path falls
                        // through and logs it before a choice is made.
                        return;
                    } else {
                        if(items.length==1){
                            acc.setDefaultCollectionId(mapped[0][0]);
                        }
                        if(acc.getDefaultCollectionId()!=null){
                            Preferences.setActiveCollection(Dashboard.this, acc.getDefaultCollectionId());
                            PostCommentTabContainer.callMe(Dashboard.this, acc.getDefaultCollectionId());
                            return;
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(Dashboard.this);
                            builder.setTitle("Target Collection");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    Preferences.setActiveCollection(Dashboard.this, mapped[0][item]);
                                    PostCommentTabContainer.callMe(Dashboard.this, mapped[0][item]);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    
                } else{                
                    Preferences.setActiveCollection(Dashboard.this, acc.getDefaultCollectionId());
                    PostCommentTabContainer.callMe(Dashboard.this, acc.getDefaultCollectionId());
                }
                FlurryAgent.logEvent("Dashboard - navigating to management screen");
            }
        });
        findViewById(R.id.menuPostt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                final WebAccount acc = getActiveUser();
                
                // Same rule as at startup: a V6 account that has an active blog skips collection
                // selection.
                if(acc.isV6() && getActiveBlog() == null && acc.getDefaultCollectionId() == null){
                    final String[][] mapped = Collections.MapDialogStructuresD(acc.getCollections(true), null);
                    final String[] items = mapped[1];
                    if (items.length == 0) {
                        Toast.makeText(getApplicationContext(),
                                 NO_COLLECTION,
                                 Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if(items.length==1){
                            acc.setDefaultCollectionId(mapped[0][0]);
                        }
                        if(acc.getDefaultCollectionId()!=null){
                            Preferences.setActiveCollection(Dashboard.this, acc.getDefaultCollectionId());
                            SquareSpaceActivityHelper.post(acc, Dashboard.this, getActiveBlog(), acc.getDefaultCollectionId());
                            return;
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(Dashboard.this);
                            builder.setTitle("Target Page");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    Preferences.setActiveCollection(Dashboard.this, mapped[0][item]);
                                    // The dialog path passes no blog, while the other paths pass
                                    // the active blog.
                                    SquareSpaceActivityHelper.post(acc, Dashboard.this, null, mapped[0][item]);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    
                } else{                
                    Preferences.setActiveCollection(Dashboard.this, acc.getDefaultCollectionId());
                    SquareSpaceActivityHelper.post(acc, Dashboard.this, getActiveBlog(), acc.getDefaultCollectionId());                
                }
                
                FlurryAgent.logEvent("Dashboard - navigating toward new post");
            }
        });
        findViewById(R.id.menuStatss).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsActivity.callMe(Dashboard.this);
                FlurryAgent.logEvent("Dashboard - navigating to stats screen");
            }
        });
    	findViewById(R.id.menuPreview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean noBlogs;
                String url;

                WebAccount account = getActiveUser();
                // For V6, the url is the site base for the website identifier, followed by the
                // default collection's fullUrl when there is one.
                if (account.isV6()) {
                    if(account.hasDefaultCollection()){
                        Collections.Collection col = account.getCollection(account.getDefaultCollectionId(), false);
                        // A default collection that no longer resolves has no url to preview.
                        url = col == null ? null : Constants.Endpoint.getBase(account.getWebsiteIdentifier()) + col.fullUrl;
                        // The fourth argument is true when there is no page path to preview,
                        // either because the collection did not resolve or because it has no
                        // fullUrl.
                        PreviewActivity.callMe(Dashboard.this,url, !account.hasDefaultCollection(), col == null || col.fullUrl==null, getActiveUser().isV6()?getActiveUser().getWebsiteIdentifier():null);
                    }else{// No default collection so show main site
                        url = Constants.Endpoint.getBase(account.getWebsiteIdentifier());
                        PreviewActivity.callMe(Dashboard.this,url, !account.hasDefaultCollection(), true, getActiveUser().isV6()?getActiveUser().getWebsiteIdentifier():null);
                    }
                }else{
                    Blog activeBlog = getActiveBlog();
                    url = null;
                    // noBlogs starts true and changes only inside the null check, where the
                    // assignment yields false.
                    noBlogs = true;
                    
                    if (activeBlog != null) {
                        url = activeBlog.getUrl();
                        noBlogs = (activeBlog == null);
                    }
                    
                    PreviewActivity.callMe(Dashboard.this, url, noBlogs, url==null, getActiveUser().isV6()?getActiveUser().getWebsiteIdentifier():null);
                    // Only this non-V6 path logs the preview event.
                    FlurryAgent.logEvent("Dashboard - navigating to preview screen");
                }

            }
        });
        findViewById(R.id.menuAccounts).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Accounts.callMe(Dashboard.this);
                FlurryAgent.logEvent("Dashboard - navigating to accounts screen");
            }
        });
        findViewById(R.id.menuSomething).setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        	    // Opens app settings, then logs the navigation event.
        	    AppSettingsActivity.callMe(Dashboard.this);
                FlurryAgent.logEvent("Dashboard - navigating to app settings screen");
            }
        });
    }
}
