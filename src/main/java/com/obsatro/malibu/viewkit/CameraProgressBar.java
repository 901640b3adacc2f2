/*
 * Extends a state progress bar with a camera icon and maps three camera discovery states onto the
 * icon and the spinner. The icon is created in initAdditionalViews, so setState depends on that
 * hook having already run; until then mCameraIcon is null.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.StateProgressBar;

public class CameraProgressBar extends StateProgressBar {
    ImageView mCameraIcon;

    public enum CameraState {
        DISCOVERED,
        NOT_DISCOVERED,
        CONNECTING
    }

    public CameraProgressBar(Context context) {
        super(context);
    }

    public CameraProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAdditionalViews(Context context) {
        mCameraIcon = new ImageView(context);
        mCameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.an_cam_complete));
        // The icon fills the whole bar and is scaled to fit inside it without cropping.
        mCameraIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mCameraIcon, params);
    }

    /**
     * Overridden with an empty body, so this class applies no initial state of its own.
     */
    @Override
    protected void setInitialState() {
    }

    /**
     * CONNECTING hides the icon and shows a rotating spinner; both discovered states stop the
     * spinner and show the icon, differing only in whether it is enabled. Passing null throws a
     * NullPointerException at the switch.
     */
    public void setState(CameraState state) {
        switch (state) {
            case CONNECTING: {
                setProgressBarDrawable(R.drawable.spinner_small);
                mCameraIcon.setVisibility(GONE);
                showProgressBar();
                startRotation();
                break;
            }
            case DISCOVERED: {
                mCameraIcon.setVisibility(VISIBLE);
                mCameraIcon.setEnabled(true);
                hideProgressBar();
                stopRotation();
                break;
            }
            case NOT_DISCOVERED: {
                mCameraIcon.setVisibility(VISIBLE);
                mCameraIcon.setEnabled(false);
                hideProgressBar();
                stopRotation();
                break;
            }
            default:
                ;
        }
    }
}
