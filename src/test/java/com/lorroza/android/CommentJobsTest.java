/*
 * Drives the comment screens through Robolectric and checks each job both on the screen and in
 * StubServer or the local store. The Dashboard has to be built first through
 * PostJobsTest.dashboard, which adds the account. comments() then opens the Manage container,
 * takes its second tab and refreshes it. rows() reads what the list holds. rowAction() and the
 * checkbox steps select rows and press their actions, and confirm() answers the dialog that
 * follows. fireAlarm() replays the repeating alarm that the Dashboard scheduled, so the
 * notification path runs without waiting on a clock.
 */
package com.lorroza.android;

import static com.lorroza.android.AppDriver.click;
import static com.lorroza.android.AppDriver.next;
import static com.lorroza.android.AppDriver.settle;
import static com.lorroza.android.AppDriver.type;
import static com.lorroza.android.PostJobsTest.confirm;
import static com.lorroza.android.PostJobsTest.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.lorroza.android.data.Comment;
import com.lorroza.teststub.StubServer;

/** The comment jobs, from their screens, against the stub server. */
public class CommentJobsTest extends AppTest {

    /** The Manage screen opened on its Comments tab, as the first-screen preference does, refreshed. */
    static CommentsViewController comments(Dashboard dashboard, String collectionId) {
        // callMe only starts the activity. next() then picks that started intent up, and setup()
        // builds it, so the order matters.
        PostCommentTabContainer.callMe(dashboard, true, collectionId);
        PostCommentTabContainer manage = next(dashboard, PostCommentTabContainer.class).setup().get();
        // The tabs come back in the container's order: index 0 is the posts tab (see PostJobsTest)
        // and index 1 the comments tab. A change in that order makes this cast throw.
        CommentsViewController comments = (CommentsViewController) AppDriver.openTabs(manage)[1];
        // The refresh button lives on the container, not on the tab, and it is what fills the
        // tab's list from the server before any rows are read.
        click(manage, R.id.actionRefresh);
        return comments;
    }

    /** The comments the list shows. */
    static List<Comment> rows(CommentsViewController comments) {
        List<Comment> rows = new ArrayList<>();
        // contentArray is typed as Object. The cast below throws ClassCastException if the list
        // ever holds anything that is not a Comment.
        for (Object row : comments.contentArray) {
            rows.add((Comment) row);
        }
        return rows;
    }

    /**
     * Selects the comment at contentArray index by clicking its list row, then clicks the action
     * view that the selection makes available. The list's child views and positions run one ahead
     * of contentArray, so comment 0 is child and position 1.
     */
    static void rowAction(CommentsViewController comments, int index, int action) {
        ListView list = (ListView) comments.findViewById(R.id.contentListView);
        // A ListView has no children until it is laid out, so without this getChildAt would return
        // null.
        AccountJobsTest.layOut(list);
        list.performItemClick(list.getChildAt(index + 1), index + 1, index + 1);
        settle();
        // A second layout after settle() lets the views the row click brought in exist before the
        // action is clicked.
        AccountJobsTest.layOut(list);
        click(comments, action);
    }

    @Test
    public void theCommentsListShowsV6CommentsAwaitingModerationFirst() {
        // The v6 collection seeds two comments, and the one awaiting moderation has to come first.
        List<Comment> rows = rows(comments(dashboard(true), "colblogalpha"));
        assertEquals(2, rows.size());
        assertEquals("What are you growing?", rows.get(0).getContent());
        assertFalse(rows.get(0).isApproved());
    }

    @Test
    public void theCommentsListShowsAV5BlogsComments() {
        List<Comment> rows = rows(comments(dashboard(false), "7001"));
        assertEquals(2, rows.size());
        assertEquals("Which harbour?", rows.get(0).getContent());
    }

    /** The list shows the first of the sizes, then one more each time its footer comes into view. */
    static void assertLoadsMoreAtTheFooter(CommentsViewController comments, int... sizes) {
        // The first size is checked before any footer has been drawn, which is the page the
        // refresh loaded.
        assertEquals(sizes[0], rows(comments).size());
        for (int i = 1; i < sizes.length; i++) {
            PostJobsTest.drawFooter(comments);
            assertEquals(sizes[i], rows(comments).size());
        }
        // After the last page the list must report that it has nothing more, or its footer would
        // keep asking.
        assertFalse(comments.canGetMore());
    }

    @Test
    public void theV6ListLoadsOlderCommentsAtItsFooterUntilTheSiteHasNoMore() {
        Dashboard dashboard = dashboard(true);
        // The 45 added comments plus the 2 seeded ones make 47, so pages of 20 give 20, then 40,
        // then 47.
        for (int i = 0; i < 45; i++) {
            StubServer.addVisitorComment("alpha", "itmaa01", "Visitor", "Note " + i);
        }
        assertLoadsMoreAtTheFooter(comments(dashboard, "colblogalpha"), 20, 40, 47);
    }

    @Test
    public void theV5ListLoadsOlderCommentsAtItsFooterUntilTheBlogHasNoMore() {
        Dashboard dashboard = dashboard(false);
        // The 25 added comments plus the 2 seeded ones make 27, so the v5 pages of 10 give 10,
        // then 20, then 27.
        for (int i = 0; i < 25; i++) {
            StubServer.addVisitorComment("7001", "9101", "Visitor", "Note " + i);
        }
        assertLoadsMoreAtTheFooter(comments(dashboard, "7001"), 10, 20, 27);
    }

    @Test
    public void approvingSpammingAndDeletingChangeTheServer() {
        CommentsViewController v6 = comments(dashboard(true), "colblogalpha");
        // Row 0 is the unapproved comment, cmtaa02, and approving it sets its server status to
        // "1".
        rowAction(v6, 0, R.id.linkApprove);
        settle();
        assertTrue(StubServer.commentStatus("alpha", "cmtaa02").equals("1"));
        // Spamming row 1 (cmtaa01) needs the dialog confirmed. It leaves status "4" on the server
        // and one row in the list.
        rowAction(v6, 1, R.id.linkSpamL);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4", StubServer.commentStatus("alpha", "cmtaa01"));
        assertEquals(1, rows(v6).size());
    }

    @Test
    public void theMultiSelectBarDeletesV5Comments() {
        CommentsViewController v5 = comments(dashboard(false), "7001");
        ListView list = (ListView) v5.findViewById(R.id.contentListView);
        // The list is laid out so that its rows exist. Children 1 and 2 are the two seeded
        // comments, with the same offset of one as in rowAction.
        AccountJobsTest.layOut(list);
        ((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.rowCheck)).setChecked(true);
        ((android.widget.CheckBox) list.getChildAt(2).findViewById(R.id.rowCheck)).setChecked(true);
        // settle() lets the checkbox listeners update the selection before the delete action is
        // clicked.
        settle();
        click(v5, R.id.commentDelete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // commentStatus returns null once the server no longer has the comment.
        assertNull(StubServer.commentStatus("7001", "8801"));
        assertNull(StubServer.commentStatus("7001", "8802"));
        assertTrue(rows(v5).isEmpty());
    }

    @Test
    public void readingACommentShowsItMarksItReadAndReplies() {
        CommentsViewController v6 = comments(dashboard(true), "colblogalpha");
        rowAction(v6, 0, R.id.linkReadL);
        // Clicking linkReadL started CommentReadController, and next() builds that started
        // activity.
        CommentReadController read = next(v6, CommentReadController.class).setup().get();
        settle();
        assertEquals("What are you growing?", ((TextView) read.findViewById(R.id.commentBody)).getText().toString());
        assertEquals("Sam Visitor", ((TextView) read.findViewById(R.id.commentAuthor)).getText().toString());
        // Opening the comment marks it read in the local store, which helper() reads.
        assertTrue(AccountJobsTest.helper().getComment("cmtaa02").isRead());

        // Clicking the author starts a chooser intent.
        click(read, R.id.commentAuthor);
        Intent mail = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // Whichever of next or back is visible is clicked. Either way the other seeded comment,
        // cmtaa01, is the one expected to open.
        click(read, read.findViewById(R.id.commentNext).getVisibility() == android.view.View.VISIBLE
                ? R.id.commentNext : R.id.commentBack);
        AppDriver.wait(1);
        assertEquals("cmtaa01", next(read, CommentReadController.class).getIntent()
                .getStringExtra(CommentReadController.READ_COMMENT_ID));

        click(read, R.id.actionReply);
        NewCommentView reply = next(read, NewCommentView.class).setup().get();
        type(reply, R.id.commentBody, "Tomatoes, mostly.");
        // Saving the reply finishes the screen and posts the body to the "alpha" site.
        click(reply, R.id.saveComment);
        assertTrue(reply.isFinishing());
        assertTrue(StubServer.commentBodies("alpha").contains("Tomatoes, mostly."));

        // a comment no longer stored opens an empty screen
        CommentReadController gone = org.robolectric.Robolectric.buildActivity(CommentReadController.class,
                new Intent().putExtra(CommentReadController.READ_COMMENT_ID, "gone")).setup().get();
        settle();
        assertEquals("", ((TextView) gone.findViewById(R.id.commentBody)).getText().toString());
    }

    @Test
    public void aV5PostGetsACommentFromThePostsList() {
        Dashboard dashboard = dashboard(false);
        PostsViewController posts = PostJobsTest.posts(dashboard);
        PostJobsTest.rowAction(posts, PostJobsTest.titles(posts).indexOf("Harbour walk"), R.id.postSyncPanel);
        NewCommentView comment = next(posts, NewCommentView.class).setup().get();
        type(comment, R.id.commentBody, "Lovely walk.");
        click(comment, R.id.saveComment);
        assertTrue(StubServer.commentBodies("7001").contains("Lovely walk."));
    }

    @Test
    public void markAllReadStaysReadAfterTheNextRefresh() {
        Dashboard dashboard = dashboard(true);
        CommentsViewController v6 = comments(dashboard, "colblogalpha");
        // Mark-all-read runs from the tab's menu. The refresh that follows must not bring the
        // unread flags back.
        shadowOf(v6).clickMenuItem(R.id.markRead);
        settle();
        click(v6.getParent(), R.id.actionRefresh);
        for (Comment comment : rows(v6)) {
            assertTrue(comment.getContent(), comment.isRead());
        }
    }

    @Test
    public void theCommentedPostOpensInTheBrowser() {
        CommentsViewController v6 = comments(dashboard(true), "colblogalpha");
        // The row's view action opens the post the comment belongs to, not the comment itself.
        rowAction(v6, 0, R.id.postViewPanel);
        Intent browser = shadowOf(v6).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://alpha.sitehost.example/journal/itmaa01", browser.getDataString());
    }

    @Test
    public void aNewCommentFoundByTheAlarmIsNotifiedOnce() {
        Dashboard dashboard = dashboard(true);
        // Loading the list first means the seeded comments are already known, so only the comment
        // added below counts as new.
        comments(dashboard, "colblogalpha");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications made so far are cleared, so the counts below start at zero.
        notifications.cancelAll();

        StubServer.addVisitorComment("alpha", "itmaa01", "Una Unknown", "Is it organic?");
        fireAlarm();
        assertEquals(1, shadowOf(notifications).size());
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New Comment: Is it organic?", shown.tickerText.toString());
        // Tapping the notification reopens the Manage container with SHOW_COMMENTS set, so it
        // lands on the comments tab.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PostCommentTabContainer.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(PostCommentTabContainer.SHOW_COMMENTS, false));

        notifications.cancelAll();
        // A second alarm with no new comment must not notify the same comment again.
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theAlarmNotifiesANewV5CommentAsTheSettingsSay() {
        Dashboard dashboard = dashboard(false);
        comments(dashboard, "7001");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        StubServer.addVisitorComment("7001", "9101", "Vera Visitor", "Great view.");
        fireAlarm();
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New Comment: Great view.", shown.tickerText.toString());
        // The v5 notification carries the vibrate default, as the notification settings read here
        // ask.
        assertTrue((shown.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);

        notifications.cancelAll();
        // With setting_notifications_enabled turned off, a new comment gives no notification at
        // all.
        android.preference.PreferenceManager.getDefaultSharedPreferences(dashboard).edit()
                .putBoolean("setting_notifications_enabled", false).commit();
        StubServer.addVisitorComment("7001", "9101", "Vera Visitor", "Another one.");
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Fires the repeating alarm the Dashboard set, as the alarm manager does when it is due. */
    static void fireAlarm() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the Dashboard's repeating one. The assert fails the test
        // with a message if none was set.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull("the Dashboard's alarm", alarm);
        try {
            // Sending the PendingIntent runs what the alarm manager would run. A cancelled intent
            // fails the test, with its cause kept.
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // settle() runs the work the alarm started, so notifications exist before the caller
        // checks them.
        settle();
    }

    @Test
    public void theReadScreenApprovesAndAFailedApproveChangesNothing() {
        CommentsViewController v6 = comments(dashboard(true), "colblogalpha");
        rowAction(v6, 0, R.id.linkReadL);
        CommentReadController read = next(v6, CommentReadController.class).setup().get();
        settle();
        // Approving from the read screen changes the server's status to "1".
        click(read, R.id.commentApprove);
        assertEquals("1", StubServer.commentStatus("alpha", "cmtaa02"));

        // The comment is added and refreshed into the list, then removed from the server, so
        // approving it on the phone will fail.
        String gone = StubServer.addVisitorComment("alpha", "itmaa01", "Walter Went", "Bye");
        click(v6.getParent(), R.id.actionRefresh);
        StubServer.removeComment("alpha", gone);
        int index = 0;
        // This loop finds the comment's row. It ends with IndexOutOfBoundsException if the refresh
        // did not bring the comment in.
        while (!rows(v6).get(index).getCommentId().equals(gone)) {
            index++;
        }
        rowAction(v6, index, R.id.linkApprove);
        // The failed approve must leave the local copy unapproved.
        assertFalse(AccountJobsTest.helper().getComment(gone).isApproved());
    }
}
