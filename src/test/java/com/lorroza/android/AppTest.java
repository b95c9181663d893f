package com.lorroza.android;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorroza.android.v6.api.ApiBaseClient;
import com.lorroza.android.v6.util.Preferences;

/**
 * Base of the app's tests. Robolectric gives each test fresh app data but keeps the app's classes
 * loaded, so what the app caches in static fields is dropped here, as a new process would.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        // The next getHelper then opens a helper on this test's fresh database.
        OpenHelperManager.setHelper(null);
        ApiBaseClient.cookieStore = null;
        Preferences.sPrefs = null;
        ((Map<?, ?>) staticField(ActiveAccountHelper.class, "activeWebAccounts").get(null)).clear();
        // Cleared so the app starts its log writer again.
        staticField(SquareSpaceActivityHelper.class, "logThread").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
