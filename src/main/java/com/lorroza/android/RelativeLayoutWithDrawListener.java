/*
 * Extends RelativeLayout so that it calls a listener after every layout pass, at which point the
 * children already have their positions and sizes.
 */
package com.lorroza.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that runs its listener after each layout pass.
 */
public class RelativeLayoutWithDrawListener extends RelativeLayout {

    private Runnable onLayoutListener;

    public RelativeLayoutWithDrawListener(Context context) {
        super(context);
    }

    public RelativeLayoutWithDrawListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutWithDrawListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLayoutListener(Runnable onLayoutListener) {
        // Replaces any earlier listener; null stops the calls.
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (onLayoutListener != null) {
            // Runs after super.onLayout, so the listener sees the children already laid out.
            onLayoutListener.run();
        }
    }
}
