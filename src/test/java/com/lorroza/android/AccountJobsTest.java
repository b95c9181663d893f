/*
 * Tests the account screens end to end: each test drives activities through AppDriver, which
 * types, clicks, runs started services and waits for worker threads, then reads what was stored
 * through the ORMLite DatabaseHelper. Screens reach the stub server, whose static state a test can
 * change mid-run (renaming a blog, changing a v5 password, expiring tokens) to steer what the next
 * refresh or login sees. The active account id in ActiveAccountHelper is shared by all screens, so
 * several tests check it after a switch or a delete. Assertions come after AppDriver.settle or
 * wait, because the app's work finishes on other threads or later looper turns.
 */
package com.lorroza.android;

import static com.lorroza.android.AppDriver.addAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import com.lorroza.teststub.StubServer;

/** The account jobs, from their screens, against the stub server. */
public class AccountJobsTest extends AppTest {

    /**
     * AppTest clears OpenHelperManager's helper before each test, so this never hands back a
     * helper left over from an earlier test; within one test every call shares the same helper.
     */
    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    @Test
    public void addsAV6AccountChoosingOneOfItsSites() {
        // The v6 login has several sites, so addAccount picks the entry at index 1 of the site
        // choice dialog; the assertions below expect that to be the site "beta" with the
        // collection "colblogbeta".
        AddAccountSelectTypeTabbed screen = addAccount(null, "owner@example.com", "secret6", 1);

        List<WebAccount> users = helper().getAllUsers();
        assertEquals(1, users.size());
        WebAccount account = users.get(0);
        assertTrue(account.isV6());
        assertEquals("beta", account.getWebsiteIdentifier());
        assertTrue(account.getCollections(true).containsKey("colblogbeta"));
        // Adding the account also makes it the active one.
        assertEquals(account.getWebAccountId(), ActiveAccountHelper.getActiveUserId(screen));
        // next throws unless AccountSettingsActivity was the last activity started, so this proves
        // the screen opened the settings before it finished.
        AppDriver.next(screen, AccountSettingsActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addsV5OwnerAndEditorAccountsWithTheirBlogs() {
        // The owner is added first, as on a first run from the Dashboard's add screen; next then
        // takes the settings intent off the queue before the second add.
        AddAccountSelectTypeTabbed owner = addAccount(null, "jdoe", "secret5", 0);
        AppDriver.next(owner, AccountSettingsActivity.class);
        // Passing a site makes addAccount switch to the tab at index 3 and fill in the site, which
        // is the editor login.
        addAccount("jdoe", "ed", "secret5e", 0);

        List<WebAccount> users = helper().getAllUsers();
        assertEquals(2, users.size());
        // getAllUsers is not relied on for order: the owner is found by username and the editor is
        // whichever row is left.
        WebAccount jdoe = users.get(0).getUsername().equals("jdoe") ? users.get(0) : users.get(1);
        WebAccount editor = jdoe == users.get(0) ? users.get(1) : users.get(0);
        assertFalse(jdoe.isV6());
        assertTrue(jdoe.isAdministrator());
        assertEquals("secret5", jdoe.getPassword());
        // The editor's stored username joins the site and the login, "jdoe" and "ed" giving
        // "jdoe/ed".
        assertEquals("jdoe/ed", editor.getUsername());
        assertFalse(editor.isAdministrator());
        List<Blog> blogs = helper().getBlogsForUser(jdoe.getWebAccountId());
        assertEquals(1, blogs.size());
        assertEquals("Notebook", blogs.get(0).getName());
        // Blog 7001's two posts are stored along with the account.
        assertEquals(2, helper().getPostsForBlog("7001").size());
    }

    @Test
    public void aWrongPasswordStoresNothingAndAnEmptyFieldKeepsSaveDisabled() {
        // Built directly, with no Dashboard before it, so the screen starts empty and Save is
        // disabled.
        AddAccountSelectTypeTabbed empty = Robolectric.buildActivity(AddAccountSelectTypeTabbed.class).setup().get();
        assertFalse(empty.findViewById(R.id.accountEditOk).isEnabled());
        AppDriver.type(empty, R.id.username, "jdoe");
        // Text in one field is enough to enable Save.
        assertTrue(empty.findViewById(R.id.accountEditOk).isEnabled());

        // siteIndex is 0 in both calls, but a wrong password should bring up no site choice, so it
        // is never used.
        AddAccountSelectTypeTabbed v6 = addAccount(null, "owner@example.com", "wrong", 0);
        AddAccountSelectTypeTabbed v5 = addAccount(null, "jdoe", "wrong", 0);

        assertEquals(0, helper().countAccounts());
        // No screen was started from either attempt, so neither login reached the account
        // settings.
        assertNull(shadowOf(v6).getNextStartedActivity());
        assertNull(shadowOf(v5).getNextStartedActivity());
        // The v5 screen stays open after the failed login.
        assertFalse(v5.isFinishing());
    }

    @Test
    public void anActiveIdWhoseAccountIsGoneStartsAsANewUser() {
        // The first Dashboard runs once with no accounts, before the active id points at an
        // account row that does not exist.
        Robolectric.buildActivity(Dashboard.class).setup();
        ActiveAccountHelper.setActiveUserId("gone", RuntimeEnvironment.getApplication());
        android.app.Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // With that id the Dashboard must still send the user to the add-account screen.
        AppDriver.next(dashboard, AddAccountSelectTypeTabbed.class);
    }

    @Test
    public void storesReadsAndDeletesAccountRowsWithTheirBlogLinks() throws Exception {
        DatabaseHelper db = helper();
        WebAccount account = new WebAccount();
        account.setWebAccountId("42");
        account.setUsername("someone");
        account.setPassword("pw");
        db.addUser(account);
        Blog blog = new Blog();
        blog.setBlogId("b1");
        // The blog is given an order date before it is stored.
        blog.setOrderBy(new java.util.Date());
        db.addBlog(blog);
        db.addUserBlog("42", "b1");
        // The same user-blog link is added twice; the single blog expected below shows that a
        // repeated link does not list the blog twice.
        db.addUserBlog("42", "b1");

        assertEquals("pw", db.getUser("42").getPassword());
        assertEquals(1, db.getBlogsForUser("42").size());
        // Deleting the user also removes its blog links, so the lookup below returns an empty
        // list.
        db.deleteUser(db.getUser("42"));
        assertNull(db.getUser("42"));
        assertTrue(db.getBlogsForUser("42").isEmpty());
    }

    @Test
    public void accountsListShowsEveryAccountAndRefreshesThemFromTheServer() {
        addAccount(null, "jdoe", "secret5", 0);
        // The Dashboard no longer starts the add screen once an account exists, so addAccount
        // falls back to an empty intent for this second account.
        addAccount(null, "owner@example.com", "secret6", 0);
        android.app.Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        AppDriver.click(dashboard, R.id.menuAccounts);
        // next builds Accounts from the intent the menu click started, which fails if anything
        // else was started.
        Accounts accounts = AppDriver.next(dashboard, Accounts.class).setup().get();
        // The list fills in after its load finishes, so the row count is read only after settling.
        AppDriver.settle();
        android.widget.ListView list = (android.widget.ListView) accounts.findViewById(R.id.AccountsListView);
        assertEquals(2, list.getAdapter().getCount());

        // The stub server renames the blog, so only a refresh that fetches again can store the new
        // name.
        StubServer.renameV5Blog("7001", "Travel notebook");
        AppDriver.click(accounts, R.id.actionRefresh);
        assertEquals("Travel notebook", helper().getBlog("7001").getName());
        // The refresh updates the two rows in place instead of adding new ones.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void switchesAndDeletesAccountsFromTheList() {
        addAccount(null, "jdoe", "secret5", 0);
        addAccount(null, "owner@example.com", "secret6", 0);
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        AppDriver.settle();
        android.widget.ListView list = (android.widget.ListView) accounts.findViewById(R.id.AccountsListView);
        // Without a measure and layout the ListView creates no row views, and getChildAt below
        // would return null.
        layOut(list);
        // Position 1 holds the v6 account, which was added second.
        WebAccount v6 = (WebAccount) list.getAdapter().getItem(1);
        assertTrue(v6.isV6());
        // The row's activeAccount view, not the row itself, switches the active account.
        list.getChildAt(1).findViewById(R.id.activeAccount).performClick();
        AppDriver.settle();
        assertEquals(v6.getWebAccountId(), ActiveAccountHelper.getActiveUserId(accounts));

        // A long click on row 1 opens a dialog of actions; item 1 is chosen there, and the
        // positive button of the confirmation that follows completes the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(1, list.getAdapter().getCount());
        // Deleting the active v6 account leaves the v5 account, id "501", active.
        assertEquals("501", ActiveAccountHelper.getActiveUserId(accounts));
        assertNull(helper().getUser(v6.getWebAccountId()));
    }

    /**
     * Measures the view at exactly 480 by 800 and places it at the origin, enough room for the
     * rows these tests read.
     */
    static void layOut(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void signUpOpensTheBrowser() {
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        // The sign-up menu item opens the sign-up page with an ACTION_VIEW intent, which the
        // device's browser handles.
        shadowOf(accounts).clickMenuItem(R.id.getNewAccount);
        android.content.Intent browser = shadowOf(accounts).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.lorroza.com/signup/", browser.getDataString());
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view, then settles so
     * the work it started is done; a preference with no listener throws NullPointerException here.
     */
    static void clickPreference(android.preference.PreferenceActivity screen, String key) {
        android.preference.Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AppDriver.settle();
    }

    /**
     * Clicks the item at index in the latest dialog's list, passing the index as both position and
     * id, then settles.
     */
    static void chooseInDialog(int index) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, index, index);
        AppDriver.settle();
    }

    @Test
    public void accountSettingsChangeTheStoredAccount() {
        AddAccountSelectTypeTabbed added = addAccount(null, "jdoe", "secret5", 0);
        AccountSettingsActivity settings = AppDriver.next(added, AccountSettingsActivity.class).setup().get();
        // The settings screen loads the account before its preferences are used.
        AppDriver.settle();

        clickPreference(settings, "collection");
        // Item 0 of the collection dialog is blog 7001, which becomes the account's active blog.
        chooseInDialog(0);
        assertEquals("7001", helper().getUser("501").getActiveBlogId());
        clickPreference(settings, "editingMode");
        // Item 3 of the editing mode dialog is Markdown.
        chooseInDialog(3);
        assertEquals(com.lorroza.android.data.EditingMode.Markdown, helper().getUser("501").getActiveEditingMode());
        clickPreference(settings, "siteTitle");
        android.app.AlertDialog titleDialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) titleDialog.findViewById(R.id.titleTextField)).setText("My notebook");
        titleDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("My notebook", helper().getUser("501").getSiteTitle());
        // The new title is stored and also shown as the preference's summary.
        assertEquals("My notebook", settings.findPreference("siteTitle").getSummary());

        clickPreference(settings, "login");
        // The login preference starts AddAccount carrying the id of the account being edited,
        // "501".
        assertEquals("501", AppDriver.next(settings, AddAccount.class).getIntent()
                .getStringExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING));
        clickPreference(settings, "imageSize");
        AppDriver.next(settings, ImageSizeList.class);
        clickPreference(settings, "push");
        AppDriver.next(settings, AccountPushNotificationController.class);

        StubServer.renameV5Blog("7001", "Renamed notebook");
        // After the server-side rename, the refresh preference stores the new blog name and sends
        // the "square.AccountSettingsLoaded" broadcast.
        clickPreference(settings, "refresh");
        assertEquals("Renamed notebook", helper().getBlog("7001").getName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "square.AccountSettingsLoaded".equals(i.getAction())));

        settings.finish();
        // Finishing the settings screen starts the Dashboard.
        AppDriver.next(settings, Dashboard.class);
    }

    /**
     * Opens the custom size form from the Add button. Robolectric prepares a managed dialog only
     * once, before its content exists, so the test does what the platform's showDialog does each
     * time: create the form's content, then prepare it.
     */
    static void sizeForm(ImageSizeList sizes, String name, String size) throws Exception {
        // onCreateDialog is protected, so it is reached by reflection and called with the custom
        // size id to build the form.
        java.lang.reflect.Method create = ImageSizeList.class.getDeclaredMethod("onCreateDialog", int.class);
        create.setAccessible(true);
        android.app.Dialog form = (android.app.Dialog) create.invoke(sizes, ImageSizeList.ADD_CUSTOM_SIZE_DIALOG);
        // create() builds the dialog's content, which the form needs before it can be prepared and
        // filled.
        form.create();
        // Putting the built form into ShadowActivity's dialogForId map under the same id makes the
        // Add button's dialog request find this form instead of an unprepared one.
        java.lang.reflect.Field dialogs = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("dialogForId");
        dialogs.setAccessible(true);
        ((java.util.Map<Integer, android.app.Dialog>) dialogs.get(shadowOf(sizes))).put(ImageSizeList.ADD_CUSTOM_SIZE_DIALOG, form);
        AppDriver.click(sizes, R.id.addImageSize);
        prepareSizeForm(sizes);
        fillSizeForm(name, size);
    }

    static void prepareSizeForm(ImageSizeList sizes) throws Exception {
        java.lang.reflect.Method prepare = ImageSizeList.class.getDeclaredMethod("onPrepareDialog", int.class, android.app.Dialog.class);
        prepare.setAccessible(true);
        // The latest dialog is assumed to be the size form; onPrepareDialog fills or clears it for
        // the size being added or edited.
        prepare.invoke(sizes, ImageSizeList.ADD_CUSTOM_SIZE_DIALOG, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    static void fillSizeForm(String name, String size) {
        android.app.AlertDialog form = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.imageSizeName)).setText(name);
        ((android.widget.EditText) form.findViewById(R.id.imageSizeSize)).setText(size);
        // The positive button saves the name and size; settling lets the save finish before the
        // caller reads the database.
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void imageSizesAndPushSettingsAreSavedOnTheAccount() throws Exception {
        addAccount(null, "jdoe", "secret5", 0);
        // with no size on the account and none chosen, Save keeps it without one
        WebAccount none = helper().getUser("501");
        none.setActiveImageSize(null);
        helper().saveUserLocal(none);
        // The intent carries account id 501; each later screen reuses it so that it edits the same
        // account.
        ImageSizeList sizes = Robolectric.buildActivity(ImageSizeList.class, new android.content.Intent()
                .putExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING, "501")).setup().get();
        AppDriver.settle();
        AppDriver.click(sizes, R.id.saveImageSize);
        // Saving with nothing chosen leaves the size unset instead of storing a default.
        assertNull(helper().getUser("501").getActiveImageSize());

        // Rebuilding the screen before each step makes it start from what was stored, not from the
        // last screen's selection.
        sizes = Robolectric.buildActivity(ImageSizeList.class, sizes.getIntent()).setup().get();
        AppDriver.settle();
        android.widget.ListView list = (android.widget.ListView) sizes.findViewById(R.id.imageSizeListView);
        // The row at position 1 is the 200 size.
        list.performItemClick(null, 1, 1);
        AppDriver.click(sizes, R.id.saveImageSize);
        assertEquals(Integer.valueOf(200), helper().getUser("501").getActiveImageSize());

        sizes = Robolectric.buildActivity(ImageSizeList.class, sizes.getIntent()).setup().get();
        AppDriver.settle();
        list = (android.widget.ListView) sizes.findViewById(R.id.imageSizeListView);
        // Position 0 is chosen before the form is opened; the custom size "Banner" of 777 then
        // becomes the account's active size.
        list.performItemClick(null, 0, 0);
        sizeForm(sizes, "Banner", "777");
        assertEquals(Integer.valueOf(777), helper().getUser("501").getActiveImageSize());
        list = (android.widget.ListView) sizes.findViewById(R.id.imageSizeListView);
        // The custom size adds a row, giving six, with the new one at position 5.
        assertEquals(6, list.getAdapter().getCount());

        // A long click on the custom row, confirmed with the positive button, opens the form to
        // edit it; the size changes from 777 to 800 in the same stored entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        prepareSizeForm(sizes);
        fillSizeForm("Banner", "800");
        assertEquals(Integer.valueOf(800), helper().getImageSizesForAccount(helper().getUser("501")).get(0).getImageSize());
        // Add, with the custom size still chosen, opens an empty form and adds a size
        AppDriver.click(sizes, R.id.addImageSize);
        prepareSizeForm(sizes);
        fillSizeForm("Wide", "900");
        assertEquals(2, helper().getImageSizesForAccount(helper().getUser("501")).size());
        assertEquals(Integer.valueOf(800), helper().getImageSizesForAccount(helper().getUser("501")).get(0).getImageSize());

        list = (android.widget.ListView) sizes.findViewById(R.id.imageSizeListView);
        // The neutral button of the same long-click dialog deletes the custom size at position 5,
        // leaving one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.settle();
        assertEquals(1, helper().getImageSizesForAccount(helper().getUser("501")).size());

        // The push screen is built with the same intent, so it edits account 501.
        AccountPushNotificationController push = Robolectric.buildActivity(AccountPushNotificationController.class,
                sizes.getIntent()).setup().get();
        AppDriver.settle();
        ((android.widget.ToggleButton) push.findViewById(R.id.commentsApprovedSwitch)).setChecked(false);
        AppDriver.settle();
        assertFalse(helper().getUser("501").isPushApprovedComments());
        assertTrue(helper().getUser("501").isPushUnapprovedComments());
    }

    @Test
    public void theOlderAddScreensAddAnAccountAndEditItsLogin() {
        android.app.Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // callMe starts the type chooser from the Dashboard; next then builds it from that intent.
        AddAccountSelectType.callMe(dashboard);
        AddAccountSelectType chooser = AppDriver.next(dashboard, AddAccountSelectType.class).setup().get();
        AppDriver.click(chooser, R.id.selectEditor);
        AddAccount add = AppDriver.next(chooser, AddAccount.class).setup().get();
        AppDriver.type(add, R.id.site, "jdoe");
        AppDriver.type(add, R.id.username, "ed");
        AppDriver.type(add, R.id.password, "secret5e");
        AppDriver.click(add, R.id.accountEditOk);
        // wait lets the delayed work after the login run before the stored row is read.
        AppDriver.wait(3);
        // The editor account gets id 502, and its username joins site and login as "jdoe/ed".
        assertEquals("jdoe/ed", helper().getUser("502").getUsername());
        assertTrue(add.isFinishing());

        AddAccountTab tab = Robolectric.buildActivity(AddAccountTab.class, AddAccountTab.callMe(dashboard, true, true))
                .setup().get();
        AppDriver.click(tab, R.id.accountEditOk);
        assertEquals("Username cannot be blank", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A blank username is reported by a toast, and no dialog is left showing.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        AppDriver.type(tab, R.id.username, "jdoe");
        AppDriver.type(tab, R.id.password, "secret5");
        AppDriver.click(tab, R.id.accountEditOk);
        AppDriver.wait(3);
        assertNotNull(helper().getUser("501"));
        // Adding the owner from the tab screen opens the Manage screen.
        AppDriver.next(tab, PostCommentTabContainer.class);

        AddAccount edit = Robolectric.buildActivity(AddAccount.class, new android.content.Intent()
                .putExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING, "501")).setup().get();
        AppDriver.settle();
        // Opening AddAccount with an account id fills the form from the stored account.
        assertEquals("secret5", ((android.widget.TextView) edit.findViewById(R.id.password)).getText().toString());
        AppDriver.click(edit, R.id.accountEditOk);
        AppDriver.wait(3);
        // Saving the unchanged form keeps the stored password.
        assertEquals("secret5", helper().getUser("501").getPassword());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aV6AccountsLoginSettingsLogInAgainToItsSiteAndUpdateItInPlace() {
        // siteIndex 1 picks the "beta" site, which the update below must keep.
        addAccount(null, "owner@example.com", "secret6", 1);
        WebAccount account = helper().getAllUsers().get(0);
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, new android.content.Intent()
                .putExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING, account.getWebAccountId())).setup().get();
        clickPreference(settings, "login");
        // The login preference starts AddAccount for a result; that intent is used to build it.
        AddAccount edit = Robolectric.buildActivity(AddAccount.class, shadowOf(settings).getNextStartedActivityForResult().intent)
                .setup().get();
        AppDriver.settle();
        assertEquals("owner@example.com", ((android.widget.TextView) edit.findViewById(R.id.username)).getText().toString());
        AppDriver.click(edit, R.id.accountEditOk);
        AppDriver.wait(3);
        assertEquals("Account updated", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        List<WebAccount> users = helper().getAllUsers();
        assertEquals(1, users.size());
        assertEquals(account.getWebAccountId(), users.get(0).getWebAccountId());
        assertEquals("owner@example.com", users.get(0).getLogin());
        assertEquals("beta", users.get(0).getWebsiteIdentifier());
        // The row keeps its id, login and site, but the login gives it a new token.
        assertFalse(users.get(0).getToken().equals(account.getToken()));
    }

    @Test
    public void anExpiredV6SessionAsksForThePasswordAndUsesTheNewToken() {
        addAccount(null, "owner@example.com", "secret6", 0);
        WebAccount account = helper().getAllUsers().get(0);
        android.app.Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        AppDriver.settle();
        // Expiring the tokens makes the next server call fail, so the refresh below asks for the
        // password.
        StubServer.expireTokens();

        AppDriver.click(dashboard, R.id.menuManagee);
        PostCommentTabContainer manage = AppDriver.next(dashboard, PostCommentTabContainer.class).setup().get();
        AppDriver.openTabs(manage);
        AppDriver.click(manage, R.id.actionRefresh);
        android.content.Intent ask = null;
        // Drains every activity the application started, keeping the last one that is the password
        // screen, since other screens may have been started as well.
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ActivityRefreshPassword.class.getName())) {
                ask = i;
            }
        }
        assertNotNull("the password screen", ask);
        ActivityRefreshPassword refresh = Robolectric.buildActivity(ActivityRefreshPassword.class, ask).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's text field is found by type, searching its decor view.
        findEditText(dialog.getWindow().getDecorView()).setText("secret6");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // A further second of looper time lets the delayed steps after the new login run.
        AppDriver.wait(1);
        String token = helper().getUser(account.getWebAccountId()).getToken();
        assertFalse(token.equals(account.getToken()));
        // The new token is both stored and held by the active account that screens read.
        assertEquals(token, ActiveAccountHelper.getActiveUser(refresh).getToken());
        assertTrue(refresh.isFinishing());
    }

    /**
     * Depth-first search in child order: returns the first EditText found, the view itself if it
     * is one, or null when there is none.
     */
    static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theStatsSwitcherChangesTheActiveAccount() {
        addAccount(null, "jdoe", "secret5", 0);
        // siteIndex 0 puts this v6 account on the site "alpha", which the title shows once it is
        // active.
        addAccount(null, "owner@example.com", "secret6", 0);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        AppDriver.settle();
        AppDriver.click(stats, R.id.actionSwitch);
        // Item 1 of the switcher is the v6 account, which was added second.
        chooseInDialog(1);
        WebAccount active = ActiveAccountHelper.getActiveUser(stats);
        assertTrue(active.isV6());
        assertEquals("alpha", ((android.widget.TextView) stats.findViewById(R.id.mainTitle)).getText().toString());
    }

    @Test
    public void aRowOfTheAccountsListOpensItsSettingsWithSetAsMainAndDelete() {
        addAccount(null, "jdoe", "secret5", 0);
        addAccount(null, "owner@example.com", "secret6", 0);
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        AppDriver.settle();
        android.widget.ListView list = (android.widget.ListView) accounts.findViewById(R.id.AccountsListView);
        // A plain click on row 1 opens that account's settings instead of switching to it.
        list.performItemClick(null, 1, 1);
        AccountSettingsActivity settings = AppDriver.next(accounts, AccountSettingsActivity.class).setup().get();
        AppDriver.settle();
        // the refresh reports to the list, which never showed its busy dialog
        clickPreference(settings, "refresh");
        assertEquals(2, ((android.widget.ListView) accounts.findViewById(R.id.AccountsListView)).getAdapter().getCount());
        // a v5 account that can no longer log in reports its failed refresh too
        StubServer.setV5Password("jdoe", "changed");
        AccountSettingsActivity v5 = Robolectric.buildActivity(AccountSettingsActivity.class, new android.content.Intent()
                .putExtra(AbstractAccountEditActivity.ACCOUNT_DETAIL_USER_ID_STRING, "501")).setup().get();
        // Clearing the recorded broadcasts lets the check below see only those sent by this
        // refresh.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        clickPreference(v5, "refresh");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "square.AccountSettingsLoaded".equals(sent.getAction())));
        // The settings screen opened from row 1 edits the v6 account.
        String v6 = settings.getActiveUserId();
        shadowOf(settings).clickMenuItem(R.id.setMainAccount);
        AppDriver.settle();
        assertEquals(v6, ActiveAccountHelper.getActiveUserId(settings));

        shadowOf(settings).clickMenuItem(R.id.deleteAccount);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes the account row and closes the settings screen.
        AppDriver.settle();
        assertNull(helper().getUser(v6));
        assertTrue(settings.isFinishing());
    }
}
