/*
 * Lays out visible children as equal tiles in a grid and draws optional divider drawables in the
 * gaps between them. The constructors read the grid counts and dividers from XML attributes.
 * onMeasure sizes the view from its largest child. onLayout picks columns and rows from the
 * orientation and places each visible child in row-major order, trimming half a divider from each
 * inner edge of a cell. onDraw works out the same counts again and passes them to drawDividers,
 * which paints one line between each pair of adjacent rows or columns.
 */
package com.lorroza.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout component that tries to just tile all of the children that it's given in a pleasing fashion.
 */
public class TilesLayout extends ViewGroup {
  /**
   * Tile count along the longer side of the view. Below 1 means unset: that is the -1 attribute
   * default, or 0 when the view is built without attributes. When unset, layout falls back to a
   * single row or column.
   */
  private int mSizeLong;
  private int mSizeShort;
  private Drawable mHorizontalDivider;
  private Drawable mVerticalDivider;

  private int mMaxChildWidth = 0;
  private int mMaxChildHeight = 0;

  public TilesLayout(Context context) {
    super(context);

    // ViewGroup skips onDraw by default; clearing this flag lets the dividers be drawn.
    setWillNotDraw(false);
  }

  public TilesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(attrs);
    setWillNotDraw(false);
  }

  public TilesLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(attrs);
    setWillNotDraw(false);
  }

  private void readAttributes(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardLayout);
    // Both counts default to -1 when the attribute is absent, and each drawable is null when
    // absent.
    mSizeLong = a.getInt(R.styleable.DashboardLayout_itemsLong, -1);
    mSizeShort = a.getInt(R.styleable.DashboardLayout_itemsShort, -1);
    mHorizontalDivider = a.getDrawable(R.styleable.DashboardLayout_horizontalDivider);
    mVerticalDivider = a.getDrawable(R.styleable.DashboardLayout_verticalDivider);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    mMaxChildWidth = 0;
    mMaxChildHeight = 0;

    // Children are measured AT_MOST the available width, so none can ask for more than this view
    // was offered.
    int widthMax = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.AT_MOST);
    int heightMax = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.AT_MOST);

    // Measure the visible children.
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(widthMax, heightMax);

        mMaxChildWidth = Math.max(mMaxChildWidth, child.getMeasuredWidth());
        mMaxChildHeight = Math.max(mMaxChildHeight, child.getMeasuredHeight());
      }
    }

    // Try for a width based on our largest child.
    int width = resolveSize(mMaxChildWidth, widthMeasureSpec);

    // Try for a height.
    int height = resolveSize(mMaxChildHeight, heightMeasureSpec);

    // resolveSize keeps the largest child's size under UNSPECIFIED, caps it at the spec size under
    // AT_MOST, and takes the spec size under EXACTLY.
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int count = getChildCount();

    int numVisibles = 0;
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        numVisibles++;
      }
    }
    // With no visible children there is nothing to place, and the fallback counts below would be
    // zero.
    if (numVisibles == 0) {
      return;
    }

    int width = r - l;
    int height = b - t;

    int numx;
    int numy;

    // Try to use the sizing params, if specified.
    if (width > height) {
      // Landscape
      if (mSizeLong < 1 || mSizeShort < 1) {
        // Landscape without grid counts gives one row with a column per visible child; the
        // portrait fallback below is the mirror, one column.
        numx = numVisibles;
        numy = 1;
      } else {
        // Example: itemsLong 3 and itemsShort 2 give 3 columns by 2 rows in landscape, and 2
        // columns by 3 rows in portrait.
        numx = mSizeLong;
        numy = mSizeShort;
      }
    } else {
      // Portrait
      if (mSizeLong < 1 || mSizeShort < 1) {
        numx = 1;
        numy = numVisibles;
      } else {
        numx = mSizeShort;
        numy = mSizeLong;
      }
    }

    int curSlot = 0;

    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {

        // Slots fill row by row: with numx 3, slot 4 is column 1 of row 1.
        int curx = curSlot % numx;
        int cury = curSlot / numx;

        // Cells use integer division, so with width 301 and numx 3 each cell is 100 wide and the
        // last pixel column stays empty.
        int x0 = (width/numx) * curx;
        int y0 = (height/numy) * cury;
        int x1 = x0 + (width/numx);
        int y1 = y0 + (height/numy);

        if (mHorizontalDivider != null) {
          if (cury != 0) {
            // Each inner edge gives up part of the divider. A 5 px divider takes 2 px from the
            // lower cell's top here and 3 px from the upper cell's bottom below, leaving a 5 px
            // gap that drawDividers fills.
            y0 += mHorizontalDivider.getIntrinsicHeight() / 2;
          }
          if (cury != (numy - 1)) {
            y1 -= mHorizontalDivider.getIntrinsicHeight() - mHorizontalDivider.getIntrinsicHeight() / 2;
          }
        }

        if (mVerticalDivider != null) {
          if (curx != 0) {
            x0 += mVerticalDivider.getIntrinsicWidth() / 2;
          }
          if (curx != (numx - 1)) {
            x1 -= mVerticalDivider.getIntrinsicWidth() - mVerticalDivider.getIntrinsicWidth() / 2;
          }
        }

        child.layout(x0, y0, x1, y1);

        // Only visible children advance the slot, so GONE children leave no empty tile.
        curSlot++;
      }
    }
  }

  /**
   * Recomputes the grid counts because onLayout keeps them only in locals, then draws vertical
   * dividers between columns and horizontal dividers between rows.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Either divider is drawn on its own; with neither there is nothing to draw.
    if (mHorizontalDivider == null && mVerticalDivider == null) {
      return;
    }

    int numx = mSizeLong;
    int numy = mSizeShort;
    if (mSizeLong < 1 || mSizeShort < 1) {
      final int count = getChildCount();

      int numChildren = 0;
      for (int i = 0; i < count; i++) {
        final View child = getChildAt(i);
        if (child.getVisibility() != GONE) {
          numChildren++;
        }
      }

      // In fallback mode, fewer than two visible children leaves no gap between tiles to draw
      // into.
      if (numChildren < 2) {
        return;
      }

      numx = 1;
      numy = numChildren;
    }

    // Count the number of dividers we will have horizontally (for vertical dividers) and the other way around.
    int numDividers = ((numx - 1) * numy) + ((numy - 1) * numx);
                      
    // numDividers counts the segments between neighbouring cells: a 3 by 2 grid gives 2*2 + 1*3 =
    // 7. It is zero only for a 1 by 1 grid, which has no inner edges.
    if (numDividers < 1) {
      return;
    }

    int lineCountLong;
    int lineCountShort;

    int w = canvas.getWidth();
    int h = canvas.getHeight();

    boolean landscape = w > h;

    if (mSizeLong < 1 || mSizeShort < 1) {
      // The grid fell back to one row of the children in landscape, one column in portrait.
      lineCountLong = landscape ? numy : 1;
      lineCountShort = landscape ? 1 : numy;
    } else if (landscape) {
      lineCountLong = mSizeLong;
      lineCountShort = mSizeShort;
    } else {
      lineCountLong = mSizeShort;
      lineCountShort = mSizeLong;
    }

    // lineCountLong always ends up as onLayout's column count and lineCountShort as its row count.
    // Vertical lines therefore use the first and horizontal lines the second.
    if (mVerticalDivider != null) {
      drawDividers(canvas, mVerticalDivider, false, lineCountLong);
    }
    if (mHorizontalDivider != null) {
      drawDividers(canvas, mHorizontalDivider, true, lineCountShort);
    }
  }

  /**
   * Draws numLines - 1 lines spanning the full width (horizontal) or the full height (vertical),
   * one at each inner cell boundary; numLines of 1 or less draws nothing.
   */
  private void drawDividers(Canvas canvas, Drawable drawable, boolean horizontal, int numLines) {
    Rect bounds = new Rect();

    if (horizontal) {
      bounds.left = 0;
      bounds.right = getWidth();
    } else {
      bounds.top = 0;
      bounds.bottom = getHeight();
    }

    for (int i = 0; i < numLines - 1; i++) {
      if (horizontal) {
        // Each line straddles the boundary the same way onLayout splits it. With height 300, 3
        // rows and a 5 px divider, the first line runs from 97 to 102, matching the 3 px and 2 px
        // trims of the adjacent cells.
        bounds.top = ((i + 1) * getHeight() / numLines) - (drawable.getIntrinsicHeight() - drawable.getIntrinsicHeight() / 2);
        bounds.bottom = bounds.top + drawable.getIntrinsicHeight();
      } else {
        bounds.left = ((i + 1) * getWidth() / numLines) - (drawable.getIntrinsicWidth() - drawable.getIntrinsicWidth() / 2);
        bounds.right = bounds.left + drawable.getIntrinsicWidth();
      }

      drawable.setBounds(bounds);
      drawable.draw(canvas);
    }
  }

}
