/*
 * Loads one page of comments for a stored user's collection and broadcasts the comments-loaded
 * action through the base process. Unlike CheckRefreshComments it loads without first checking for
 * new comments, and its onError broadcasts the same action, so listeners are told on failure as
 * well.
 */
package com.lorroza.android.service;

import android.content.Context;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class RefreshComments extends AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = -6697752894342575830L;

    public static final String ACTION_SQUARE_COMMENTS_LOADED = "square.CommentsLoaded";

    @Override
    public String getNotifyString()
    {
        return ACTION_SQUARE_COMMENTS_LOADED;
    }

    private boolean markAsRead;
    private String collectionId;
    /**
     * The default of 1 is always replaced by the constructor argument.
     */
    private int page = 1;

    @Override
    protected void callRemoteProc(SquareSpaceContext c, WebAccount webAccount) throws TransientException
    {
        // markAsRead, collectionId and page come straight from callService.
        AccountManager.getInstance().getCommentsRemotely(c, webAccount.getWebAccountId(), markAsRead, collectionId, page);
    }

    @Override
    protected void onError(SquareSpaceContext c) {
        super.onError(c);
        callNotify(c);
    }

    /**
     * Private, so instances are made only through callService, which queues them at once.
     */
    private RefreshComments(int page, String userId, boolean markAsRead, String collectionId) {
        super(userId);
        this.markAsRead = markAsRead;
        this.collectionId = collectionId;
        this.page = page;
    }

    public static void callService(Context c, String userId, boolean markAsRead, String collectionId, int page) {
        RefreshComments rp = new RefreshComments(page, userId, markAsRead, collectionId);
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
