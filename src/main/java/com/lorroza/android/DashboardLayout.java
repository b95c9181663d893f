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
 * A layout that arranges its visible children into a grid of equally sized
 * cells, centering each child in its cell and optionally drawing dividers
 * between the cells.
 */
public class DashboardLayout extends ViewGroup {

    private int mMaxChildWidth = 0;
    private int mMaxChildHeight = 0;
    /**
     * Cells along the longer side of the layout; this and mSizeShort stay -1 (0 with the first
     * constructor) when unset, and either one below 1 makes the layout fall back to one row or
     * column of all visible children.
     */
    private int mSizeLong;
    private int mSizeShort;
    private Drawable mHorizontalDivider;
    private Drawable mVerticalDivider;


    public DashboardLayout(Context context) {
        super(context);
        // This constructor reads no attributes, so the counts stay 0 and there are no dividers.
        // The layout is then one row or one column.
        setWillNotDraw(false);
    }

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        setWillNotDraw(false); // Need to draw the dividers
    }

    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        setWillNotDraw(false); // Need to draw the dividers
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray atts = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardLayout);
        mSizeLong = atts.getInt(R.styleable.DashboardLayout_itemsLong, -1);
        mSizeShort = atts.getInt(R.styleable.DashboardLayout_itemsShort, -1);
        mHorizontalDivider = atts.getDrawable(R.styleable.DashboardLayout_horizontalDivider);
        mVerticalDivider = atts.getDrawable(R.styleable.DashboardLayout_verticalDivider);
        atts.recycle();
    }

    /**
     * Measures the visible children and sizes the layout after the largest of them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

        mMaxChildWidth = 0;
        mMaxChildHeight = 0;

        // Find out how big everyone wants to be
        int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);

        for (int i = 0, l = getChildCount(); i < l; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            child.measure(childWidthSpec, childHeightSpec);

            mMaxChildWidth = Math.max(mMaxChildWidth, child.getMeasuredWidth());
            mMaxChildHeight = Math.max(mMaxChildHeight, child.getMeasuredHeight());
        }

        // Offer back to the parent how much space we need
        int measuredWidth = resolveSize(mMaxChildWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(mMaxChildHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Find out how many children we have.
        int rowCount = 1;
        int colCount = 1;
        int childCount = getChildCount();
        int show = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }
            show++;
        }

        // No need to resolve children if there's nothing to show
        if (show == 0) {
            // Besides saving work, this avoids dividing by a zero rowCount or colCount below,
            // which both come from show when counts are unset.
            return;
        }

        // Get width and height of the parent
        final int parentWidth = r - l;
        final int parentHeight = b - t;

        // Figure out how many rows/columns do we need according to the
        // screen's orientation and how many children we have
        if (parentWidth > parentHeight) {
            if (mSizeLong >= 1 && mSizeShort >= 1) {
                colCount = mSizeLong;
                rowCount = mSizeShort;
            } else {
                colCount = show;
            }
        } else {
            if (mSizeLong >= 1 && mSizeShort >= 1) {
                colCount = mSizeShort;
                rowCount = mSizeLong;
            } else {
                rowCount = show;
            }
        }

        int index = 0;
        // Integer division, so leftover pixels stay empty at the right and bottom edges; for
        // example 1000 px over 3 columns gives 333 px cells and 1 px spare.
        final int layoutWidth = parentWidth / colCount;
        final int layoutHeight = parentHeight / rowCount;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Cells fill row by row; with 3 columns the fifth visible child (index 4) goes to row
            // 1, column 1.
            final int col = index % colCount;
            final int row = index / colCount;

            index++;

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Centres the child in its cell; a child larger than the cell gets a negative offset
            // and overhangs both sides equally.
            int childLeft = layoutWidth * col + (layoutWidth - childWidth) / 2;
            int childTop = layoutHeight * row + (layoutHeight - childHeight) / 2;
            int childRight = childLeft + childWidth;
            int childBottom = childTop + childHeight;

            // Leave room for the dividers between the cells
            if (mHorizontalDivider != null) {
                if (row != 0) {
                    // The child below a boundary gives up the smaller half of the divider and the
                    // child above gives up the rest. This matches drawDividers: a 5 px divider
                    // sits 3 px above the boundary and 2 px below it.
                    childTop += (mHorizontalDivider.getIntrinsicHeight() / 2);
                }
                if (row != rowCount - 1) {
                    childBottom -= (mHorizontalDivider.getIntrinsicHeight()
                            - (mHorizontalDivider.getIntrinsicHeight() / 2));
                }
            }
            if (mVerticalDivider != null) {
                if (col != 0) {
                    childLeft += (mVerticalDivider.getIntrinsicWidth() / 2);
                }
                if (col != colCount - 1) {
                    childRight -= (mVerticalDivider.getIntrinsicWidth()
                            - (mVerticalDivider.getIntrinsicWidth() / 2));
                }
            }

            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mHorizontalDivider == null &&
                mVerticalDivider == null) {
            return;
        }

        int rowCount = mSizeLong;
        int colCount = mSizeShort;

        // If either count is less than 1 then we need to count
        // the children manually
        if ((mSizeLong < 1) || (mSizeShort < 1)) {
            // Find out how many children we have.
            int childCount = getChildCount();
            int manualCount = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                manualCount++;
            }

            // No need to draw dividers for 1 or 0 elements
            if (manualCount < 2) {
                return;
            }

            rowCount = 1;
            colCount = manualCount;
        }

        // These counts are used only to stop early when the grid has no inner boundary, as with 1
        // x 1.
        int verCount = (rowCount - 1) * colCount;
        int horCount = (colCount - 1) * rowCount;

        if ((verCount + horCount) < 1) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Get the right number of elements for either width or length; counted children are one
        // row in landscape and one column in portrait, as onLayout places them
        if ((mSizeLong < 1) || (mSizeShort < 1)) {
            // Counted children form one row in landscape. In portrait they form one column, so the
            // count moves to rows.
            if (width <= height) {
                rowCount = colCount;
                colCount = 1;
            }
        } else if (width > height) {
            colCount = mSizeLong;
            rowCount = mSizeShort;
        } else {
            colCount = mSizeShort;
            rowCount = mSizeLong;
        }

        if (mVerticalDivider != null) {
            drawDividers(canvas, mVerticalDivider, false, colCount);
        }
        if (mHorizontalDivider != null) {
            drawDividers(canvas, mHorizontalDivider, true, rowCount);
        }
    }

    /**
     * Draw dividers. Default is vertical.
     */
    private void drawDividers(Canvas canvas,
            Drawable divider,
            boolean horizontal,
            int repeat) {

        // The Rect spans the full width or height on one axis. The other axis is set for each
        // divider in the loop.
        Rect bounds = new Rect();
        if (horizontal) {
            bounds.left = 0;
            bounds.right = getWidth();
        } else {
            bounds.top = 0;
            bounds.bottom = getHeight();
        }

        // repeat cells have repeat - 1 inner boundaries; with a height of 300 and repeat 3 they
        // fall at 100 and 200.
        for (int i = 0; i < repeat - 1; i++) {
            if (horizontal) {
                bounds.top = ((i + 1) * getHeight() / repeat)
                        - (divider.getIntrinsicHeight()
                        - (divider.getIntrinsicHeight() / 2));
                bounds.bottom = bounds.top + divider.getIntrinsicHeight();
            } else {
                bounds.left = ((i + 1) * getWidth() / repeat)
                        - (divider.getIntrinsicWidth()
                        - (divider.getIntrinsicWidth() / 2));
                bounds.right = bounds.left + divider.getIntrinsicWidth();
            }

            divider.setBounds(bounds);
            divider.draw(canvas);
        }
    }
}
