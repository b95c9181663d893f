/*
 * Refreshes every stored account in two passes: first each non-v6 account logs in again with its
 * saved credentials, then blogs are fetched for each account, v6 included. It works on the whole
 * list rather than one user, yet mirrors the account-based process, notify and error flow, and its
 * onError broadcasts the loaded action as well.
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
import java.util.List;

public class RefreshAccounts implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = -8113389791053014661L;

    public static final String ACTION_SQUARE_ACCOUNTS_LOADED = "square.AccountsLoaded";

    public String getNotifyString()
    {
        return ACTION_SQUARE_ACCOUNTS_LOADED;
    }

    protected void callRemoteProc(SquareSpaceContext c, List<WebAccount> accounts) throws TransientException
    {

        for (WebAccount account : accounts)
        {
            if (!account.isV6())
            {
                // The returned account is not kept; the second pass uses the entries read at the
                // start.
                AccountManager.getInstance().beginAddNewAccountRemotely(account, account.getUsername(), account.getPassword(), null, c);
            }
        }

        // The passes run in order, so a TransientException in the first pass stops all blog
        // fetches; an empty list runs neither pass and just broadcasts.
        for (WebAccount account : accounts)
        {
            AccountManager.getInstance().getUsersBlogsRemotely(account, false, c, account.getDefaultCollectionId());
        }
    }

    protected void onError(SquareSpaceContext c) {
        callNotify(c);

    }

    public void process(SquareSpaceContext c)
    {
        AppUtils.logI("Calling Update...");
        List<WebAccount> accounts = AccountManager.getInstance().accounts(c);
        try
        {
            callRemoteProc(c, accounts);
            callNotify(c);
        }
        catch (TransientException t)
        {
            AppUtils.logE("Can't load data", t);
            onError(c);
        }
    }

    protected void callNotify(SquareSpaceContext c) {
        if (getNotifyString() != null)
        {
            c.getContext().sendBroadcast(new Intent(getNotifyString()));
        }
    }

    public static void callService(Context c) {
        RefreshAccounts rp = new RefreshAccounts();
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
