/*
 * Loads the default categories of one stored user and broadcasts the default-categories-loaded
 * action after a successful load. onError is not overridden, so a TransientException is only
 * logged by the base class and no broadcast follows.
 */
package com.lorroza.android.service;

import android.content.Context;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class RefreshDefaultCategories extends AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = 2930137873141144944L;

    public static final String ACTION_SQUARE_DEFAULT_CATEGORIES_LOADED = "square.DefaultCategoriesLoaded";

    @Override
    public String getNotifyString()
    {
        return ACTION_SQUARE_DEFAULT_CATEGORIES_LOADED;
    }

    @Override
    protected void callRemoteProc(SquareSpaceContext c, WebAccount webAccount) throws TransientException
    {
        AccountManager.getInstance().getDefaultCategoriesRemotely(webAccount, c);
    }

    /**
     * Only the user id is stored; the account is resolved when the process runs.
     */
    public RefreshDefaultCategories(String userId) {
        super(userId);
    }

    /**
     * Queues a new process for the user id; any failure to queue is logged and not rethrown.
     */
    public static void callService(Context c, String userId) {
        RefreshDefaultCategories rp = new RefreshDefaultCategories(userId);
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
