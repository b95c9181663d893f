/*
 * Makes a view visible as soon as an animation on it begins, so a hidden view can animate into
 * sight; end and repeat events do nothing.
 */
package com.lorroza.android.ui;

import android.view.View;
import android.view.animation.Animation;

public class AnimationStartListener implements Animation.AnimationListener {

    View view;

    public AnimationStartListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }
}
