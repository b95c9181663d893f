/*
 * Turns a remote process into a service intent for UserSiteService, either started at once or
 * wrapped in a PendingIntent, tagging each with the next id from a shared counter.
 */
package com.lorroza.android.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorroza.android.SquareSpaceActivityHelper;

import java.io.NotSerializableException;

public class RemoteProcessHelper
{
    /**
     * Static, so ids start at 0 again in each new app process; e.g. the first two sends get 0 and
     * 1.
     */
    private static int processIdCounter = 0;

    public static int sendProcess(Context context, RemoteProcess rp)
    {
        int pid = processIdCounter++;
        Intent intent = createIntent(context, rp, pid);
        context.startService(intent);
        return pid;
    }

    public static PendingIntent createPending(Context context, RemoteProcess rp)
    {
        int pid = processIdCounter++;
        Intent intent = createIntent(context, rp, pid);
        // The process id is the request code, so each process gets its own PendingIntent and
        // extras.
        return PendingIntent.getService(context, pid, intent, 0);
    }

    public static Intent createIntent(Context context, RemoteProcess rp, int pid)
    {
        RemoteProcessContainer container;
        try
        {
            container = new RemoteProcessContainer(pid, rp);
        }
        catch (NotSerializableException e)
        {
            SquareSpaceActivityHelper.addErrorReport(e, context);
            // After reporting, the checked exception is rethrown unchecked, which the callService
            // methods catch and log.
            throw new RuntimeException(e);
        }

        Intent intent = new Intent(context, UserSiteService.class);
        intent.putExtra("RemoteProcess", container);
        return intent;
    }
}
