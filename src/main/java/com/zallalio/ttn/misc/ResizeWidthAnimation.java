/*
 * Animates a view's width from its width at construction to a target width by rewriting its layout
 * params on each frame. The framework calls applyTransformation with the interpolated time, and
 * each call triggers a new layout pass.
 */
package com.zallalio.ttn.misc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that changes the width of a view, over the specified time.
 */
public class ResizeWidthAnimation extends Animation{
    private int mWidth;
    private int mStartWidth;
    private View mView;
    public ResizeWidthAnimation(View view, int width){
        mView = view;
        mWidth = width;
        // The start width is read once here, so a view not yet laid out starts from 0.
        mStartWidth = view.getWidth();
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: from 100 to 300 at time 0.5 gives 100 + 200 * 0.5 = 200.
        int newWidth = mStartWidth + (int)((mWidth-mStartWidth) * interpolatedTime);
        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }
    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework the view's bounds change during the animation.
        return true;
    }
}
