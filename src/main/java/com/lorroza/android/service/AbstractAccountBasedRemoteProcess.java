/*
 * Base for remote processes that act on one stored user: process looks the user up by id through
 * the database helper, passes it to the subclass's callRemoteProc, and on normal return broadcasts
 * the subclass's notify action. A TransientException is logged and handed to onError instead, so
 * no broadcast goes out unless a subclass overrides onError to send one.
 */
package com.lorroza.android.service;

import android.content.Intent;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.api.TransientException;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;

import java.io.Serializable;

public abstract class AbstractAccountBasedRemoteProcess implements RemoteProcess, Serializable
{
        private static final long serialVersionUID = -3806834712352552579L;

        abstract public String getNotifyString();

        protected abstract void callRemoteProc(SquareSpaceContext c, WebAccount w) throws TransientException;

        /**
         * Only the id is kept; the account is read from the database each time process runs.
         */
        private String userId;

        public AbstractAccountBasedRemoteProcess(String userId) {
                this.userId = userId;
        }

        public void process(SquareSpaceContext c)
        {
                AppUtils.logI("Calling Update...");
                WebAccount webAccount = c.getDatabaseHelper().getUser(userId);

                try
                {
                        callRemoteProc(c, webAccount);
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

        protected void onError(SquareSpaceContext c) {
        };

}
