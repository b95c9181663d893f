/*
 * Covers the Dashboard and the screens it starts, statistics, the app settings, moving data out of
 * the old database, and the error log. Each test adds its account through AppDriver.addAccount, or
 * fills the old database, before building an activity with Robolectric. Preferences are written
 * before the Dashboard is built because it reads them while starting up.
 * clearNextStartedActivities is called before the build so that next() finds only what this
 * Dashboard starts. The static helpers read the statistics screen: dayCount for one section's
 * count, showReferrers to switch the segment, and text to gather everything visible.
 */
package com.lorroza.android;

import static com.lorroza.android.AccountJobsTest.chooseInDialog;
import static com.lorroza.android.AccountJobsTest.clickPreference;
import static com.lorroza.android.AccountJobsTest.helper;
import static com.lorroza.android.AppDriver.addAccount;
import static com.lorroza.android.AppDriver.click;
import static com.lorroza.android.AppDriver.next;
import static com.lorroza.android.AppDriver.settle;
import static com.lorroza.android.PostJobsTest.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Date;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.lorroza.android.data.Post;
import com.lorroza.android.data.Post.PostStatus;
import com.lorroza.android.protoapp_old.OldActiveAccountHelper;
import com.lorroza.android.v6.util.Preferences;
import com.lorroza.teststub.StubServer;

/** The Dashboard, statistics, app settings, the v5 migration and the error log. */
public class DashboardJobsTest extends AppTest {

    @Test
    public void theDashboardRefreshesSetsTheAlarmAndItsTilesOpenTheirScreens() {
        // By the time dashboard() returns, setup and settle have run, so the repeating alarm is
        // set and the blog's posts are stored.
        Dashboard dashboard = dashboard(false);
        android.app.AlarmManager alarms = (android.app.AlarmManager) dashboard.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(helper().getPostsForBlog("7001").isEmpty());

        // Each entry pairs a tile's id with the activity class that its click has to start.
        // asSubclass throws if a class is not an Activity.
        Object[][] tiles = {
            {R.id.menuManagee, PostCommentTabContainer.class}, {R.id.menuPostt, PostStyleViewController.class},
            {R.id.menuStatss, StatsActivity.class}, {R.id.menuAccounts, Accounts.class},
            {R.id.menuSomething, AppSettingsActivity.class}};
        for (Object[] tile : tiles) {
            click(dashboard, (Integer) tile[0]);
            // next() is given the class that the tile just clicked should have started.
            next(dashboard, ((Class<?>) tile[1]).asSubclass(android.app.Activity.class));
        }
        click(dashboard, R.id.menuPreview);
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());

        // a blog whose capabilities were never set has no quick post: Post opens a text post
        com.lorroza.android.data.Blog blog = helper().getBlog("7001");
        // With the capabilities cleared and the blog stored again, the Post tile skips the style
        // chooser and goes straight to PostViewController.
        blog.setCapabilities(null);
        helper().addBlog(blog);
        click(dashboard, R.id.menuPostt);
        next(dashboard, PostViewController.class);
    }

    @Test
    public void aV6DashboardCopesWithCollectionsThatAreGone() {
        // The account's default collection is set to an id the account does not have.
        // clearCachedUser makes the next read use the saved account, not a copy held in memory.
        addAccount(null, "owner@example.com", "secret6", 0);
        com.lorroza.android.data.WebAccount account = helper().getAllUsers().get(0);
        account.setDefaultCollectionId("gone");
        helper().saveUserLocal(account);
        ActiveAccountHelper.clearCachedUser(account);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        settle();
        click(dashboard, R.id.menuPreview);
        // Preview with an unknown collection shows a toast instead of starting the browser.
        assertEquals("No journal url", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // no collection the app can use, with Posts as the first screen: the dashboard is shown
        account.setCollections("{}");
        account.setDefaultCollectionId(null);
        helper().saveUserLocal(account);
        ActiveAccountHelper.clearCachedUser(account);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_first_screen", "Posts").commit();
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertEquals(Dashboard.NO_COLLECTION, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(dashboard.findViewById(R.id.menuManagee));
    }

    @Test
    public void aV6FirstScreenAsksForTheTargetPageAndBackLandsOnABuiltDashboard() {
        addAccount(null, "owner@example.com", "secret6", 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_first_screen", "Posts").commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With Posts as the first screen, building the Dashboard shows a dialog asking which
        // collection to open.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        android.app.AlertDialog target = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int news = 0;
        // Searches the dialog's entries for "News". The search runs past the end and throws if
        // that entry is missing.
        while (!"News".equals(target.getListView().getAdapter().getItem(news))) {
            news++;
        }
        chooseInDialog(news);
        assertEquals("colnewsbeta", Preferences.getActiveCollection(dashboard));
        PostCommentTabContainer manage = next(dashboard, PostCommentTabContainer.class).setup().get();
        // Right after the choice the Dashboard has not built its tiles yet.
        assertEquals(null, dashboard.findViewById(R.id.menuManagee));
        PostsViewController posts = (PostsViewController) AppDriver.openTabs(manage)[0];
        click(manage, R.id.actionRefresh);
        assertEquals(java.util.Arrays.asList("Open on Sunday"), PostJobsTest.titles(posts));
        // Once the Manage screen has refreshed, the Dashboard behind it has built its tiles, so
        // Back lands on a working screen.
        assertNotNull("the Dashboard was built behind", dashboard.findViewById(R.id.menuManagee));
    }

    @Test
    public void theStatsFirstScreenBuildsTheDashboardOnceItHasLoaded() {
        addAccount(null, "jdoe", "secret5", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_first_screen", "Stats").commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With Stats as the first screen, the Dashboard starts StatsActivity during its own setup.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        StatsActivity stats = next(dashboard, StatsActivity.class).setup().get();
        settle();
        // Laying out the stats views and settling again lets the statistics finish loading, after
        // which the Dashboard builds its tiles.
        AccountJobsTest.layOut(stats.getWindow().getDecorView());
        settle();
        assertNotNull(dashboard.findViewById(R.id.menuManagee));
    }

    static String dayCount(StatsActivity stats, int group) {
        // group is one section of the statistics screen, and the day count is looked up only
        // inside it.
        View views = stats.findViewById(group);
        return ((TextView) views.findViewById(R.id.statsDayCount)).getText().toString();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "fr-rFR")
    public void v6StatisticsAreComputedFromThePageViewLog() {
        addAccount(null, "owner@example.com", "secret6", 0);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        // the English day names parse on a French phone, into the one content layout
        assertEquals(java.util.Locale.FRANCE, java.util.Locale.getDefault());
        assertEquals(1, ((android.view.ViewGroup) stats.findViewById(R.id.topLevel)).getChildCount());
        // today: 3 + 2 views by two visitors, 4 by a robot
        assertEquals("5", dayCount(stats, R.id.statsViews));
        assertEquals("2", dayCount(stats, R.id.statsUniques));
        assertEquals("4", dayCount(stats, R.id.statsRobots));
        // Clicking statsDay5 in the views section shows that day's count, 2.
        View yesterday = stats.findViewById(R.id.statsViews).findViewById(R.id.statsDay5)
                .findViewById(R.id.statsDayContainer);
        yesterday.performClick();
        assertEquals("2", dayCount(stats, R.id.statsViews));
        assertTrue(text(stats.findViewById(R.id.searchSegmented)).contains("ALPHA GARDEN"));
        showReferrers(stats);
        assertTrue(text(stats.findViewById(R.id.referrersSegmented)).toLowerCase().contains("news.example"));

        // an expired session gets no reply: a failed call, with no data
        StubServer.expireTokens();
        StatsActivity expired = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        assertTrue(text(expired.getWindow().getDecorView()).contains("No data"));
    }

    @Test
    public void v5StatisticsAreComputedAndAnEditorHasNoAccess() {
        addAccount(null, "jdoe", "secret5", 0);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        assertEquals("4", dayCount(stats, R.id.statsViews));
        showReferrers(stats);
        assertTrue(text(stats.findViewById(R.id.referrersSegmented)).toLowerCase().contains("travel.example"));

        // A second account is added with jdoe as its first argument and made active as user "502".
        // Its statistics screen shows "No access".
        addAccount("jdoe", "ed", "secret5e", 0);
        ActiveAccountHelper.setActiveUserId("502", stats);
        StatsActivity editor = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        assertEquals("No access", ((TextView) editor.findViewById(R.id.errorMessage)).getText().toString());
    }

    @Test
    public void statisticsWithoutADataConnectionShowTheErrorLayout() {
        addAccount(null, "jdoe", "secret5", 0);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the screen finds no data connection
        // and shows errorInternet.
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
        }
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.errorInternet).getVisibility());
    }

    @Test
    public void appSettingsAreStoredAndReadByTheScreensThatUseThem() {
        dashboard(false);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        clickPreference(settings, "setting_first_screen");
        // The entry at position 3 is stored as "Stats", and the entry at position 1 of the next
        // list as "Read".
        chooseInDialog(3);
        clickPreference(settings, "setting_comments_click_action");
        chooseInDialog(1);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("Stats", prefs.getString("setting_first_screen", null));
        assertEquals("Read", prefs.getString("setting_comments_click_action", null));
        // The preference's summary follows the chosen value.
        assertEquals("Stats", settings.findPreference("setting_first_screen").getSummary());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A new Dashboard reads the stored first screen and starts StatsActivity.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        next(dashboard, StatsActivity.class);
    }

    @Test
    public void v5DataOfTheOldDatabaseIsMigratedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Fills the old database with user 77, blog 300 linked to that user, one local draft and
        // one published post. That user is then made active with the old helper.
        com.lorroza.android.protoapp_old.DatabaseHelper old = new com.lorroza.android.protoapp_old.DatabaseHelper(context);
        com.lorroza.android.protoapp_old.WebAccount account = new com.lorroza.android.protoapp_old.WebAccount();
        account.setWebAccountId(77);
        account.setUsername("jdoe");
        account.setLogin("jdoe");
        account.setPassword("secret5");
        account.setSiteId("jdoe");
        account.setAdministrator(true);
        account.setOrderBy(new Date());
        old.addUser(account);
        com.lorroza.android.protoapp_old.Blog blog = new com.lorroza.android.protoapp_old.Blog();
        blog.setBlogId(300);
        blog.setName("Old notebook");
        blog.setOrderBy(new Date());
        blog.setCapabilities(new com.lorroza.android.data.Capability[] {com.lorroza.android.data.Capability.TextOnly});
        old.addBlog(blog);
        old.addUserBlog(77, 300);
        old.addPost(oldPost(5, "Unsent draft", true));
        old.addPost(oldPost(6, "Published long ago", false));
        old.close();
        OldActiveAccountHelper.setActiveUserId(77, context);

        // Building the Dashboard moves the old data into the current store.
        Robolectric.buildActivity(Dashboard.class).setup();
        settle();
        assertEquals("jdoe", helper().getUser("77").getUsername());
        assertEquals("secret5", helper().getUser("77").getPassword());
        assertEquals("Old notebook", helper().getBlogsForUser("77").get(0).getName());
        // Only one post of blog 300 comes across, and it is the local draft, post 5.
        assertEquals(1, helper().getPostsForBlog("300").size());
        Post draft = helper().getPost("5");
        assertEquals("Unsent draft", draft.getTitle());
        assertTrue(draft.isLocalDraft());
        assertEquals("77", ActiveAccountHelper.getActiveUserId(context));
        // hasV5Updated records that the move has run.
        assertTrue(Preferences.hasV5Updated(context));

        helper().deletePost(draft);
        // The draft is deleted and the Dashboard built again. Post 5 does not come back, so the
        // move does not run twice.
        Robolectric.buildActivity(Dashboard.class).setup();
        settle();
        assertEquals(null, helper().getPost("5"));
    }

    static com.lorroza.android.protoapp_old.Post oldPost(int id, String title, boolean localDraft) {
        com.lorroza.android.protoapp_old.Post post = new com.lorroza.android.protoapp_old.Post();
        post.setPostId(id);
        post.setBlogId(300);
        post.setUserId(77);
        post.setTitle(title);
        post.setDescription("<p>" + title + "</p>");
        post.setLocalDraft(localDraft);
        // The status follows the draft flag: localDraft for a draft, publish otherwise.
        post.setStatus(localDraft ? PostStatus.localDraft : PostStatus.publish);
        post.setType(Post.Type.text);
        post.setDateCreated(new Date());
        return post;
    }

    @Test
    public void errorsAreWrittenToTheLogFileAndTheErrorTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The log file may be written after this call returns. The loop polls every 100 ms, up to
        // 50 times (about 5 seconds), until the message shows up.
        SquareSpaceActivityHelper.addErrorReport("The disk is full", context);
        File log = SquareSpaceActivityHelper.getLogFileName(context);
        for (int i = 0; i < 50 && !(log.exists() && read(log).contains("The disk is full")); i++) {
            Thread.sleep(100);
        }
        assertTrue(read(log).contains("The disk is full"));

        // The error table is separate from the log file. With one report stored, get(0) is that
        // report.
        helper().addErrorReport("Stored failure", new IllegalStateException("broken"));
        assertEquals("Stored failure", helper().getAllErrorReports().get(0).getMessage());
        helper().deleteAllErrorReports();
        assertTrue(helper().getAllErrorReports().isEmpty());
    }

    static String read(File file) throws java.io.IOException {
        // Reads the whole file and decodes it as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Shows the referrers list, the second of the segmented tabs. */
    static void showReferrers(StatsActivity stats) {
        ((android.view.ViewGroup) stats.findViewById(R.id.segmentedTabMenu)).getChildAt(3).performClick();
        // settle() lets the list for the chosen segment load before it is read.
        settle();
    }

    /** The texts a segmented list shows, once laid out. */
    static String text(View view) {
        // Views must be laid out before StartTest.visibleTexts can collect what they show.
        AccountJobsTest.layOut(view);
        StringBuilder out = new StringBuilder();
        StartTest.visibleTexts(view, out);
        return out.toString();
    }
}
