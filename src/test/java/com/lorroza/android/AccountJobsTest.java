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
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;

/** The account jobs, from their screens, against the stub server. */
public class AccountJobsTest extends AppTest {

    static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    @Test
    public void addsAV6AccountChoosingOneOfItsSites() {
        AddAccountSelectTypeTabbed screen = addAccount(null, "owner@example.com", "secret6", 1);

        List<WebAccount> users = helper().getAllUsers();
        assertEquals(1, users.size());
        WebAccount account = users.get(0);
        assertTrue(account.isV6());
        assertEquals("beta", account.getWebsiteIdentifier());
        assertTrue(account.getCollections(true).containsKey("colblogbeta"));
        assertEquals(account.getWebAccountId(), ActiveAccountHelper.getActiveUserId(screen));
        AppDriver.next(screen, AccountSettingsActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addsV5OwnerAndEditorAccountsWithTheirBlogs() {
        AddAccountSelectTypeTabbed owner = addAccount(null, "jdoe", "secret5", 0);
        AppDriver.next(owner, AccountSettingsActivity.class);
        addAccount("jdoe", "ed", "secret5e", 0);

        List<WebAccount> users = helper().getAllUsers();
        assertEquals(2, users.size());
        WebAccount jdoe = users.get(0).getUsername().equals("jdoe") ? users.get(0) : users.get(1);
        WebAccount editor = jdoe == users.get(0) ? users.get(1) : users.get(0);
        assertFalse(jdoe.isV6());
        assertTrue(jdoe.isAdministrator());
        assertEquals("secret5", jdoe.getPassword());
        assertEquals("jdoe/ed", editor.getUsername());
        assertFalse(editor.isAdministrator());
        List<Blog> blogs = helper().getBlogsForUser(jdoe.getWebAccountId());
        assertEquals(1, blogs.size());
        assertEquals("Notebook", blogs.get(0).getName());
        assertEquals(2, helper().getPostsForBlog("7001").size());
    }

    @Test
    public void aWrongPasswordStoresNothing() {
        AddAccountSelectTypeTabbed v6 = addAccount(null, "owner@example.com", "wrong", 0);
        AddAccountSelectTypeTabbed v5 = addAccount(null, "jdoe", "wrong", 0);

        assertEquals(0, helper().countAccounts());
        assertNull(shadowOf(v6).getNextStartedActivity());
        assertNull(shadowOf(v5).getNextStartedActivity());
        assertFalse(v5.isFinishing());
    }
}
