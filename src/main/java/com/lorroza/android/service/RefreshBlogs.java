/*
 * Fetches the blogs of one stored user for one collection, optionally marking them read, and
 * broadcasts the blogs-loaded action on success. AddUser queues it for non-v6 accounts right after
 * adding them.
 */
package com.lorroza.android.service;

import android.content.Context;
import android.content.Intent;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class RefreshBlogs implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = 4548977894840536149L;

    public static final String ACTION_SQUARE_BLOGS_LOADED = "square.BlogsLoaded";

    private String userId;
    private boolean markAsRead;
    private String collectionId;

    public RefreshBlogs(String userId, boolean markAsRead, String collectionId)
    {
        this.userId = userId;
        this.markAsRead = markAsRead;
        this.collectionId = collectionId;
    }

    /**
     * Queue errors are logged and swallowed.
     */
    public static void callService(Context c, String userId, boolean markAsRead, String collectionId) {
        RefreshBlogs rp = new RefreshBlogs(userId, markAsRead, collectionId);
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }

    public void process(SquareSpaceContext c)
    {

        // The user is looked up when the process runs, not when it is queued.
        WebAccount webAccount = c.getDatabaseHelper().getUser(userId);
        // Unlike the account-based processes, a TransientException here is only logged: no
        // broadcast is sent, so listeners hear nothing on failure.
        try
        {
            AccountManager.getInstance().getUsersBlogsRemotely(webAccount, markAsRead, c, collectionId);
            c.getContext().sendBroadcast(new Intent(ACTION_SQUARE_BLOGS_LOADED));
        }
        catch (TransientException t)
        {
            AppUtils.logE("Can't load posts", t);
        }
    }
}
