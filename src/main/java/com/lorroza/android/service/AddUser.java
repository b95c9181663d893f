/*
 * Adds or updates a user account remotely and reports the outcome by broadcast. process picks one
 * of two paths by whether a website identifier was given. Without one, the account is added, and a
 * v6 account with sites gets the more-steps action carrying its site lists. With one, the add is
 * repeated for that site and ends with the plain add action. On both paths a non-v6 account also
 * queues a blog refresh.
 */
package com.lorroza.android.service;

import android.content.Intent;

import com.lorroza.android.SquareSpaceActivityHelper;
import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public class AddUser implements RemoteProcess, Serializable {

    private static final long serialVersionUID = -6252513774003314586L;

    /**
     * Action for a finished add, success or failure; the more-steps action instead marks a v6
     * account whose sites are returned for a further step.
     */
    public static final String ACTION_SQUARE_ADD_USER = "square.AddUser";
    public static final String ACTION_SQUARE_ADD_USER_MORE_STEPS = "square.v6.AddUser.1";
	public static final String KEY_SITE_IDENTIFIERS = "SITE_IDENTIFIERS";
	public static final String KEY_SITE_IDS = "SITE_IDS";
	public static final String KEY_ACCOUNT_ID = "ACCOUNT_ID";
	public static final String KEY_IS_V6 = "IS_V6";

    private String username;
    private String password;
    /**
     * Non-null means an existing account is being updated; here it only changes the result message
     * wording and is passed through to the add call.
     */
    private WebAccount oldAccount;
    private String website_identifier;

    public AddUser(WebAccount oldAccount, String username, String password,
            String website_identifier) {
        this.oldAccount = oldAccount;
        this.username = username;
        this.password = password;
        this.website_identifier = website_identifier;
    }

    private void processRegularAddAccount(SquareSpaceContext c) {
        WebAccount account = null;
        try {
            account = AccountManager.getInstance()
                    .beginAddNewAccountRemotely(oldAccount, username, password,
                            null, c);
            if (account == null) {
                throw new TransientException("Account cannot be added.");
            }

            if (!account.isV6()) {
                RefreshBlogs.callService(c.getContext(),
                        account.getWebAccountId(), true,
                        account.getDefaultCollectionId());
            }
        } catch (TransientException t) {
            SquareSpaceActivityHelper.addErrorReport(t, c.getContext());
            AppUtils.logE("Add user failed", t);
        }

        // Any failure, thrown or a null account, leaves account null, so success reduces to this
        // null check.
        boolean success = (account != null);

        boolean processAsV6 = false;
        // A v6 account only succeeds when it came back with a sites list; e.g. v6 with null sites
        // gives processAsV6 true but success false, so the more-steps broadcast goes out without
        // site extras.
        processAsV6 = (success && account.isV6());
        if (processAsV6) {
            success = (success && (account.getSites() != null));
        }

        Intent notifyIntent = new Intent(
                processAsV6 ? ACTION_SQUARE_ADD_USER_MORE_STEPS
                        : ACTION_SQUARE_ADD_USER);
        // Only the non-v6 path carries a message; e.g. a failed update (oldAccount set) yields
        // "Failed to update account.  Please try again."
        if (!processAsV6) {
            notifyIntent.putExtra(
                    RESULT_MESSAGE,
                    (success ? "Account " + (oldAccount != null ? "updated" : "added")
                            : "Failed to "
                                    + (oldAccount != null ? "update" : "add")
                                    + " account.  Please try again."));
            if (success) {
                notifyIntent.putExtra(KEY_ACCOUNT_ID,
                        account.getWebAccountId());
            }
        } else if (success) {
			// Row 0 goes out as the site identifiers and row 1 as the site ids, in two separate
			// extras.
			String[][] sites = WebAccount.getSitesAsString(account.getSites());
			notifyIntent.putExtra(KEY_SITE_IDENTIFIERS, sites[0]);
			notifyIntent.putExtra(KEY_SITE_IDS, sites[1]);
			notifyIntent.putExtra(KEY_ACCOUNT_ID,
					account.getWebAccountId());
		}
        // IS_V6 and RESULT_SUCCESS are set on every broadcast so receivers of either action can
        // tell the cases apart.
        notifyIntent.putExtra(KEY_IS_V6, processAsV6);
        notifyIntent.putExtra(RESULT_SUCCESS, success);
        c.getContext().sendBroadcast(notifyIntent);

    }

    public void process(SquareSpaceContext c) {
        // if webaccount is v6 then we'll only continue on if there are sites
        AppUtils.logI("Processing Add Account");


        // A non-null identifier selects the step that passes it to the add call.
        if (website_identifier == null) {
            // we are not using the website identifier
            processRegularAddAccount(c);
        } else {
            // we have a website identifier
            processV6AccountStep2(c);
        }
    }

    /**
     * Same add call as the first step but with the stored website identifier; it does not branch
     * on isV6 for the broadcast and always sends the plain add action with a message, plus the
     * account id on success.
     */
    private void processV6AccountStep2(SquareSpaceContext c) {
        WebAccount account = null;
        boolean success = false;
        try {
            account = AccountManager.getInstance()
                    .beginAddNewAccountRemotely(oldAccount, username, password,
                            website_identifier, c);
            if (account == null) {
                throw new TransientException("Account cannot be added.");
            }

            if (!account.isV6()) {
                RefreshBlogs.callService(c.getContext(),
                        account.getWebAccountId(), true,
                        account.getDefaultCollectionId());
            }
        } catch (TransientException t) {
            SquareSpaceActivityHelper.addErrorReport(t, c.getContext());
            AppUtils.logE("Add user failed", t);
        }

        success = (account != null);

        Intent notifyIntent = new Intent(ACTION_SQUARE_ADD_USER);
        notifyIntent.putExtra(
                RESULT_MESSAGE,
                (success ? "Account " + (oldAccount != null ? "updated" : "added")
                        : "Failed to "
                                + (oldAccount != null ? "update" : "add")
                                + " account.  Please try again."));
        if (success) {
            AppUtils.logI(account.getWebAccountId());
            notifyIntent.putExtra(KEY_ACCOUNT_ID, account.getWebAccountId());
        }

        notifyIntent.putExtra(RESULT_SUCCESS, success);
        c.getContext().sendBroadcast(notifyIntent);
    }

}
