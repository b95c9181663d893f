/*
 * Polls for new comments on one collection and loads them only when there are any, then broadcasts
 * its own checked action through the base process. v6 accounts skip the check and always load the
 * given page. The scheduled refresh service uses it with page 1.
 */
package com.lorroza.android.service;

import android.content.Context;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class CheckRefreshComments extends AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{
    private static final long serialVersionUID = 5898207428369395928L;

    /**
     * Differs from RefreshComments' loaded action, so listeners can tell a poll from an explicit
     * load.
     */
    public static final String ACTION_SQUARE_COMMENTS_LOADED = "square.CommentsChecked";

    @Override
    public String getNotifyString()
    {
        return ACTION_SQUARE_COMMENTS_LOADED;
    }

    private boolean markAsRead;
    private String collectionId;
    private int page;

    @Override
    protected void callRemoteProc(SquareSpaceContext c, WebAccount webAccount) throws TransientException
    {
        // A missing stored user is skipped without error, so the base class still sends the
        // broadcast.
        if (webAccount != null) {
                AccountManager am = AccountManager.getInstance();
                if (webAccount.isV6() || am.checkNewCommentsRemotely(c, webAccount.getWebAccountId(), webAccount.getActiveBlogId()))
                {
                        am.getCommentsRemotely(c, webAccount.getWebAccountId(), markAsRead, collectionId, page);
                }
        }
    }

    private CheckRefreshComments(int page, String userId, boolean markAsRead, String collectionId) {
        super(userId);
        this.markAsRead = markAsRead;
        this.collectionId = collectionId;
        this.page = page;
    }

    /**
     * Builds the process and queues it; failures to queue are only logged, so the caller gets no
     * signal.
     */
    public static void callService(Context c, String userId, boolean markAsRead, String collectionId, int page) {

        AppUtils.logI("Starting comment service for " + collectionId + " for " + userId);
        CheckRefreshComments rp = new CheckRefreshComments(page, userId, markAsRead, collectionId);
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
