/*
 * Abstract set of text fields and two flags that each content item, such as Comment, must supply.
 */
package com.lorroza.android.data;

public abstract class BaseContent {

  public abstract String getContentTop();

  public abstract String getContentMain();

  public abstract String getContentSummary1();

  public abstract String getContentSummary2();

  public abstract boolean isNew();

  public abstract boolean isDisplayDraft();

}
