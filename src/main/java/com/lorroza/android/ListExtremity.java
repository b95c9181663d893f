/*
 * A list-end view that asks for more data whenever it is drawn and shows a spinner while a fetch
 * is running. On each draw, if the ListDataProvider reports more data and no fetch is in progress,
 * it flags fetching and runs the action listener. The caller must call setIsFetching(false) when
 * the fetch ends, or no further request is made.
 */
package com.lorroza.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ListExtremity extends RelativeLayout {
  public interface ListDataProvider {
    boolean canGetMore();
  }

  private boolean isFetching;
  private Runnable actionListener;
  private ListDataProvider listDataProvider;

  public ListExtremity(Context context) {
    super(context);
    // Needed for onDraw to run, since a layout skips drawing itself by default.
    setWillNotDraw(false);
  }

  public ListExtremity(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public ListExtremity(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (listDataProvider != null && listDataProvider.canGetMore() && !isFetching) {
      isFetching = true;
      if (actionListener != null) {
        actionListener.run();
      }
    }

    findViewById(R.id.progress_spinner).setVisibility(isFetching?View.VISIBLE:View.GONE);
  }

  public void setListDataProvider(ListDataProvider listDataProvider) {
    this.listDataProvider = listDataProvider;
  }

  public void setActionListener(Runnable actionListener) {
    this.actionListener = actionListener;
  }

  public void setIsFetching(boolean isFetching) {
    this.isFetching = isFetching;
  }
}
