/*
 * RoundButton variant that defaults its style to the actionBarMenuButtonStyle theme attribute.
 * After the base initViews has run, it puts the ic_menu drawable into the inherited mImage.
 */
package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.fitui.roundbutton.RoundButton;
import com.obsatro.malibu.viewkit.R;

/**
 * {@code RoundButton} with action bar menu icon image.
 */
public class ActionBarMenuButton extends RoundButton
{
    private static final String TAG = "ActionBarMenuButton";

    /**
     * @see RoundButton#RoundButton(android.content.Context).
     */
    public ActionBarMenuButton(final Context context)
    {
        this(context, null);
    }

    /**
     * @see RoundButton#RoundButton(android.content.Context, android.util.AttributeSet).
     */
    public ActionBarMenuButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.actionBarMenuButtonStyle);
    }

    /**
     * @see RoundButton#RoundButton(android.content.Context, android.util.AttributeSet, int).
     */
    public ActionBarMenuButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews(final Context context)
    {
        super.initViews(context);

        // Set after super.initViews so that this drawable is the image left in place once
        // initialisation finishes.
        mImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu));
    }
}
