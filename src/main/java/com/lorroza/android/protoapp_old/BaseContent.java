/*
 * Abstract contract for content items: new and draft flags plus top, main and summary text.
 */
package com.lorroza.android.protoapp_old;

public abstract class BaseContent {



    public abstract boolean isNew();
    public abstract boolean isDisplayDraft();
    public abstract String getContentTop();
    public abstract String getContentMain();
    public abstract String getContentSummary();


}
