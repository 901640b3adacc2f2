package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.BadgeView;
import com.obsatro.malibu.viewkit.R;

/**
 * {@link ActionBarMenuButton} with badge counter.
 */
public class ActionBarMenuButtonBadge extends RelativeLayout
{
    private static final String TAG = "ActionBarMenuButtonBadge";

    private ActionBarMenuButton mActionBarMenuButton;

    private BadgeView mBadge;

    /**
     * @see ActionBarMenuButton#ActionBarMenuButton(android.content.Context).
     */
    public ActionBarMenuButtonBadge(final Context context)
    {
        this(context, null);
    }

    /**
     * @see ActionBarMenuButton#ActionBarMenuButton(android.content.Context,
     *      android.util.AttributeSet).
     */
    public ActionBarMenuButtonBadge(final Context context, final AttributeSet attrs)
    {
        // Default style attribute used when inflated from XML without an explicit style.
        this(context, attrs, R.attr.actionBarMenuButtonBadgeStyle);
    }

    /**
     * @see ActionBarMenuButton#ActionBarMenuButton(android.content.Context,
     *      android.util.AttributeSet, int).
     */
    public ActionBarMenuButtonBadge(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(final Context context)
    {
        initActionBarMenuButton(context);
        initBadgeTextView();
    }

    /**
     * Assign the given {@code OnClickListener} listener to the action bar menu button.
     * 
     * @param listener
     *            {@code OnClickListener} to be bind.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener)
    {
        super.setOnClickListener(listener);
        // Set on both this layout and the inner button so a click on either reaches the same
        // listener.
        mActionBarMenuButton.setOnClickListener(listener);
    }

    /**
     * Assign the given {@code OnLongClickListener} listener to the action bar menu button.
     * 
     * @param listener
     *            {@code OnLongClickListener} to be bind.
     */
    @Override
    public void setOnLongClickListener(final View.OnLongClickListener listener)
    {
        super.setOnLongClickListener(listener);
        // Mirrors setOnClickListener: both this layout and the inner button get the listener.
        mActionBarMenuButton.setOnLongClickListener(listener);
    }

    private void initActionBarMenuButton(final Context context)
    {
        mActionBarMenuButton = new ActionBarMenuButton(context);
        // The id must be set before initBadgeTextView, whose ALIGN_RIGHT rule refers to it.
        mActionBarMenuButton.setId(R.id.actionbar_menu_button);
        addView(mActionBarMenuButton);
    }

    private void initBadgeTextView()
    {
        mBadge = new BadgeView(getContext());
        mBadge.setId(R.id.actionbar_menu_button_badge);
        mBadge.setAnimationEnabled(true);

        final LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.badge_height));

        // Keeps the badge's right edge on the button's right edge, inset by margin_small.
        params.addRule(ALIGN_RIGHT, mActionBarMenuButton.getId());
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_small);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_small);

        // Added after the button, so RelativeLayout draws the badge on top of it.
        addView(mBadge, params);
    }

    /**
     * Sets the text of the underlying badge.
     * 
     * @param text
     *            text to be set
     */
    public void setBadgeText(final String text)
    {
        mBadge.setBadgeText(text);
    }

    /**
     * Returns the badge text that is set to the underlying badge.
     * 
     * @return current badge text
     */
    public String getBadgeText()
    {
        return mBadge.getBadgeText();
    }

    /**
     * @return {@code true} if badge is visible to the user, {@code false} otherwise
     */
    public boolean isBadgeVisible()
    {
        return mBadge.isVisible();
    }

    /**
     * Show or hide badge
     * 
     * @param visible {@code true} set badge visible {@code false} otherwise
     */
    public void setBadgeVisibility(final boolean visible)
    {
        mBadge.setVisibility(visible);
    }

    /**
     * Enables/disables animation of the badge.
     * 
     * @param animationEnabled
     *            value to be set.
     */
    public void setAnimationEnabled(final boolean animationEnabled)
    {
        mBadge.setAnimationEnabled(animationEnabled);
    }

    /**
     * Returns current state of badge animation.
     * 
     * @return {@code true} if animation is enabled, {@code false} otherwise
     */
    public boolean isBadgeAnimationEnabled()
    {
        return mBadge.isAnimationEnabled();
    }

    /**
     * Sets the background drawable of the internal circular button the action bar menu button composed of
     * 
     * @param drawable
     *            drawable to be set.
     */
    public void setBackgroundImage(final Drawable drawable)
    {
        mActionBarMenuButton.setBackground(drawable);
    }

    /**
     * Sets the image drawable of the internal circular button the action bar menu button composed of
     * 
     * @param drawable
     *            drawable to be set.
     */
    public void setImage(final Drawable drawable)
    {
        mActionBarMenuButton.setImage(drawable);
    }

    /**
     * Increments badge text value. If the badge text is null or empty, badge text is set to 1.
     */
    public void incrementBadge()
    {
        int badgeValue;
        String badgeText = getBadgeText();
        // Null or empty text counts as 0, so the first increment shows "1".
        if (badgeText == null || badgeText.equals(""))
        {
            badgeValue = 0;
        }
        else
        {
            // Any non-numeric badge text, e.g. one set through setBadgeText, makes parseInt throw
            // NumberFormatException. Integer.MAX_VALUE wraps to a negative number on increment.
            badgeValue = Integer.parseInt(getBadgeText());
        }
        badgeValue++;

        // Incrementing always makes the badge visible, even if it was hidden before.
        if (!isBadgeVisible())
        {
            setBadgeVisibility(true);
        }

        setBadgeText(String.valueOf(badgeValue));
    }

    /**
     * Sets the badge number and shows it. If the value is 0 or less, the badge will disappear.
     *
     * @param number the number to be shown in the badge
     */
    public void setBadgeNumber(final int number)
    {
        // The text is stored even when the badge is hidden. A later incrementBadge after
        // setBadgeNumber(0) shows "1".
        setBadgeText(String.valueOf(number));
        setBadgeVisibility(number > 0);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The inner button is updated as well because enabled state is not propagated to children.
        mActionBarMenuButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
