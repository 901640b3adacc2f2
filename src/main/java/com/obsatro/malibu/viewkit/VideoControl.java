/*
 * Hosts a video surface view and an overlaid control view, sizing the surface with exact measure
 * specs worked out from the screen size and the surface aspect ratio. The specs are cached in
 * fields by the resize helpers and reused by onMeasure, configuration changes, aspect ratio
 * updates and zoom toggling. Touch events go to a TouchDetector, which calls back onSingleTouch
 * and onDoubleTouch only while the view is attached to a window. A single tap fades the controls
 * in or out when hiding is enabled. A double tap switches between filling the screen height and
 * fitting the screen, but only in the fixed box mode.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.obsatro.util.DeviceUtil;

public class VideoControl extends RelativeLayout implements TouchDetector.OnTouchAdditionalListener {

    private static final String TAG = "VideoControl";
    private static final int FADE_ANIMATION_DURATION = 300;
    public enum VideoContainerType {
        FIXED_BOX,
        VARIABLE_BOX
    }
    private TouchDetector mTouchDetector;

    /**
     * Starts true, so a double tap in landscape first switches to the fitted size.
     */
    private boolean mFullScreen = true;
    private boolean mControlsVisible = true;
    private boolean mEnableControlsHiding;
    /**
     * Cached exact measure specs for the surface, written only by resizeToScreenHeight and
     * resizeToScreenWidth; they stay 0 until one of those runs.
     */
    private int mWspec;
    private int mHspec;

    private int mScreenWidth;
    private int mScreenHeight;
    private float mSurfaceAspectRatio;
    private boolean mIsPortrait;

    private VideoContainerType mVideoContainerType;

    private View mSurfaceView;
    private View mControlView;


    public VideoControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Screen size in pixels and orientation are read once here and are not refreshed later,
        // including in onConfigurationChanged.
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mIsPortrait = DeviceUtil.isPortrait(context);

        initVideoContainerType();

        setBackgroundColor(getResources().getColor(R.color.black_color));

        mTouchDetector = new TouchDetector();
    }

    public VideoControl(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The detector's listener is set only while attached and cleared on detach, so taps on a
        // detached view trigger no callbacks.
        mTouchDetector.setOnTouchAdditionalListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTouchDetector.setOnTouchAdditionalListener(null);
    }

    private void initVideoContainerType() {
        // Chosen once from the orientation at construction: portrait gives VARIABLE_BOX, where
        // double taps do nothing.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mVideoContainerType = VideoContainerType.VARIABLE_BOX;
        } else {
            mVideoContainerType = VideoContainerType.FIXED_BOX;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The surface is resized before super handles the change.
        updateSurfaceAspectRatio();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing until setSurfaceView has been called; otherwise it recomputes the specs and
     * measures the surface straight away.
     */
    private void updateSurfaceAspectRatio() {
        if (mSurfaceView != null) {
            calculateMaxSurfaceSize();
            mSurfaceView.measure(mWspec, mHspec);
        }
    }

    /**
     * Portrait always fits the width; landscape full screen always fills the height, so the width
     * may overflow the screen. Otherwise it picks the fit that stays on screen. For example, on
     * 1920x1080 with ratio 1.5, 1080*1.5=1620 fits, so the height is used. With ratio 1.78, 1922.4
     * exceeds 1920, so the width is used and the height becomes 1078.
     */
    private void calculateMaxSurfaceSize() {
        if (mIsPortrait) {
            resizeToScreenWidth();
        } else if (mFullScreen) {
            resizeToScreenHeight();
        } else {
            if ((mScreenHeight * mSurfaceAspectRatio) <= mScreenWidth) {
                resizeToScreenHeight();
            } else {
                resizeToScreenWidth();
            }
        }
    }

    private void resizeToScreenHeight() {
        // The aspect ratio is width divided by height, so the width is the height times the ratio,
        // truncated to int.
        mWspec = MeasureSpec.makeMeasureSpec((int) (mScreenHeight * mSurfaceAspectRatio),
                MeasureSpec.EXACTLY);
        mHspec = MeasureSpec.makeMeasureSpec(mScreenHeight, MeasureSpec.EXACTLY);
    }

    private void resizeToScreenWidth() {
        mWspec = MeasureSpec.makeMeasureSpec(mScreenWidth, MeasureSpec.EXACTLY);
        mHspec = MeasureSpec.makeMeasureSpec((int) (mScreenWidth * 1.0f / mSurfaceAspectRatio),
                MeasureSpec.EXACTLY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In portrait or full screen, the container's own height is forced to the surface height;
        // otherwise the parent's spec is kept.
        if (mIsPortrait || mFullScreen) {
            super.onMeasure(widthMeasureSpec, mHspec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // Re-measures the surface after the layout's own pass, so its measured size is the exact
        // computed one and not what RelativeLayout gave it.
        mSurfaceView.measure(mWspec, mHspec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mTouchDetector.onTouchEvent(motionEvent);
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void onDoubleTouch() {
        if (mVideoContainerType == VideoContainerType.FIXED_BOX) {
            toggleZoom();
        }
    }

    @Override
    public void onSingleTouch() {
        if (mEnableControlsHiding) {
            toggleControlsVisibility();
        }
    }

    private void toggleControlsVisibility() {
        mControlsVisible = !mControlsVisible;
        if (mControlsVisible) {
            animateFadeInControls();
        } else {
            animateFadeOutControls();
        }
    }

    private void animateFadeOutControls() {
        if (mControlView != null) {
            // An alpha animation does not change visibility or clickability, so setFillAfter keeps
            // the faded state and the end listener turns clicks off.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing to do here.
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setControlViewClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do here.
                }
            });
            animation.setDuration(FADE_ANIMATION_DURATION);
            animation.setFillAfter(true);
            mControlView.setAnimation(animation);
            mControlView.startAnimation(animation);
        }
    }

    private void setControlViewClickable(boolean clickable){
        // Only the direct children of a ViewGroup are changed; a control view that is not a
        // ViewGroup keeps its clickability.
        if(mControlView instanceof ViewGroup){
            for ( int i = 0; i < ((ViewGroup) mControlView).getChildCount(); i++ ){
                View child = ((ViewGroup) mControlView).getChildAt(i);
                child.setClickable(clickable);
            }
        }
    }

    private void animateFadeInControls() {
        if (mControlView != null) {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing to do here.
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Children become clickable only once the fade-in has finished.
                    setControlViewClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do here.
                }
            });
            animation.setDuration(FADE_ANIMATION_DURATION);
            animation.setFillAfter(true);
            mControlView.setAnimation(animation);
            mControlView.startAnimation(animation);
        }
    }

    private void toggleZoom() {
        mFullScreen = !mFullScreen;
        calculateMaxSurfaceSize();
        requestLayout();
        invalidate();

        // Stores the new zoom state, as a Boolean, as the surface view's tag.
        mSurfaceView.setTag(mFullScreen);
        // Measures the container itself with the surface specs right after requesting a layout.
        measure(mWspec, mHspec);
    }

    /* PUBLIC GETTERS AND SETTERS */

    public void setSurfaceView(View surfaceView) {
        mSurfaceView = surfaceView;
    }

    public void setControlView(View controlView) {
        mControlView = controlView;
    }

    public void setSurfaceAspectRatio(float surfaceAspectRatio) {
        // Set this after setSurfaceView, because the surface is measured only when it is already
        // present.
        mSurfaceAspectRatio = surfaceAspectRatio;
        updateSurfaceAspectRatio();
    }

    public float getSurfaceAspectRation() {
        return mSurfaceAspectRatio;
    }

    public void setEnableControlsHiding(boolean enableControlsHiding) {
        mEnableControlsHiding = enableControlsHiding;
    }

    public void setControlsVisibility(int visibility) {
        // Clears any fill-after alpha left by a fade, so the given visibility takes effect
        // directly. It also keeps mControlsVisible in step, so the next tap toggles from the true
        // state. This dereferences mControlView, so setControlView must come first. Hiding the
        // controls here does not make the children unclickable.
        mControlView.clearAnimation();
        mControlView.setVisibility(visibility);
        mControlsVisible = (visibility == View.VISIBLE);
        if (mControlsVisible) {
            setControlViewClickable(true);
        }
    }
}
