/*
 * Periodic comment poll: setAlarm registers a repeating wake-up alarm that starts this service,
 * and each start runs a background thread that finds the active user's collection, queues a
 * CheckRefreshComments for page 1, and stops the service. Nothing is polled when there is no
 * active user or no collection.
 */
package com.lorroza.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorroza.android.AbstractSquareSpaceService;
import com.lorroza.android.ActiveAccountHelper;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.util.Preferences;

public class ScheduledRefreshService extends AbstractSquareSpaceService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work runs on its own thread because onStartCommand is called on the main thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                WebAccount account = getActiveUser();
                String cid = null;
                if (account != null) {
                    cid = account.getActiveBlogId();
                    // as for the start-up refresh: a v6 account without a default collection
                    // polls the collection it shows
                    if (account.isV6() && cid == null) {
                        cid = Preferences.getActiveCollection(ScheduledRefreshService.this);
                    }
                }
                // With no collection to poll the service stops here.
                if (cid == null) {
                    stopSelf();
                    return;
                }
                // Diagnostic logging only; any exception in it is swallowed so it cannot stop the
                // poll.
                try {
                    AppUtils.logI("---------------------------");
                    AppUtils.logI(account.getWebAccountId() + " - " + account.isV6()
                            + " cid: " + cid
                            + " activeBlog? " + account.getActiveBlogId()
                            + " Pref: " + Preferences.getActiveCollection(ScheduledRefreshService.this)
                            + " default: " + account.getDefaultCollectionId());
                    AppUtils.logI("---------------------------");
                } catch (Exception e) {
                }
                // always page 1
                CheckRefreshComments.callService(ScheduledRefreshService.this, getActiveUserId(), false, cid, 1);
                stopSelf();
            }
        };
        t.start();

        // The intent is never read, so a sticky restart with a null intent just runs one more
        // poll.
        return START_STICKY;
    }

    public static void setAlarm(Context c, int seconds) {
        AlarmManager mgr = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = initIntent(c);
        try {
            // initIntent always builds the same PendingIntent, so this removes any earlier alarm
            // before the new one is set.
            mgr.cancel(pendingIntent); // just in case
        } catch (Exception e) {
        }
        // The first firing is due now and then repeats about every given number of seconds; e.g.
        // 900 gives 900000 ms. The int product stays valid only up to 2147483 seconds.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                seconds * 1000, pendingIntent);
    }

    private static PendingIntent initIntent(Context c) {
        Intent intent = new Intent(c, ScheduledRefreshService.class);
        return PendingIntent.getService(c, 0, intent, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean isActiveV6() {
        WebAccount user = ActiveAccountHelper.getActiveUser(this);
        return (user == null) ? true : user.isV6();
    }

}
