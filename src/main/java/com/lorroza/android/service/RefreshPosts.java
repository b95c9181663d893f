/*
 * Loads the posts of one stored user for the collection named by cid and broadcasts the
 * posts-loaded action, on success and, via onError, after a TransientException as well.
 */
package com.lorroza.android.service;

import android.content.Context;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class RefreshPosts extends AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = 3879932154860360750L;

    public static final String ACTION_SQUARE_POSTS_LOADED = "square.PostsLoaded";

    @Override
    public String getNotifyString()
    {
        return ACTION_SQUARE_POSTS_LOADED;
    }

    /**
     * Stays null when callService gets no cid; it is passed to getPostsRemotely unchanged either
     * way.
     */
    private String cid;
    @Override
    protected void callRemoteProc(SquareSpaceContext c, WebAccount webAccount) throws TransientException
    {
    	AppUtils.logI("Loading for cid:"+cid);
        AccountManager.getInstance().getPostsRemotely(webAccount, c,cid);
    }

    @Override
    protected void onError(SquareSpaceContext c) {
        super.onError(c);
        callNotify(c);
    }

    public RefreshPosts(String userId) {
        super(userId);
    }

    public static void callService(Context c, String userId,String cid) {
        RefreshPosts rp = new RefreshPosts(userId);
        // cid must be set before sendProcess, which packs this instance into the service intent.
        if (cid != null) rp.cid = cid;
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
