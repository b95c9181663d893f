/*
 * Gives model code the database helper, active account and blog, and Android context.
 */
package com.lorroza.android.protoapp_old;

import android.content.Context;

public interface SquareSpaceContext {

    DatabaseHelper getDatabaseHelper();
    WebAccount getActiveUser();

    void setActiveUserId(Integer id);

    Integer getActiveUserId();

    Context getContext();

    Blog getActiveBlog();

    Integer getActiveBlogId();
}
