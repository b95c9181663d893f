/*
 * Robolectric tests that seed one account through AppDriver.addAccount and settle, then check
 * three things: each manifest activity can be started from a built Dashboard, the post editor and
 * stats screens show their views inside a 480x800 window, and the ids in the aapt symbol file
 * equal the compiled R fields. The first two tests follow the same order: add the account, settle,
 * then read the stored user, post or comment back through AccountJobsTest.helper().
 */
package com.lorroza.android;

import static com.lorroza.android.AppDriver.addAccount;
import static com.lorroza.android.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.lorroza.android.data.Comment;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.WebAccount;

/** Every screen of the manifest opens with its resources; the resource ids are R.java's. */
public class ScreensTest extends AppTest {

    @Test
    public void everyScreenOpensWithTheViewsItsCodeLooksUp() throws Exception {
        addAccount(null, "jdoe", "secret5", 0);
        AppDriver.settle();
        // Each lookup takes element 0, so it relies on the settled seeding having stored a user,
        // and posts and comments for blog "7001".
        WebAccount account = AccountJobsTest.helper().getAllUsers().get(0);
        String userId = account.getWebAccountId();
        Post post = AccountJobsTest.helper().getPostsForBlog("7001").get(0);
        Comment comment = AccountJobsTest.helper().getCommentsForBlog("7001").get(0);

        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertNotNull(dashboard.findViewById(R.id.menuManagee));
        // Maps every screen to a runnable that starts it from the dashboard with the extras it
        // needs; AddAccountTab's helper returns an Intent, so that entry starts it explicitly.
        Map<Class<? extends Activity>, Runnable> callers = new HashMap<>();
        callers.put(Accounts.class, () -> Accounts.callMe(dashboard));
        callers.put(AddAccount.class, () -> AddAccount.callMe(dashboard, false));
        callers.put(AddAccountSelectType.class, () -> AddAccountSelectType.callMe(dashboard));
        callers.put(AddAccountSelectTypeTabbed.class, () -> AddAccountSelectTypeTabbed.callMe(dashboard, false));
        callers.put(AddAccountTab.class, () -> dashboard.startActivity(AddAccountTab.callMe(dashboard, true, false)));
        callers.put(AccountPushNotificationController.class, () -> AccountPushNotificationController.callMe(dashboard, userId));
        callers.put(AccountSettingsActivity.class, () -> AccountSettingsActivity.callMe(dashboard, userId, true, false));
        callers.put(ActivityRefreshPassword.class, () -> dashboard.startActivity(new Intent(dashboard, ActivityRefreshPassword.class)
                .putExtra(ActivityRefreshPassword.EXTRA_LOGIN, "owner@example.com")
                .putExtra(ActivityRefreshPassword.EXTRA_WEBACCOUNTID, userId)
                .putExtra(ActivityRefreshPassword.EXTRA_IDENTIFIER, "alpha")));
        callers.put(AppSettingsActivity.class, () -> AppSettingsActivity.callMe(dashboard));
        callers.put(Categories.class, () -> Categories.callMe(dashboard, new ArrayList<String>(), 1));
        callers.put(CommentReadController.class, () -> CommentReadController.callMe(dashboard, comment.getCommentId(), false, false, "7001"));
        callers.put(ImageSizeList.class, () -> ImageSizeList.callMe(dashboard, userId));
        callers.put(NewCommentView.class, () -> NewCommentView.callMe(dashboard, post.getPostId(), "7001", null));
        callers.put(PostCommentTabContainer.class, () -> PostCommentTabContainer.callMe(dashboard, "7001"));
        callers.put(PostSettingsActivity.class, () -> PostSettingsActivity.callMe(dashboard, new Date(), new ArrayList<String>(), new ArrayList<String>(), userId));
        callers.put(PostStyleViewController.class, () -> PostStyleViewController.callMe(dashboard, "7001"));
        callers.put(PostViewController.class, () -> PostViewController.callMe(dashboard, Post.Type.text, post.getPostId(), "7001"));
        callers.put(PreviewActivity.class, () -> dashboard.startActivity(new Intent(dashboard, PreviewActivity.class)));
        callers.put(StatsActivity.class, () -> StatsActivity.callMe(dashboard));

        int opened = 0;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Walks the activities declared in the package manifest; asSubclass throws for an entry
        // that is not an Activity, which fails the test.
        for (ActivityInfo info : pm.getPackageInfo(dashboard.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            // The dashboard is already built above, and these two list screens get no caller, so
            // they are skipped rather than counted.
            if (screen == Dashboard.class || screen == PostsViewController.class || screen == CommentsViewController.class) {
                continue;
            }
            // A manifest activity added without a matching caller fails here, with its simple name
            // in the message.
            assertNotNull("no caller for " + screen.getSimpleName(), callers.get(screen));
            callers.get(screen).run();
            ActivityController<? extends Activity> controller = next(dashboard, screen).setup();
            AppDriver.settle();
            opened++;
            // The tab container also has its tabs opened, so the activities it hosts are exercised
            // too.
            if (screen == PostCommentTabContainer.class) {
                AppDriver.openTabs((PostCommentTabContainer) controller.get());
            }
        }
        // Equality means every caller matched exactly one manifest entry; a caller whose screen is
        // not declared leaves opened one short.
        assertEquals(callers.size(), opened);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void thePostEditorShowsItsFieldsAndButtonsAndV5StatisticsShowOneGraph() {
        addAccount(null, "jdoe", "secret5", 0);
        AppDriver.settle();
        Post post = AccountJobsTest.helper().getPostsForBlog("7001").get(0);
        // Each row holds the post type, an optional post id (null for a new post), and the view
        // ids that must be on screen; only the new text post must also show draftLocalIcon.
        Object[][] editors = {
            {Post.Type.text, null, new int[] {R.id.postTitle, R.id.postDescription, R.id.draftLocalIcon}},
            {Post.Type.text, post.getPostId(), new int[] {R.id.postTitle, R.id.postDescription}},
            {Post.Type.quote, null, new int[] {R.id.postQuote, R.id.postSource}}};
        for (Object[] editor : editors) {
            Intent intent = new Intent().putExtra(PostViewController.EDIT_POST_STYLE, ((Post.Type) editor[0]).name());
            // The id extra is added only for the edit case, so the null rows open an empty editor.
            if (editor[1] != null) {
                intent.putExtra(PostViewController.EDIT_POST_ID, (String) editor[1]);
            }
            Activity screen = Robolectric.buildActivity(PostViewController.class, intent).setup().get();
            AppDriver.settle();
            // Lays out the decor view first, because assertOnScreen needs real positions from
            // getGlobalVisibleRect.
            AccountJobsTest.layOut(screen.getWindow().getDecorView());
            for (int id : (int[]) editor[2]) {
                assertOnScreen(screen, id);
            }
            assertOnScreen(screen, R.id.postCancel);
            assertOnScreen(screen, R.id.postSave);
        }

        Activity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        AppDriver.settle();
        int graphs = 0;
        // Of the four graph views, exactly one must be visible when the screen first opens.
        for (int id : new int[] {R.id.statsViews, R.id.statsUniques, R.id.statsRobots, R.id.statsRss}) {
            graphs += stats.findViewById(id).isShown() ? 1 : 0;
        }
        assertEquals(1, graphs);
        ((android.view.ViewGroup) stats.findViewById(R.id.tabMenu)).getChildAt(7).performClick(); // the RSS tab
        // The click on tabMenu's child at index 7 must leave the RSS graph shown.
        assertTrue(stats.findViewById(R.id.statsRss).isShown());
    }

    /**
     * Passes only if the view is shown, has a visible rectangle, and that rectangle lies inside
     * 0,0 to 480,800, matching the test's qualifier; the failure message is the id's resource
     * entry name.
     */
    private static void assertOnScreen(Activity screen, int id) {
        android.graphics.Rect shown = new android.graphics.Rect();
        View view = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id), view.isShown() && view.getGlobalVisibleRect(shown)
                && new android.graphics.Rect(0, 0, 480, 800).contains(shown));
    }

    @Test
    public void compiledResourceIdsAreRJavas() throws Exception {
        int compared = 0;
        // Each symbol line reads like "int id postTitle 0x7f0a0012"; the split limit of 4 keeps
        // the value whole, and lines starting with "int[]" or naming styleable are skipped.
        try (BufferedReader symbols = new BufferedReader(new FileReader("target/aapt/R.txt"))) {
            for (String line; (line = symbols.readLine()) != null; ) {
                String[] parts = line.split(" ", 4);
                if (parts[0].equals("int") && !parts[1].equals("styleable")) {
                    // For that example line, reflection reads R$id.postTitle, and Integer.decode
                    // turns the hex text into the same int for comparison.
                    Field field = Class.forName("com.lorroza.android.R$" + parts[1]).getField(parts[2]);
                    assertEquals(line, field.getInt(null), Integer.decode(parts[3]).intValue());
                    compared++;
                }
            }
        }
        // The lower bound stops a missing-content or truncated symbol file from passing with
        // almost nothing compared.
        assertTrue(compared > 300);
    }
}
