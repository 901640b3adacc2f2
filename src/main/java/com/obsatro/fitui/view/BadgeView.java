/*
 * A TextView for short badge text. It is centred, padded horizontally, held to a minimum width and
 * set in a bold typeface. When animation is enabled, each call to setBadgeText plays a brief pop
 * in which the view grows to 1.3 times its size and returns.
 */
package com.obsatro.fitui.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * View that displays a badge text, optionally animated when the text is set
 */
public class BadgeView extends TextView {

    private static final String TAG = "BadgeView";

    private AnimatorSet mAnimatorSet;
    private boolean mIsAnimationEnabled;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        // Layouts that give no style fall back to the theme's badgeStyle attribute.
        this(context, attrs, R.attr.badgeStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_tiny);
        int minWidth = getResources().getDimensionPixelSize(R.dimen.badge_width);
        setGravity(Gravity.CENTER);
        setMinimumWidth(minWidth);
        setPadding(padding, 0, padding, 0);
        setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
        setIncludeFontPadding(false);

        // Built once and reused for every pop; both axes animate together over 200 ms, going from
        // 1.0 to 1.3 and back to 1.0.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(200);
        mAnimatorSet.playTogether(ObjectAnimator.ofFloat(this, "scaleY", 1.f, 1.3f, 1.f),
                ObjectAnimator.ofFloat(this, "scaleX", 1.f, 1.3f, 1.f));
    }

    public void setAnimationEnabled(boolean isAnimationEnabled) {
        this.mIsAnimationEnabled = isAnimationEnabled;
    }

    public boolean isAnimationEnabled() {
        return mIsAnimationEnabled;
    }

    public void setBadgeText(String text) {
        setText(text);
        // Animation stays off until setAnimationEnabled(true) is called; the text changes either
        // way.
        if (mIsAnimationEnabled) {
            mAnimatorSet.start();
        }
    }

    public String getBadgeText() {
        // Returns null rather than throwing when there is no text.
        return getText() != null ? getText().toString() : null;
    }

    public void setVisibility(boolean isVisible) {
        if (isVisible) {
            setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so a hidden badge keeps its space in the layout.
            setVisibility(View.INVISIBLE);
        }
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
