/*
 * Configures the shared fit action bar for this app: a badge menu button or a back chevron on the
 * left, and on the right either one badge button, a photo-snapshot button plus that button, or a
 * list of views supplied by the caller. initLayout lets the base class build its layout and then
 * creates the extra buttons, which stay detached until a show method places them. Each show method
 * clears its container first, so only the last arrangement asked for remains. A full-size context
 * menu view can be laid over the bar and toggled. setState switches colours, title visibility and
 * button backgrounds among four looks, applying a state only when it differs from the current one.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.actionbar.ActionBarMenuButton;
import com.obsatro.fitui.view.actionbar.ActionBarMenuButtonBadge;
import com.obsatro.fitui.view.actionbar.FitActionBar;
import com.obsatro.logger.Logger;

import java.util.List;

/**
 * Actionbar for Malibu with default configuration proper for our application.
 */
public class MalibuFitActionBar extends FitActionBar
{
    private static final String TAG = "MalibuFitActionBar2";

    /**
     * Badge button on the right; placed by showRightBarButton and showHighlightButtons and
     * restyled by each setState look.
     */
    protected ActionBarMenuButtonBadge mRightBarButton;
    private ActionBarMenuButton mBackButton;
    protected ActionBarMenuButtonBadge mPhotoSnapShotBarButton;

    /**
     * At most one at a time: setContextMenuView removes the previous one from the container before
     * adding the new one.
     */
    private View mContextMenuView;
    /**
     * Held by reference, so changes to the caller's list show up on the next
     * showMoreRightBarButtons.
     */
    protected List<View> mAdditionalRightBarButtons;

    public enum State
    {
        /**
         * Default state for header
         */
        NORMAL,

        /**
         * Colours Changed for landscape - Transparent BG, White text
         */
        LANDSCAPE_TRANSPARENT,

        /**
         * Landscape - White BG, same colours as the normal state
         */
        LANDSCAPE,

        /**
         * Title disabled
         */
        LANDSCAPE_REDUCED_TRANSPARENT,
    }

    /**
     * null until the first setState, so the first call always applies.
     */
    private State mState;

    public MalibuFitActionBar(Context context)
    {
        super(context);
    }

    public MalibuFitActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MalibuFitActionBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        // The three buttons are only created here, not attached; the show methods add them to the
        // left or right containers later.
        initRightButton();
        initBackButton();
        initPhotoHighlightButton();
    }

    /**
     * Allows to set view in which additional actions that are not present on ActionBar could be placed
     *
     * @param view to be set fullscreen in ActionBar
     */
    public void setContextMenuView(final View view)
    {
        if (mContextMenuView != null)
        {
            mActionBarContainer.removeView(mContextMenuView);
        }

        mContextMenuView = view;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        // Starts GONE, so the bar looks unchanged until showContextMenuView is called;
        // MATCH_PARENT makes it cover the whole container when shown.
        mContextMenuView.setVisibility(GONE);

        mActionBarContainer.addView(mContextMenuView, lp);
    }

    /**
     * Shows view set earlier with setContextMenuView method
     */
    public void showContextMenuView()
    {
        // No-op until setContextMenuView has supplied a view; the same holds for
        // hideContextMenuView.
        if (mContextMenuView != null)
        {
            mContextMenuView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hide view set earlier with setContextMenuView method
     */
    public void hideContextMenuView()
    {
        if (mContextMenuView != null)
        {
            mContextMenuView.setVisibility(GONE);
        }
    }

    private void initRightButton()
    {
        mRightBarButton = new ActionBarMenuButtonBadge(this.getContext());
        mRightBarButton.setId(R.id.actionbar_right_menu_button);
        mRightBarButton.setImage(getResources().getDrawable(R.drawable.selector_btn_highlight));
        mRightBarButton.setBadgeVisibility(false);
        mRightBarButton.setEnabled(true);
    }

    private void initPhotoHighlightButton()
    {
        mPhotoSnapShotBarButton = new ActionBarMenuButtonBadge(this.getContext());
        mPhotoSnapShotBarButton.setId(R.id.actionbar_photo_highlight_right_menu_button);
        mPhotoSnapShotBarButton.setImage(getResources().getDrawable(R.drawable.selector_btn_photo_highlight));
        mPhotoSnapShotBarButton.setBadgeVisibility(false);
        mPhotoSnapShotBarButton.setEnabled(true);
        // Activated at creation, unlike the right button, whose activated flag is set only through
        // enabledRightBarButton.
        mPhotoSnapShotBarButton.setActivated(true);
    }

    private void initBackButton()
    {
        mBackButton = new ActionBarMenuButton(this.getContext());
        mBackButton.setId(R.id.actionbar_menu_button_back);
        mBackButton.setImage(getResources().getDrawable(R.drawable.ic_chevron_left_enabled));
    }

    public void showRightBarButton()
    {
        // Clearing first also removes the photo button or the extra buttons if those were showing.
        clearRightContainer();
        addToRightContainer(mRightBarButton);
    }

    public void hideRightBarButton()
    {
        // Empties the whole right container, not just the right button.
        clearRightContainer();
    }

    public void initMoreRightButtons(List<View> additionalRightBarButtons)
    {
        mAdditionalRightBarButtons = additionalRightBarButtons;
    }

    public void showMoreRightBarButtons()
    {
        // Without a list from initMoreRightButtons, the container is left as it was.
        if (mAdditionalRightBarButtons != null)
        {
            clearRightContainer();
            for (View view : mAdditionalRightBarButtons)
            {
                addToRightContainer(view);
            }
        }
    }

    public void showHighlightButtons()
    {
        clearRightContainer();
        // Added in this order: the photo button first, then the right button.
        addToRightContainer(mPhotoSnapShotBarButton);
        addToRightContainer(mRightBarButton);
    }

    public void showBackButton()
    {
        // Replaces the menu button in the left container; the two never sit there together.
        clearLeftContainer();
        addToLeftContainer(mBackButton);
    }

    public void enabledRightBarButton(boolean enable)
    {
        // Both flags move together, so disabling also drops the activated look.
        mRightBarButton.setActivated(enable);
        mRightBarButton.setEnabled(enable);
    }

    public void setRightBarButtonImage(Drawable imageDrawable)
    {
        mRightBarButton.setImage(imageDrawable);
    }

    public void setRightBarButtonBackground(Drawable imageDrawable)
    {
        mRightBarButton.setBackgroundImage(imageDrawable);
    }

    public void setRightBarButtonSelected(boolean isSelected)
    {
        mRightBarButton.setSelected(isSelected);
    }

    public void setRightBarButtonOnClickListener(View.OnClickListener onClickListener)
    {
        mRightBarButton.setOnClickListener(onClickListener);
    }

    public void setPhotoSnapshotBarButtonOnClickListener(View.OnClickListener onClickListener)
    {
        mPhotoSnapShotBarButton.setOnClickListener(onClickListener);
    }

    public void setPhotoSnapshotBarButtonOnLongClickListener(View.OnLongClickListener onClickListener)
    {
        mPhotoSnapShotBarButton.setOnLongClickListener(onClickListener);
    }

    public void setBackButtonOnClickListener(View.OnClickListener onClickListener)
    {
        mBackButton.setOnClickListener(onClickListener);
    }

    @Override
    protected void initMenuButton()
    {

        mMenuButton = new ActionBarMenuButtonBadge(this.getContext());
        mMenuButton.setId(R.id.actionbar_menu_button_badge);
        // The default click goes to the inherited onMenuButtonClick; setOnMenuButtonClickListener
        // replaces this listener.
        mMenuButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onMenuButtonClick();
            }
        });
        mMenuButton.setActivated(true);
        mMenuButton.setEnabled(true);
    }

    @Override
    public void showMenuButton()
    {
        clearLeftContainer();
        addToLeftContainer(mMenuButton);
        // Showing the menu button always starts with its badge hidden, whatever badge text was set
        // before.
        mMenuButton.setBadgeVisibility(false);
    }

    public void setOnMenuButtonClickListener(View.OnClickListener clickListener)
    {
        mMenuButton.setOnClickListener(clickListener);
    }

    public void setMenuButtonBadgeText(String text)
    {
        // text must be a decimal integer, or Integer.parseInt throws NumberFormatException out of
        // this method. Example: "3" shows the badge with "3"; "0" or "-2" hides it and leaves the
        // old text stored.
        if (Integer.parseInt(text) > 0)
        {
            if (!(mMenuButton.isBadgeVisible()))
            {
                mMenuButton.setBadgeVisibility(true);
            }
            mMenuButton.setBadgeText(text);
        }
        else
        {
            if (mMenuButton.isBadgeVisible())
            {
                mMenuButton.setBadgeVisibility(false);
            }

        }
    }

    public void incrementRightButtonBadge()
    {
        mRightBarButton.incrementBadge();
    }

    public void setRightButtonBadgeNumber(int num)
    {
        mRightBarButton.setBadgeNumber(num);
    }

    @Override
    public void hideMenuButtonBadge()
    {
        if (mMenuButton.isBadgeVisible())
        {
            mMenuButton.setBadgeVisibility(false);
        }
    }

    public String getMenuButtonBadgeText()
    {
        return mMenuButton.getBadgeText();
    }

    /**
     * Controls state of the Action bar
     *
     * @param state Use values from {@link State} to change current state of actionbar to the proper configuration.
     */
    public void setState(State state)
    {
        if (mState != state)
        {
            // Stored before the switch, so the look being applied is already the current state.
            mState = state;
            switch (state)
            {
                case LANDSCAPE:
                    setLandscapeState();
                    break;
                case LANDSCAPE_TRANSPARENT:
                    setLandscapeStateTransparent();
                    break;
                case NORMAL:
                    setNormalState();
                    break;
                case LANDSCAPE_REDUCED_TRANSPARENT:
                    setLandscapeStateReduced();
                    break;
                default:
                    Logger.info(TAG, "Unknown MalibuFitActionBar state");
            }

        }
    }

    private void setLandscapeState()
    {
        // 0xFFFFFFFF is opaque white in ARGB; this look sets exactly the same values as
        // setNormalState.
        mActionBarContainer.setBackgroundColor(0xFFFFFFFF);
        mTitleTextView.setTextColor(getResources().getColor(R.color.dim_gray));
        mTitleTextView.setTextOutline(getContext(), 0);
        mTitleTextView.setVisibility(View.VISIBLE);
        mMenuButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round));
        mRightBarButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round));
    }

    private void setLandscapeStateTransparent()
    {
        // 0x00000000 is fully transparent, so only the white, outlined title and the landscape
        // button backgrounds stand out.
        mActionBarContainer.setBackgroundColor(0x00000000);
        mTitleTextView.setTextColor(0xFFFFFFFF);
        mTitleTextView.setTextOutline(getContext(), R.style.TextOutline);
        mTitleTextView.setVisibility(View.VISIBLE);
        mMenuButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round_land));
        mRightBarButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round_land));
    }

    private void setLandscapeStateReduced()
    {
        mActionBarContainer.setBackgroundColor(0x00000000);
        // Only the title's visibility changes; its colour and outline stay as the previous state
        // left them.
        mTitleTextView.setVisibility(View.GONE);
        mMenuButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round_land));
        mRightBarButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round_land));
        // Puts the back chevron in place of the menu button; no other state touches the left
        // container, so it stays until showMenuButton is called.
        showBackButton();
    }

    private void setNormalState()
    {
        mActionBarContainer.setBackgroundColor(0xFFFFFFFF);
        mTitleTextView.setTextColor(getResources().getColor(R.color.dim_gray));
        // Outline 0 clears any TextOutline style applied by the transparent landscape look.
        mTitleTextView.setTextOutline(getContext(), 0);
        mTitleTextView.setVisibility(View.VISIBLE);
        mMenuButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round));
        mRightBarButton.setBackgroundImage(getResources().getDrawable(R.drawable.selector_btn_round));
    }

    public void setMenuButtonEnabled(boolean enabled)
    {
        // Affects only the button; setMenuEnabled also passes the flag on to the base class.
        mMenuButton.setEnabled(enabled);
    }

    public boolean isMenuButtonEnabled()
    {
        return mMenuButton.isEnabled();
    }

    @Override
    public void setMenuEnabled(boolean enabled)
    {
        // The button is set first, then the base class's own handling runs.
        mMenuButton.setEnabled(enabled);
        super.setMenuEnabled(enabled);
    }

}
