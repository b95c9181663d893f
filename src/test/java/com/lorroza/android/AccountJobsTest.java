package com.lorroza.android;

import static com.lorroza.android.AppDriver.click;
import static com.lorroza.android.AppDriver.settle;
import static com.lorroza.android.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.WebAccount;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    @Test
    public void addsAV6AccountChoosingOneOfItsSites() {
        AddAccountSelectTypeTabbed screen = Robolectric.buildActivity(AddAccountSelectTypeTabbed.class,
                new Intent().putExtra(AddAccountSelectTypeTabbed.LOAD_DASHBOARD_ON_SUCCESS, true)).setup().get();
        type(screen, R.id.username, "owner@example.com");
        type(screen, R.id.password, "secret6");
        click(screen, R.id.accountEditOk);
        AppDriver.wait(3);

        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("the site choice", choice);
        choice.getListView().performItemClick(null, 1, 1);
        settle();
        AppDriver.wait(3);

        List<WebAccount> users = helper().getAllUsers();
        assertEquals(1, users.size());
        WebAccount account = users.get(0);
        assertTrue(account.isV6());
        assertEquals("beta", account.getWebsiteIdentifier());
        assertTrue(account.getCollections(true).containsKey("colblogbeta"));
        AppDriver.next(screen, AccountSettingsActivity.class);
    }

    private static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }
}
