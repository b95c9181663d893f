/*
 * Animates a view's height by rewriting its layout height on every frame. runAnimation records the
 * current height as the start, sets the target and starts the animation on the view.
 */
package com.lorroza.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from its current height to a new one.
 */
public class ViewGroupResizeAnimation extends Animation {

    private final View view;
    private int fromHeight;
    private int toHeight;

    public ViewGroupResizeAnimation(View view, int duration) {
        this.view = view;
        setDuration(duration);
    }

    protected void setToHeight(int toHeight) {
        this.toHeight = toHeight;
    }

    protected int getToHeight() {
        return toHeight;
    }

    protected void runAnimation(int newHeight) {
        // The start height is read when the animation starts, not when it is constructed.
        fromHeight = view.getHeight();
        toHeight = newHeight;
        view.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Interpolates linearly between the two heights; for example, from 100 to 300 at time 0.5
        // gives 200. requestLayout makes each new height take effect.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that this animation changes the view's bounds on each frame.
        return true;
    }
}
