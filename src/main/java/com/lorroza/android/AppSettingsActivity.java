/*
 * Shows the app's settings screen from a preference XML resource and keeps each entry's summary in
 * step with the values stored in the default SharedPreferences. Three list settings (first screen,
 * posts click action, comments click action) are edited through dialogs built in onCreateDialog.
 * Each dialog writes the chosen string with the shared editor, commits it and reruns
 * showValuesInSummary. The ringtone entry is refreshed from its change listener, and the version
 * entry is filled once from PackageManager. The public key, value and default constants let other
 * screens read the same preferences, and FlurryAgent sessions bracket the time the screen is
 * visible.
 */
package com.lorroza.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays a PreferenceActivity
 */
public class AppSettingsActivity extends PreferenceActivity
{
    /**
     * Both point at the default shared preferences and are set in onCreate, so the summary and
     * dialog code can only run after it; the editor is reused for every dialog choice.
     */
    private SharedPreferences prefsRead;
    private SharedPreferences.Editor prefsWrite;

    /**
     * Opens this screen with no transition: the intent flag stops the opening animation and
     * overridePendingTransition(0, 0) clears the one the caller would otherwise play.
     */
    public static void callMe(Activity sourceActivity) {
        Intent callMe = new Intent(sourceActivity, AppSettingsActivity.class);
        callMe.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        sourceActivity.startActivity(callMe);
        sourceActivity.overridePendingTransition(0, 0);
    }

    // Setting keys
    public static final String KEY_SETTING_FIRST_SCREEN = "setting_first_screen";
    /**
     * These keys must match the keys in the app_settings XML, or findPreference in onCreate
     * returns null and the calls made on its result throw.
     */
    public static final String KEY_SETTING_POSTS_CLICK_ACTION = "setting_posts_click_action";
    public static final String KEY_SETTING_COMMENTS_CLICK_ACTION = "setting_comments_click_action";
    public static final String KEY_SETTING_NOTIFICATIONS_ENABLED = "setting_notifications_enabled";
    public static final String KEY_SETTING_NOTIFICATIONS_VIBRATE = "setting_notifications_vibrate";
    public static final String KEY_SETTING_NOTIFICATIONS_RINGTONE = "setting_notifications_ringtone";
    public static final String KEY_SETTING_ABOUT_VERSION = "setting_about_version";
    // Possible Values
    public static final String FIRST_SCREEN_COMMENTS = "Comments";
    /**
     * Stored values for the first-screen setting; the first-screen dialog writes the same four
     * words as literals, so a rename here also needs that list changed.
     */
    public static final String FIRST_SCREEN_POSTS = "Posts";
    public static final String FIRST_SCREEN_STATS = "Stats";
    public static final String FIRST_SCREEN_DASHBOARD = "Dashboard";
    /**
     * Stored values for the click-action settings: posts offer the first three, comments offer
     * Show menu and Read.
     */
    public static final String ACTION_SHOW_MENU = "Show menu";
    public static final String ACTION_EDIT = "Edit";
    public static final String ACTION_PREVIEW = "Preview";
    public static final String ACTION_READ = "Read";
    // Defaults
    public static final boolean DEFAULT_NOTIFICATIONS_ENABLED = true;
    /**
     * The system default notification sound URI as a string, used whenever no ringtone has been
     * saved.
     */
    public static final String DEFAULT_NOTIFICATIONS_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    public static final boolean DEFAULT_NOTIFICATIONS_VIBRATE = true;

    // Dialog IDs
    public static final int DIALOG_FIRST_SCREEN = 234598;
    /**
     * Passed to showDialog and matched in onCreateDialog; they only need to differ from each
     * other.
     */
    public static final int DIALOG_POSTS_ITEM_ACTION = 982389;
    public static final int DIALOG_COMMENTS_ITEM_ACTION = 984978;

    @Override
    protected void onStart() {
        // A session is opened with the API key from string resources each time the screen becomes
        // visible, and closed again in onStop.
        String flurryApiKey = this.getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, flurryApiKey);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Order matters: the preference hierarchy must be added before findPreference can return
     * entries, and prefsRead must be set before showValuesInSummary reads from it.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(9)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.boxed_list);
        addPreferencesFromResource(R.xml.app_settings);

        prefsRead = PreferenceManager.getDefaultSharedPreferences(AppSettingsActivity.this);
        prefsWrite = prefsRead.edit();

        SquareSpaceActivityHelper.setupActionBar(this,  
            null,  // Database 
            null,  // User
            R.drawable.action_bar_logo_settings,  // Icon
            null,  // No call-to-action
            "App settings");  // Title

        // ////////////// Program event listeners ////////////////

        PreferenceScreen rootPS = this.getPreferenceScreen();

        // Summaries are filled before the listeners are attached, so the screen opens showing the
        // stored values rather than the XML text.
        showValuesInSummary();

        // "First screen"
        Preference p = rootPS.findPreference(KEY_SETTING_FIRST_SCREEN);
        // Returning true marks the click as handled; the value itself is changed only by the
        // dialog.
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppSettingsActivity.this.showDialog(DIALOG_FIRST_SCREEN);
                return true;
            }
        });

        // "Posts item action"
        p = rootPS.findPreference(KEY_SETTING_POSTS_CLICK_ACTION);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppSettingsActivity.this.showDialog(DIALOG_POSTS_ITEM_ACTION);
                return true;
            }
        });

        // "Comments item action"
        p = rootPS.findPreference(KEY_SETTING_COMMENTS_CLICK_ACTION);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppSettingsActivity.this.showDialog(DIALOG_COMMENTS_ITEM_ACTION);
                return true;
            }
        });

        // "Notifications - Ringtone"
        p = rootPS.findPreference(KEY_SETTING_NOTIFICATIONS_RINGTONE);
        // The listener runs before the new value is saved, so the summary is built from newValue
        // instead of being read back from prefsRead; returning true lets the preference store it.
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue = ringtone URI
                AppSettingsActivity.this.showRingtoneValue(preference, (String)newValue);
                return true;
            }
        });

        // "About - Version"
        p = rootPS.findPreference(KEY_SETTING_ABOUT_VERSION);
        {
            // If the package lookup throws, these fallbacks stay: "unknown" for version and build,
            // and no update date.
            PackageManager manager = this.getPackageManager();
            PackageInfo info = null;
            String buildNumber = "unknown";
            String versionName = "unknown";
            Date lastUpdate = null;
            try {
                info = manager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
                versionName = info.versionName;
                buildNumber = String.valueOf(info.versionCode);
                // "lastUpdateTime" available in API 9+
                if (Build.VERSION.SDK_INT < 9) {
                    // Do nothing
                } else {
                    lastUpdate = new Date(info.lastUpdateTime);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
            // Show version info
            p.setTitle("Version " + versionName);
            // For versionName 2.1 and versionCode 42 the title reads "Version 2.1", and the
            // summary reads " Build 42, Updated on " followed by the full month name and day; it
            // always starts with a space.
            p.setSummary(
                " Build " + buildNumber +
                ((lastUpdate != null) ? (", Updated on " + (new SimpleDateFormat("MMMM d").format(lastUpdate))) : ""));
        }
    }

    /**
     * For the three list settings a summary is replaced only once a value has been saved, so
     * before the first choice the XML summary stays; the ringtone summary is always set through
     * showRingtoneValue.
     */
    private void showValuesInSummary() {
        PreferenceScreen rootPS = this.getPreferenceScreen();
        Preference p = null;

        // "First screen"
        p = rootPS.findPreference(KEY_SETTING_FIRST_SCREEN);
        {
            String firstScreen = prefsRead.getString(KEY_SETTING_FIRST_SCREEN, null);
            if (firstScreen != null)
                p.setSummary(firstScreen);
        }

        // "Posts item action"
        p = rootPS.findPreference(KEY_SETTING_POSTS_CLICK_ACTION);
        {
            String postsItemAction = prefsRead.getString(KEY_SETTING_POSTS_CLICK_ACTION, null);
            if (postsItemAction != null)
                p.setSummary(postsItemAction);
        }

        // "Comments item action"
        p = rootPS.findPreference(KEY_SETTING_COMMENTS_CLICK_ACTION);
        {
            String commentsItemAction = prefsRead.getString(KEY_SETTING_COMMENTS_CLICK_ACTION, null);
            if (commentsItemAction != null)
                p.setSummary(commentsItemAction);
        }

        // "Notifications - Ringtone"
        p = rootPS.findPreference(KEY_SETTING_NOTIFICATIONS_RINGTONE);
        showRingtoneValue(p);
    }

    /**
     * When nothing is stored, this falls back to the system notification sound.
     */
    private void showRingtoneValue(Preference p) {
        String ringtone = prefsRead.getString(
                KEY_SETTING_NOTIFICATIONS_RINGTONE, 
                DEFAULT_NOTIFICATIONS_RINGTONE);
        showRingtoneValue(p, ringtone);
    }

    /**
     * An empty string means silence was picked and shows "No ringtone"; any other value is parsed
     * as a URI and shown by its ringtone title. If RingtoneManager returns no ringtone, the
     * summary is left as it was.
     */
    private void showRingtoneValue(Preference p, String ringtone) {
        if ("".equals(ringtone)) {
            p.setSummary("No ringtone");
        } else {
            Ringtone rt = RingtoneManager.getRingtone(
                    AppSettingsActivity.this,
                    Uri.parse(ringtone));
            if (rt != null)
                p.setSummary(rt.getTitle(AppSettingsActivity.this));
        }
    }

    /**
     * showDialog calls this only the first time each id is requested and keeps the dialog for
     * reuse, so each builder runs once per activity instance. Every list click saves the choice
     * with commit, which writes synchronously, and then refreshes all summaries so the new value
     * shows at once.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        AlertDialog alertDialog = null;
        if (DIALOG_FIRST_SCREEN == id) {
            //
            // DIALOG_FIRST_SCREEN
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("First screen");
            // These labels equal the FIRST_SCREEN_* constants, and the chosen label is stored as
            // it is.
            final CharSequence[] screenNames = {"Dashboard", "Posts", "Comments", "Stats"};
            builder.setItems(screenNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    FlurryAgent.logEvent("App Settings - first screen switched to " + screenNames[item].toString());
                    prefsWrite.putString(KEY_SETTING_FIRST_SCREEN, screenNames[item].toString());
                    prefsWrite.commit();
                    showValuesInSummary();
                }
            });
            result = alertDialog = builder.create();
        } else
        if (DIALOG_POSTS_ITEM_ACTION == id) {
            //
            // DIALOG_POSTS_ITEM_ACTION
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Posts item action");
            final CharSequence[] actionNames = {ACTION_SHOW_MENU,ACTION_EDIT,ACTION_PREVIEW};
            builder.setItems(actionNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    FlurryAgent.logEvent("App Settings - posts main action switched to "+actionNames[item].toString());
                    prefsWrite.putString(KEY_SETTING_POSTS_CLICK_ACTION, actionNames[item].toString());
                    prefsWrite.commit();
                    showValuesInSummary();
                    // Choosing Edit or Preview shows a toast saying the menu is still reachable by
                    // long press; choosing Show menu does not.
                    if (!ACTION_SHOW_MENU.equals(actionNames[item].toString())) {
                        Toast toast = Toast.makeText(
                                AppSettingsActivity.this, 
                                "The menu is still available by long-pressing a post", 
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
            result = alertDialog = builder.create();
        } else
        if (DIALOG_COMMENTS_ITEM_ACTION == id) {
            //
            // DIALOG_COMMENTS_ITEM_ACTION
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Comments item action");
            final CharSequence[] actionNames = {ACTION_SHOW_MENU,ACTION_READ};
            builder.setItems(actionNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    FlurryAgent.logEvent("App Settings - comments main action switched to "+actionNames[item].toString());
                    prefsWrite.putString(KEY_SETTING_COMMENTS_CLICK_ACTION, actionNames[item].toString());
                    prefsWrite.commit();
                    showValuesInSummary();
                    if (!ACTION_SHOW_MENU.equals(actionNames[item].toString())) {
                        Toast toast = Toast.makeText(
                                AppSettingsActivity.this, 
                                "The menu is still available by long-pressing a comment", 
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
            result = alertDialog = builder.create();
        } else {
            // Unknown ids go to PreferenceActivity's own handling, and alertDialog stays null, so
            // the styling below is skipped.
            result = super.onCreateDialog(id);
        }
        // Applied to the three list dialogs only: rows use the app's selector drawable, and a
        // touch outside the dialog closes it without changing the setting.
        if (alertDialog != null) {
            alertDialog.getListView().setSelector(R.drawable.list_item_selector);
            alertDialog.setCanceledOnTouchOutside(true);
        }
        return result;
    }
}
