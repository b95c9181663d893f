/*
 * Exercises the post screens against StubServer: the Manage list, the editor, the style chooser,
 * post settings and categories, photos from the camera, and text or images shared from other apps.
 * dashboard(), confirm() and drawFooter() are also used by the comment tests, so their behaviour
 * is shared. dashboard() must run first, because it adds the account and builds the Dashboard that
 * the other screens start from. In the editor's save dialog, the tests use POSITIVE to publish,
 * NEUTRAL to save a draft on the server and NEGATIVE to keep the post only on the phone.
 */
package com.lorroza.android;

import static com.lorroza.android.AppDriver.addAccount;
import static com.lorroza.android.AppDriver.click;
import static com.lorroza.android.AppDriver.next;
import static com.lorroza.android.AppDriver.settle;
import static com.lorroza.android.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.lorroza.android.data.Post;
import com.lorroza.teststub.StubServer;

/** The post jobs, from their screens, against the stub server. */
public class PostJobsTest extends AppTest {

    /** The Dashboard of a newly added account. */
    static Dashboard dashboard(boolean v6) {
        // The v6 account signs in with an email address and the v5 account with a user name.
        if (v6) {
            addAccount(null, "owner@example.com", "secret6", 0);
        } else {
            addAccount(null, "jdoe", "secret5", 0);
        }
        // Activities left over from adding the account are cleared, so next() after this returns
        // only what the Dashboard starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // settle() lets the Dashboard's loading finish, including the post fetch and the alarm.
        settle();
        return dashboard;
    }

    /** The Manage screen's Posts tab, opened from the Dashboard tile and refreshed from the server. */
    static PostsViewController posts(Dashboard dashboard) {
        click(dashboard, R.id.menuManagee);
        PostCommentTabContainer manage = next(dashboard, PostCommentTabContainer.class).setup().get();
        PostsViewController posts = (PostsViewController) AppDriver.openTabs(manage)[0];
        // The refresh is clicked on the container. It is what loads the posts tab from the server
        // before titles() reads it.
        click(manage, R.id.actionRefresh);
        return posts;
    }

    /** The titles of the posts the list shows. */
    static List<String> titles(PostsViewController posts) {
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        for (Object row : posts.contentArray) {
            // getContentMain is the text shown for the row. For a quote post it is the quote,
            // which is why the edit test looks a quote post up by its quote.
            titles.add(((Post) row).getContentMain());
        }
        return titles;
    }

    /** Selects a row of the posts list and clicks one of its actions. */
    static void rowAction(PostsViewController posts, int index, int action) {
        ListView list = (ListView) posts.findViewById(R.id.contentListView);
        AccountJobsTest.layOut(list);
        // The long-click listener is called directly, with the same offset of one between list
        // position and contentArray index as the comment list uses.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(index + 1), index + 1, index + 1);
        settle();
        AccountJobsTest.layOut(list);
        click(posts, action);
    }

    static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void thePostsListShowsTheServersPostsDraftsFirstOnItsFirstOpen() {
        Dashboard dashboard = dashboard(true);
        click(dashboard, R.id.menuManagee);
        // No refresh is clicked here. The list must fill on its first open alone.
        AbstractTabbedHostActivity[] tabs = AppDriver.openTabs(next(dashboard, PostCommentTabContainer.class).setup().get());
        List<String> titles = titles((PostsViewController) tabs[0]);
        assertEquals(4, titles.size());
        assertEquals("Seed swap", titles.get(0));
        assertTrue(titles.contains("First sprouts"));
        // The comments tab is filled by that same first open.
        assertEquals(2, tabs[1].contentArray.size());
    }

    @Test
    public void thePostsListShowsAV5BlogsPosts() {
        PostsViewController v5 = posts(dashboard(false));
        assertEquals(2, titles(v5).size());
        assertEquals("Soup notes", titles(v5).get(0));
    }

    @Test
    public void aNewV6PostIsPublishedFromTheDashboard() {
        Dashboard dashboard = dashboard(true);
        click(dashboard, R.id.menuPostt);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        // Save stays disabled until something has been typed.
        assertFalse(editor.findViewById(R.id.postSave).isEnabled());
        type(editor, R.id.postTitle, "Tulips");
        type(editor, R.id.postDescription, "They are out.");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);

        List<String> ids = StubServer.postIds("alpha", "Tulips");
        assertEquals(1, ids.size());
        Map<String, Object> item = StubServer.post("alpha", ids.get(0));
        // The item is published, which these tests read as workflowState 1.
        assertEquals(1, item.get("workflowState"));
        assertTrue(item.get("body").toString().contains("They are out."));
        // After publishing, the local post is stored under the id the server gave it.
        assertNotNull("the post takes the server's id", AccountJobsTest.helper().getPost(ids.get(0)));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aNewV5QuotePostIsSavedAsADraftThroughTheStyleChooser() {
        Dashboard dashboard = dashboard(false);
        click(dashboard, R.id.menuPostt);
        PostStyleViewController styles = next(dashboard, PostStyleViewController.class).setup().get();
        settle();
        click(styles, R.id.styleQuote);
        PostViewController editor = next(styles, PostViewController.class).setup().get();
        type(editor, R.id.postQuote, "Less is more");
        type(editor, R.id.postSource, "An architect");
        click(editor, R.id.postSave);
        // NEUTRAL saves the post to the server as a draft, not as published.
        confirm(DialogInterface.BUTTON_NEUTRAL);
        AppDriver.wait(3);

        List<String> ids = StubServer.postIds("7001", "Less is more");
        assertEquals(1, ids.size());
        Map<String, Object> post = StubServer.post("7001", ids.get(0));
        assertEquals("draft", post.get("post_status"));
        assertTrue(post.get("description").toString().contains("An architect"));
    }

    @Test
    public void editingAQuotePostShowsItsQuoteAndSavesTheChange() {
        PostsViewController posts = posts(dashboard(true));
        int index = titles(posts).indexOf("To plant a garden is to believe in tomorrow.");
        rowAction(posts, index, R.id.postEditPanel);
        PostViewController editor = next(posts, PostViewController.class).setup().get();
        settle();
        // The editor puts the quote and its source back into their own fields.
        assertEquals("To plant a garden is to believe in tomorrow.",
                ((TextView) editor.findViewById(R.id.postQuote)).getText().toString());
        assertEquals("A gardener", ((TextView) editor.findViewById(R.id.postSource)).getText().toString());
        // Save stays disabled until the loaded post is changed.
        assertFalse(editor.findViewById(R.id.postSave).isEnabled());

        type(editor, R.id.postQuote, "To plant a garden is to hope.");
        assertTrue(editor.findViewById(R.id.postSave).isEnabled());
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertEquals("To plant a garden is to hope.", StubServer.post("alpha", "itmaa03").get("quote"));
    }

    @Test
    public void deletingAPostRemovesItFromTheListAndTheServer() {
        PostsViewController v6 = posts(dashboard(true));
        rowAction(v6, titles(v6).indexOf("First sprouts"), R.id.postDeletePanel);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // post() returns null once the server no longer holds the item.
        assertNull(StubServer.post("alpha", "itmaa01"));
        assertFalse(titles(v6).contains("First sprouts"));
    }

    @Test
    public void deletingAV5PostRemovesItFromTheServer() {
        PostsViewController v5 = posts(dashboard(false));
        rowAction(v5, titles(v5).indexOf("Harbour walk"), R.id.postDeletePanel);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(StubServer.post("7001", "9101"));
        assertFalse(titles(v5).contains("Harbour walk"));
    }

    @Test
    public void aLocalDraftStaysOnThePhoneUntilItIsSyncedFromTheList() {
        Dashboard dashboard = dashboard(false);
        // callMe opens the editor straight away for a text post, without the style chooser.
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Packing list");
        type(editor, R.id.postDescription, "Socks");
        click(editor, R.id.postSave);
        // NEGATIVE keeps the post on the phone, so the server has none with that title.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(StubServer.postIds("7001", "Packing list").isEmpty());

        PostsViewController posts = posts(dashboard);
        assertEquals("Packing list", titles(posts).get(0));
        // The local draft comes first in the list. The sync action sends it once confirmed.
        rowAction(posts, 0, R.id.postSyncPanel);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertEquals(1, StubServer.postIds("7001", "Packing list").size());
    }

    @Test
    public void cancellingAChangedPostAsksAndSavesNothing() {
        Dashboard dashboard = dashboard(true);
        click(dashboard, R.id.menuPostt);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Never mind");
        click(editor, R.id.postCancel);
        // Cancelling with a change pending asks first. POSITIVE then discards the post and closes
        // the editor.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertTrue(StubServer.postIds("alpha", "Never mind").isEmpty());
    }

    /** Text shared from another app: the editor holds it and can save it at once. */
    static PostViewController shareText(String text) {
        // An ACTION_SEND with text/plain and EXTRA_TEXT opens the editor with the text in the
        // description and Save already enabled.
        PostViewController editor = Robolectric.buildActivity(PostViewController.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        assertEquals(text, ((TextView) editor.findViewById(R.id.postDescription)).getText().toString());
        assertTrue(editor.findViewById(R.id.postSave).isEnabled());
        return editor;
    }

    @Test
    public void sharedTextOpensANewV6PostThatGoesToTheShownCollection() throws Exception {
        posts(dashboard(true));
        // After newProcess() the shared post must still reach colblogalpha, the collection the
        // list showed.
        newProcess();
        PostViewController editor = shareText("Seen in the garden");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertEquals("Post Complete!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        boolean sent = false;
        for (Post post : AccountJobsTest.helper().getPostsForBlog("colblogalpha")) {
            // The loop passes if any post sent to the server, with no local draft left behind, has
            // a body containing the shared text.
            sent |= !post.isLocalDraft() && StubServer.post("alpha", post.getPostId()).get("body").toString().contains("Seen in the garden");
        }
        assertTrue(sent);
    }

    @Test
    public void sharedTextOpensANewPostThatCanBePublished() {
        dashboard(false);
        PostViewController editor = shareText("Seen on the way");
        // A title is added to the shared text before publishing to the v5 blog.
        type(editor, R.id.postTitle, "Shared");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        List<String> ids = StubServer.postIds("7001", "Shared");
        assertEquals(1, ids.size());
        assertTrue(StubServer.post("7001", ids.get(0)).get("description").toString().contains("Seen on the way"));
    }

    @Test
    public void previewOpensTheSiteInTheBrowser() {
        Dashboard v5 = dashboard(false);
        click(v5, R.id.menuPreview);
        Intent browser = shadowOf(v5).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://jdoe.lorroza.com/notebook", browser.getDataString());
    }

    /** Adds a photo to the editor the way the camera hands one back. */
    static void takePhoto(PostViewController editor) throws Exception {
        // The result goes back to the same editor, with no recreation.
        takePhoto(editor, null);
    }

    /** With its controller, the editor is recreated while the camera app is open, as a device may. */
    static void takePhoto(PostViewController editor, org.robolectric.android.controller.ActivityController<PostViewController> recreated)
            throws Exception {
        // actionAdd opens a chooser, and entry 1 starts the camera for a result.
        click(editor, R.id.actionAdd);
        AccountJobsTest.chooseInDialog(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Writes a 40 by 30 JPEG at the EXTRA_OUTPUT path the editor gave, as the camera app
        // would.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (recreated == null) {
            shadowOf(editor).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        } else {
            // A recreated editor gets the result through onActivityResult with cameraInt and no
            // data. It must still find the photo at the path it handed out.
            recreated.recreate().get().onActivityResult(PostViewController.cameraInt, android.app.Activity.RESULT_OK, null);
        }
        settle();
    }

    @Test
    public void aV6PhotoIsUploadedWithThePost() throws Exception {
        Dashboard dashboard = dashboard(true);
        click(dashboard, R.id.menuPostt);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Greenhouse photo");
        takePhoto(editor);
        takePhoto(editor);
        android.view.ViewGroup images = (android.view.ViewGroup) editor.findViewById(R.id.imageListView);
        assertEquals(2, images.getChildCount());
        // Deleting the second image asks first. POSITIVE removes it, leaving one image.
        images.getChildAt(1).findViewById(R.id.imageRowDeleteButton).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, images.getChildCount());
        caption(editor, 0, "Morning light");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);

        String id = StubServer.postIds("alpha", "Greenhouse photo").get(0);
        String body = StubServer.post("alpha", id).get("body").toString();
        // The v6 body is a JSON array of blocks. The photo, with its caption, is the last block
        // and the only one.
        org.json.JSONArray blocks = new org.json.JSONArray(body);
        org.json.JSONObject image = blocks.getJSONObject(blocks.length() - 1);
        assertEquals("image", image.getString("type"));
        assertEquals("Morning light", image.getString("content"));
        assertEquals(1, blocks.length());
        // The block's id names the upload that the server stored.
        assertTrue(StubServer.hasMedia(image.getString("id")));
    }

    @Test
    public void aV5PhotoIsUploadedAndLinkedInThePost() throws Exception {
        Dashboard dashboard = dashboard(false);
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        org.robolectric.android.controller.ActivityController<PostViewController> controller = next(dashboard, PostViewController.class).setup();
        type(controller.get(), R.id.postTitle, "Harbour photo");
        // This photo is taken across a recreation of the editor, so the controller's current
        // instance is read again afterwards.
        takePhoto(controller.get(), controller);
        PostViewController editor = controller.get();
        assertEquals(1, ((android.view.ViewGroup) editor.findViewById(R.id.imageListView)).getChildCount());
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);

        String id = StubServer.postIds("7001", "Harbour photo").get(0);
        String description = StubServer.post("7001", id).get("description").toString();
        // The v5 description links the uploaded image on the blog's host. The path captured here
        // names the stored upload.
        java.util.regex.Matcher src = java.util.regex.Pattern.compile("src='http://jdoe.lorroza.com([^']+)'").matcher(description);
        assertTrue(description, src.find());
        assertTrue(StubServer.hasMedia("jdoe.lorroza.com" + src.group(1)));

        // the server's copy comes back with its picture
        PostsViewController posts = posts(dashboard);
        rowAction(posts, titles(posts).indexOf("Harbour photo"), R.id.postEditPanel);
        PostViewController again = next(posts, PostViewController.class).setup().get();
        settle();
        // Opening the server's copy from the list shows the linked picture again in the editor.
        assertEquals(1, ((android.view.ViewGroup) again.findViewById(R.id.imageListView)).getChildCount());
    }

    @Test
    public void postSettingsTagsAndCategoriesAreSavedWithThePost() {
        Dashboard dashboard = dashboard(false);
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Tagged");
        click(editor, R.id.actionSettings);
        // The settings screen is started for a result. The test builds it from that intent because
        // nothing builds it here on its own.
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
        PostSettingsActivity settings = Robolectric.buildActivity(PostSettingsActivity.class, open.intent).setup().get();
        AccountJobsTest.clickPreference(settings, "tags");
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) tags.findViewById(R.id.addCategoryName)).setText("sea, boats");
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Categories categories = categories(settings);
        ListView list = (ListView) categories.findViewById(android.R.id.list);
        // The first category row is built from the adapter and clicked. Its text is kept to
        // compare with what the server stores.
        android.view.View row = list.getAdapter().getView(0, null, list);
        String category = ((TextView) row.findViewById(R.id.catItem)).getText().toString();
        list.performItemClick(row, 0, 0);
        closeCategories(settings, categories, open, editor);

        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        Map<String, Object> post = StubServer.post("7001", StubServer.postIds("7001", "Tagged").get(0));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("sea", "boats")),
                new java.util.HashSet<>(java.util.Arrays.asList((Object[]) post.get("tags"))));
        assertEquals(java.util.Arrays.asList(category), java.util.Arrays.asList((Object[]) post.get("categories")));
        // The chosen category is one of the two that the v5 blog seeds.
        assertTrue(category.equals("Food") || category.equals("Travel"));
    }

    @Test
    public void aCategoryAddedToANewV6PostIsSavedWithIt() {
        Dashboard dashboard = dashboard(true);
        click(dashboard, R.id.menuPostt);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Sorted");
        click(editor, R.id.actionSettings);
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
        PostSettingsActivity settings = Robolectric.buildActivity(PostSettingsActivity.class, open.intent).setup().get();
        Categories categories = categories(settings);
        click(categories, R.id.addCat);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.addCategoryName)).setText("harvest");
        confirm(DialogInterface.BUTTON_POSITIVE);
        closeCategories(settings, categories, open, editor);

        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        Map<String, Object> post = StubServer.post("alpha", StubServer.postIds("alpha", "Sorted").get(0));
        assertEquals("[\"harvest\"]", post.get("categories"));
    }

    /** Opens the categories screen from the post settings. */
    static Categories categories(PostSettingsActivity settings) {
        AccountJobsTest.clickPreference(settings, "categories");
        // Clicking the categories preference starts the categories screen for a result, which is
        // then built from that intent.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        Categories categories = Robolectric.buildActivity(Categories.class, pick).setup().get();
        settle();
        return categories;
    }

    /** OK on the categories screen, then Back from the settings, each result handed back. */
    static void closeCategories(PostSettingsActivity settings, Categories categories,
            org.robolectric.shadows.ShadowActivity.IntentForResult open, PostViewController editor) {
        click(categories, R.id.okCat);
        // The categories result must reach the settings before Back is pressed there. Otherwise
        // the settings would hand the editor a result without the chosen categories.
        shadowOf(settings).receiveResult(categories.getIntent(), shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        settings.onBackPressed();
        // The settings' result goes to the editor under the intent the editor started it with.
        shadowOf(editor).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
    }

    @Test
    public void theChosenEditingModeIsSentWithANewPost() {
        Dashboard dashboard = dashboard(false);
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        settle();
        click(editor, R.id.actionEditingMode);
        // The entry picked at position 3 reaches the server as metaContentType 3.
        AccountJobsTest.chooseInDialog(3);
        type(editor, R.id.postTitle, "In markdown");
        type(editor, R.id.postDescription, "*bold*");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        Map<String, Object> post = StubServer.post("7001", StubServer.postIds("7001", "In markdown").get(0));
        assertEquals(3, post.get("metaContentType"));
    }

    @Test
    public void aRefreshKeepsLocalDraftsAndDropsPostsTheServerNoLongerHas() {
        Dashboard dashboard = dashboard(false);
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Only here");
        click(editor, R.id.postSave);
        // NEGATIVE keeps this post on the phone only, so the later refresh must not treat it as
        // gone from the server.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        PostsViewController posts = posts(dashboard);
        assertTrue(titles(posts).contains("Harbour walk"));

        // Once the server no longer has post 9101, a refresh drops it from the list but keeps the
        // local-only draft.
        StubServer.deleteV5Post("7001", "9101");
        click(posts.getParent(), R.id.actionRefresh);
        assertTrue(titles(posts).contains("Only here"));
        assertFalse(titles(posts).contains("Harbour walk"));
    }

    @Test
    public void aSendTheServerRefusesLeavesThePostAsALocalDraft() {
        Dashboard dashboard = dashboard(false);
        // With the server's password changed, the saved account's credentials are refused.
        StubServer.setV5Password("jdoe", "changed");
        PostViewController.callMe(dashboard, Post.Type.text, null, null);
        PostViewController editor = next(dashboard, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Refused");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertTrue(StubServer.postIds("7001", "Refused").isEmpty());
        // A refused send leaves the editor open, and the post stays stored as a local draft.
        assertFalse(editor.isFinishing());
        boolean kept = false;
        for (Post post : AccountJobsTest.helper().getPostsForBlog("7001")) {
            kept |= "Refused".equals(post.getTitle()) && post.isLocalDraft();
        }
        assertTrue(kept);
    }

    @Test
    public void theListsViewActionOpensThePostAndTheMenuTheCollection() {
        PostsViewController v6 = posts(dashboard(true));
        rowAction(v6, titles(v6).indexOf("First sprouts"), R.id.postViewPanel);
        Intent browser = shadowOf(v6).getNextStartedActivity();
        assertEquals("https://alpha.sitehost.example/journal/itmaa01", browser.getDataString());

        // The row's view action opens the post itself. The preview menu item opens the
        // collection's address.
        shadowOf(v6).clickMenuItem(R.id.preview);
        assertEquals("https://alpha.sitehost.example/journal", shadowOf(v6).getNextStartedActivity().getDataString());
    }

    @Test
    public void aV6DraftIsPublishedFromTheList() {
        PostsViewController v6 = posts(dashboard(true));
        // Publishing the draft "Seed swap" (itmaa04) from the list sets its workflowState to 1.
        rowAction(v6, titles(v6).indexOf("Seed swap"), R.id.postPublishPanel);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertEquals(1, StubServer.post("alpha", "itmaa04").get("workflowState"));
    }

    @Test
    public void sharedImagesOpenANewPostWithThemAndTheAccountChoice() {
        addAccount(null, "jdoe", "secret5", 0);
        // Two accounts exist, the v5 one added first. That is why the shared post asks which
        // account to use.
        dashboard(true);
        java.util.ArrayList<android.net.Uri> photos = new java.util.ArrayList<>();
        photos.add(android.net.Uri.parse("file:///sdcard/DCIM/one.jpg"));
        photos.add(android.net.Uri.parse("file:///sdcard/DCIM/two.jpg"));
        // ACTION_SEND_MULTIPLE carries the two image URIs in EXTRA_STREAM, and the editor lists
        // one row for each.
        PostViewController editor = Robolectric.buildActivity(PostViewController.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos))
                .setup().get();
        settle();
        assertEquals(2, ((android.view.ViewGroup) editor.findViewById(R.id.imageListView)).getChildCount());
        assertTrue(editor.findViewById(R.id.postSave).isEnabled());
        // Picking entry 0 in the account dialog makes user "501" active.
        AccountJobsTest.chooseInDialog(0);
        assertEquals("501", ActiveAccountHelper.getActiveUserId(editor));
    }

    @Test
    public void theListLoadsMorePostsWhenItsFooterComesIntoView() {
        Dashboard dashboard = dashboard(false);
        // The 12 added posts plus the 2 seeded ones make 14. The first page holds 10, and drawing
        // the footer loads the other 4.
        StubServer.addV5Posts("7001", 12);
        PostsViewController posts = posts(dashboard);
        assertEquals(10, titles(posts).size());
        drawFooter(posts);
        assertEquals(14, titles(posts).size());
    }

    /** The list's footer comes into view. */
    static void drawFooter(AbstractTabbedHostActivity list) {
        // The footer is laid out and then drawn onto a 480 by 100 bitmap. Drawing is what makes
        // the list ask for more, and settle() lets that load finish.
        AccountJobsTest.layOut(list.listFooter);
        list.listFooter.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        settle();
    }

    @Test
    public void aV5ChatPostComesBackIntoItsOwnBoxes() {
        Dashboard dashboard = dashboard(false);
        click(dashboard, R.id.menuPostt);
        PostStyleViewController styles = next(dashboard, PostStyleViewController.class).setup().get();
        settle();
        click(styles, R.id.styleChat);
        PostViewController editor = next(styles, PostViewController.class).setup().get();
        type(editor, R.id.postTitle, "Talk");
        // The chat dialogue has to come back from the server into its own field, not into the
        // description.
        type(editor, R.id.postDialogue, "A: \"hi\"");
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);

        PostsViewController posts = posts(dashboard);
        rowAction(posts, titles(posts).indexOf("Talk"), R.id.postEditPanel);
        PostViewController again = next(posts, PostViewController.class).setup().get();
        settle();
        assertEquals("Talk", ((TextView) again.findViewById(R.id.postTitle)).getText().toString());
        assertTrue(((TextView) again.findViewById(R.id.postDialogue)).getText().toString().contains("A: \"hi\""));
        // A post reopened without changes leaves Save disabled.
        assertFalse(again.findViewById(R.id.postSave).isEnabled());
    }

    @Test
    public void aV6BodyWrittenBackReadsAgainAndOneWithoutRowsIsRefused() throws Exception {
        org.json.JSONObject original = new org.json.JSONObject(
                "{\"layout\":{\"rows\":[{\"columns\":[{\"blocks\":[{\"type\":2,\"value\":{\"html\":\"<p>Hi</p>\"}}]}]}]}}");
        com.lorroza.android.v6.MobilePostBody body = new com.lorroza.android.v6.MobilePostBody(original);
        // toString writes the body back out as JSON, and parsing that output gives the same HTML
        // text.
        assertEquals("<p>Hi</p>", new com.lorroza.android.v6.MobilePostBody(new org.json.JSONObject(body.toString())).getTextBody());
        try {
            // A body with no layout rows throws JSONException, and the empty catch is the passing
            // case.
            new com.lorroza.android.v6.MobilePostBody(new org.json.JSONObject("{\"html\":\"<p>Hi</p>\"}"));
            throw new AssertionError("a body without rows was taken");
        } catch (org.json.JSONException refused) {
        }
    }

    @Test
    public void aV6ImagePostsPictureIsFetchedIntoTheImageCache() {
        PostsViewController posts = posts(dashboard(true));
        rowAction(posts, titles(posts).indexOf("The greenhouse"), R.id.postEditPanel);
        PostViewController editor = next(posts, PostViewController.class).setup().get();
        settle();
        assertEquals(1, ((android.view.ViewGroup) editor.findViewById(R.id.imageListView)).getChildCount());
        // Opening the image post fetches its picture into the file cache, keyed by the picture's
        // original-format address.
        assertNotNull(com.lorroza.android.util.CoreAppUtils.getCachedFile(editor,
                "https://alpha.sitehost.example/item/imgaa02?format=original"));

        caption(editor, 0, "Glass and rain");
        // Changing a caption is enough to enable Save.
        assertTrue(editor.findViewById(R.id.postSave).isEnabled());
        click(editor, R.id.postSave);
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppDriver.wait(3);
        assertTrue(StubServer.post("alpha", "itmaa02").get("body").toString().contains("Glass and rain"));
    }

    static void caption(PostViewController editor, int image, String text) {
        ((android.view.ViewGroup) editor.findViewById(R.id.imageListView)).getChildAt(image).findViewById(R.id.imageRowTitle).performClick();
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        AccountJobsTest.findEditText(caption.getWindow().getDecorView()).setText(text);
        confirm(DialogInterface.BUTTON_POSITIVE);
    }
}
