/*
 * Refreshes one account's settings and then its blogs. v6 accounts reload their collections; other
 * accounts log in again with their stored credentials and website identifier, and the account that
 * call returns is used for the blog fetch. The loaded action is broadcast both on success and,
 * through onError, after a TransientException, so listeners cannot tell the two apart from the
 * action alone.
 */
package com.lorroza.android.service;

import android.content.Context;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class RefreshAccountSettings extends AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{

    private static final long serialVersionUID = 9211306960418623086L;

    public static final String ACTION_SQUARE_ACCOUNT_SETTINGS_LOADED = "square.AccountSettingsLoaded";

    @Override
    public String getNotifyString()
    {
        return ACTION_SQUARE_ACCOUNT_SETTINGS_LOADED;
    }

    @Override
    protected void callRemoteProc(SquareSpaceContext c, WebAccount webAccount) throws TransientException
    {
        if (webAccount.isV6()) {
            AccountManager.getInstance().refreshCollections(c, webAccount);
        } else {
            // The re-added account replaces the loaded one so the blog refresh below uses fresh
            // data; a null return is a failed refresh.
            webAccount = AccountManager.getInstance().beginAddNewAccountRemotely(webAccount, webAccount.getUsername(), webAccount.getPassword(), webAccount.getWebsiteIdentifier(), c);
            if (webAccount == null) {
                throw new TransientException("The account could not log in again.");
            }
        }
        // markAsRead is false here; on the non-v6 path the collection id comes from the freshly
        // returned account.
        AccountManager.getInstance().getUsersBlogsRemotely(webAccount, false, c, webAccount.getDefaultCollectionId());
    }

    /**
     * The base onError does nothing; adding the broadcast means listeners hear back on failure
     * too.
     */
    @Override
    protected void onError(SquareSpaceContext c) {
        super.onError(c);
        callNotify(c);

    }

    public RefreshAccountSettings(String userId) {
        super(userId);
    }

    public static void callService(Context c, String userId) {
        RefreshAccountSettings rp = new RefreshAccountSettings(userId);
        try {
            RemoteProcessHelper.sendProcess(c, rp);
        } catch (Exception e) {
            AppUtils.logE("RP Troubles", e);
        }
    }
}
