/*
 * Animates a view's layout width linearly from a starting width to a target width, requesting a
 * layout on every frame.
 */
package com.obsatro.malibu.viewkit;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation {

    protected final View mView;
    protected final int mOriginalWidth;
    protected float mPerValue;

    public WidthAnimation(View view, int originalWidth, int toWidth) {
        super();
        mView = view;
        mOriginalWidth = originalWidth;
        mPerValue = toWidth - mOriginalWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // mPerValue holds the total change; going from 100 to 300, it is 200, so at time 0.5 the
        // width is 200.
        params.width = (int) (mOriginalWidth + mPerValue * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
