/*
 * Edits a post's publication date and time, its categories and its tags on a preference screen,
 * then returns them to the launching activity. callMe packs the three values into a nested bundle
 * under SAVED_STATE. onCreate restores them from the saved instance state or, on first launch,
 * from that intent bundle. Each preference row opens a date picker, a time picker, the Categories
 * screen or a tags dialog. Every edit updates the date, cats or tags fields and calls showValues
 * to refresh the row summaries, and onBackPressed hands the same bundle shape back with RESULT_OK.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements SquareSpaceContext so the action-bar helper can read the account loaded in onCreate;
 * the blog accessors below throw rather than return values.
 */
public class PostSettingsActivity extends PreferenceActivity implements SquareSpaceContext {
    /**
     * Request code passed to startActivityForResult in callMe; the caller gets a result carrying a
     * SAVED_STATE bundle from onBackPressed.
     */
    public static final int ACTIVITY_EDIT_ADVANCED = 1234;
    /**
     * Request code for the Categories screen, matched in onActivityResult.
     */
    public static final int CATEGORY_EDIT = 27;
    public static final String POST_DATE = "POST_DATE";
    public static final String POST_CATS = "POST_CATS";
    public static final String POST_TAGS = "POST_TAGS";
    public static final String SAVED_STATE = "SAVED_STATE";
    private WebAccount account;

    /**
     * fillBundle stores the values under the same keys that onCreate reads back, and the user id
     * extra is what onCreate uses to load the account.
     */
    public static void callMe(Activity source, Date date, List<String> categories,
                              List<String> tags, String userId) {
        Intent i = new Intent(source, PostSettingsActivity.class);
        Bundle b = new Bundle();
        fillBundle(date, categories, tags, b);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(SAVED_STATE, b);
        i.putExtra("ACCOUNT_DETAIL_USER_ID", userId);
        source.startActivityForResult(i, ACTIVITY_EDIT_ADVANCED);
    }

    @Override
    protected void onStart() {
        // The Flurry session opens here and is closed in onStop, so each start has a matching end.
        String flurryApiKey = getResources().getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(this, flurryApiKey);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The helper is released only if getDatabaseHelper acquired it, and the field is nulled so
        // a later call would acquire it again.
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    private DatabaseHelper databaseHelper = null;

    @Override
    public DatabaseHelper getDatabaseHelper() {
        // The helper is fetched lazily on first use, and the single releaseHelper in onDestroy
        // pairs with this one acquisition.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boxed_list);
        String userId = getIntent().getStringExtra("ACCOUNT_DETAIL_USER_ID");
        // The account must be loaded before setupActionBar because getActiveUser returns this
        // field.
        account = getDatabaseHelper().getUser(userId);
        SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(),
                R.drawable.action_bar_logo_compose, null, "Post settings");

        addPreferencesFromResource(R.xml.post_settings);
        // There is no saved state on first launch, so values come from the intent bundle; after
        // recreation the bundle from onSaveInstanceState wins, keeping edits made here.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getBundleExtra(SAVED_STATE);
        }
        date = (Date) savedInstanceState.getSerializable(POST_DATE);
        // These unchecked casts match the keys written by fillBundle, which stored the lists as
        // Serializable.
        cats = (List<String>) savedInstanceState.getSerializable(POST_CATS);
        tags = (List<String>) savedInstanceState.getSerializable(POST_TAGS);

        PreferenceScreen rootPS = getPreferenceScreen();
        Preference p = rootPS.findPreference("date");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens on the current post date.
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                DatePickerDialog d = new DatePickerDialog(PostSettingsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The calendar starts again from the current date so only the year, month
                        // and day change, while the hour and minute are kept. The month is
                        // zero-based as Calendar uses it, so March arrives as 2.
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        date = c.getTime();
                        showValues();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                d.show();
                // Buttons are looked up only after show(), and each is null-checked before
                // restyling.
                Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive!=null) {
                    positive.setBackgroundResource(R.drawable.button_light_default);
                    positive.setTextColor(Color.BLACK);
                }
                Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setBackgroundResource(R.drawable.button_light_default);
                    negative.setTextColor(Color.BLACK);
                }
                return true;
            }
        });

        p = rootPS.findPreference("time");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens on the current hour and minute of the post date.
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                TimePickerDialog d = new TimePickerDialog(PostSettingsActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        // Only the hour and minute are replaced; the day and the seconds keep
                        // their earlier values.
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        date = c.getTime();
                        showValues();
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
                d.show();
                Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive!=null) {
                    positive.setBackgroundResource(R.drawable.button_light_default);
                    positive.setTextColor(Color.BLACK);
                }
                Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setBackgroundResource(R.drawable.button_light_default);
                    negative.setTextColor(Color.BLACK);
                }
                return true;
            }
        });

        p = rootPS.findPreference("categories");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chosen categories come back through onActivityResult under CATEGORY_EDIT.
                Categories.callMe(PostSettingsActivity.this, cats, CATEGORY_EDIT);
                return true;
            }
        });

        p = rootPS.findPreference("tags");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                editTags();
                return true;
            }
        });

        // Fills the summaries once the fields and listeners are set up.
        showValues();
    }

    /**
     * Working state edited by this screen, restored in onCreate and written out by fillBundle.
     */
    private Date date;
    private List<String> cats;
    private List<String> tags;

    /**
     * Rewrites all four summaries from the fields and is called after every edit. Date and time
     * use separate formats, and each list is joined with ", ", so two tags a and b show as "a, b";
     * a null list joins to null and leaves that summary empty.
     */
    private void showValues() {
        DateFormat df = new SimpleDateFormat("EEE MMM dd, yyyy");
        DateFormat tf = new SimpleDateFormat("hh:mm a");
        PreferenceScreen rootPS = getPreferenceScreen();
        Preference p = rootPS.findPreference("date");
        p.setSummary(df.format(date));
        p = rootPS.findPreference("time");
        p.setSummary(tf.format(date));
        p = rootPS.findPreference("categories");
        p.setSummary(StringUtils.join(cats, ", "));
        p = rootPS.findPreference("tags");
        p.setSummary(StringUtils.join(tags, ", "));
    }

    @Override
    public String getActiveUserId() {
        String id = null;
        if (account != null) {
            id = account.getWebAccountId();
        }
        return id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the categories request that carries data is applied; all other
        // results are ignored.
        if (requestCode == CATEGORY_EDIT && resultCode == Activity.RESULT_OK && data != null) {
            // The list is refilled in place with the returned "cats" array, replacing the old
            // categories entirely.
            cats.clear();
            String[] mycats = data.getStringArrayExtra("cats");
            for (String mycat : mycats)
                cats.add(mycat);
            showValues();
        }
    }

    /**
     * Opens a dialog with one text field holding the tags joined by commas, and parses the field
     * back into the tag list when OK is pressed.
     */
    private void editTags() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Tags");

        LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View catView = inflater.inflate(R.layout.category_list, null);
        alert.setView(catView);

        final EditText tagsString = (EditText)catView.findViewById(R.id.addCategoryName);
        tagsString.setText(StringUtils.join(tags, ", "));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK builds a fresh list, so cancelling keeps the old tags. For " a, b,,a " the
                // split gives " a", " b" and "a " because adjacent commas merge. Trimming gives a,
                // b, a, and the duplicate is dropped, leaving [a, b]; blank pieces are skipped
                // because trimToNull returns null.
                tags = new ArrayList<String>();
                String[] tagArr = StringUtils.split(tagsString.getText().toString(), ",");
                for (String s : tagArr) {
                    s = StringUtils.trimToNull(s);
                    if (s != null && !tags.contains(s))
                        tags.add(s);
                }
                dialogInterface.dismiss();
                showValues();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog myalert = alert.create();
        // Touching outside the dialog dismisses it like cancel, leaving the tags unchanged.
        myalert.setCanceledOnTouchOutside(true);
        myalert.show();

        // The buttons exist only once the dialog is shown, so restyling happens after show().
        Button yes = myalert.getButton(DialogInterface.BUTTON_POSITIVE);
        yes.setBackgroundResource(R.drawable.button_light_default);
        yes.setTextColor(Color.BLACK);
        Button no = myalert.getButton(DialogInterface.BUTTON_NEGATIVE);
        no.setBackgroundResource(R.drawable.button_light_default);
        no.setTextColor(Color.BLACK);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the current values under the keys that onCreate reads, so edits survive
        // recreation.
        super.onSaveInstanceState(outState);
        fillBundle(date, cats, tags, outState);
    }

    /**
     * Shared by callMe, onSaveInstanceState and onBackPressed, so the launch, restore and result
     * bundles all use the same keys; the casts require the lists passed in to be Serializable.
     */
    private static void fillBundle(Date date, List<String> categories, List<String> tags, Bundle b) {
        b.putSerializable(POST_DATE, date);
        b.putSerializable(POST_CATS, (Serializable)categories);
        b.putSerializable(POST_TAGS, (Serializable)tags);
    }

    @Override
    public void onBackPressed() {
        // Back returns the current values with RESULT_OK and finishes, so the caller receives the
        // edits whenever the user leaves this way.
        Intent retIntent = new Intent();
        Bundle b = new Bundle();
        fillBundle(date, cats, tags, b);
        retIntent.putExtra(SAVED_STATE, b);
        setResult(RESULT_OK, retIntent);
        finish();
    }

    @Override
    public void setActiveUserId(String userId) {
        ActiveAccountHelper.setActiveUserId(userId, this);
    }

    @Override
    public WebAccount getActiveUser() {
        return account;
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

    @Override
    public boolean isActiveV6() {
        WebAccount u = ActiveAccountHelper.getActiveUser(this);
        // Treats the absence of an active user as V6.
        return u==null ? true : u.isV6();
    }
}
