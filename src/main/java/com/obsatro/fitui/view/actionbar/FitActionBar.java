/*
 * Builds an action bar from a white, fixed-height strip at the top and a full-size overlay
 * container below a top margin. The strip holds a left container, a horizontally centered title
 * and a right container, and the overlay holds an ApplicationMenu and comes later in drawing
 * order, so it draws over the strip where they overlap. A menu button is created up front but only
 * placed by showMenuButton, and it toggles the menu; each open or close path also switches the
 * overlay's clickable and focusable flags, so a tap outside the shown menu closes it, while a
 * hidden menu leaves the overlay itself taking no touches. Menu item clicks are passed by view id
 * to a caller's listener, and then the menu closes.
 */
package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class FitActionBar extends RelativeLayout {

    private RelativeLayout mApplicationMenuContainer;
    protected RelativeLayout mActionBarContainer;
    private ApplicationMenu mApplicationMenu;
    protected LinearLayout mLeftContainer;
    protected LinearLayout mRightContainer;
    protected TTLabel mTitleTextView;
    protected ActionBarMenuButtonBadge mMenuButton;

    public static final String TAG = "FitActionBar";

    public FitActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public FitActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public FitActionBar(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Order matters: the strip container must exist before the title and side containers are added
     * into it, and the overlay is added to this layout after the strip so that it sits above it.
     */
    protected void initLayout() {
        initActionBarContainer();
        initApplicationMenuContainer();
        initTitle();
        initLeftContainer();
        initRightContainer();

        initApplicationMenu();
    }

    protected ApplicationMenu getApplicationMenu() {
        return mApplicationMenu;
    }

    protected RelativeLayout getApplicationMenuContainer() {
        return mApplicationMenuContainer;
    }

    /**
     * Acts only when disabling while the menu is shown: it closes the menu and makes the overlay
     * stop taking clicks and focus. Passing true changes nothing.
     */
    public void setMenuEnabled(boolean enabled) {

        if (!enabled && mApplicationMenu.isShown()) {
            mApplicationMenu.toggleMenu();

            mApplicationMenuContainer.setClickable(false);
            mApplicationMenuContainer.setFocusable(false);
            mApplicationMenuContainer.setFocusableInTouchMode(false);
        }
    }

    protected void initActionBarContainer() {

        mActionBarContainer = new RelativeLayout(getContext());
        mActionBarContainer.setId(R.id.actionbar_container);
        mActionBarContainer.setBackgroundColor(Color.WHITE);

        // Height comes from R.dimen.actionbar_height in pixels; the width spans the bar.
        RelativeLayout.LayoutParams actionBarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.actionbar_height));
        actionBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mActionBarContainer, actionBarLayoutParams);
    }

    private void initApplicationMenuContainer() {

        mApplicationMenuContainer = new RelativeLayout(getContext());
        mApplicationMenuContainer.setId(R.id.application_menu_container);

        // Covers the whole bar except the top margin from application_menu_top_margin, so the menu
        // opens beneath that offset.
        RelativeLayout.LayoutParams actionBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        actionBarLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.application_menu_top_margin);

        addView(mApplicationMenuContainer, actionBarLayoutParams);

        // Closes the menu if the application menu container is touched outside the menu
        mApplicationMenuContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Acts only when the menu is shown; the listener fires only while the overlay is
                // clickable, which onMenuButtonClick turns on when opening.
                if (mApplicationMenu.isShown()) {
                    mApplicationMenu.toggleMenu();

                    mApplicationMenuContainer.setClickable(false);
                    mApplicationMenuContainer.setFocusable(false);
                    mApplicationMenuContainer.setFocusableInTouchMode(false);
                }
            }
        });

        // Must come after setOnClickListener, which marks the view clickable; starting as
        // non-clickable keeps the closed overlay from taking touches.
        mApplicationMenuContainer.setClickable(false);
        mApplicationMenuContainer.setFocusable(false);
        mApplicationMenuContainer.setFocusableInTouchMode(false);
    }

    private void initLeftContainer() {

        mLeftContainer = new LinearLayout(getContext());
        mLeftContainer.setId(R.id.actionbar_left_container);

        LayoutParams leftContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pinned to the strip's left edge and centered vertically; its width follows its content.
        leftContainerParams.addRule(ALIGN_PARENT_LEFT);
        leftContainerParams.addRule(CENTER_VERTICAL);
        mActionBarContainer.addView(mLeftContainer, leftContainerParams);
    }

    private void initRightContainer() {

        mRightContainer = new LinearLayout(getContext());
        mRightContainer.setId(R.id.actionbar_right_container);

        LayoutParams rightContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Mirror of the left container, pinned to the right edge.
        rightContainerParams.addRule(ALIGN_PARENT_RIGHT);
        rightContainerParams.addRule(CENTER_VERTICAL);
        mActionBarContainer.addView(mRightContainer, rightContainerParams);
    }

    private void initTitle() {

        mTitleTextView = new TTLabel(getContext());
        mTitleTextView.setId(R.id.action_bar_title_label);
        // Size is applied in raw pixels, so the dimension's pixel value is used unchanged.
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_regular));
        mTitleTextView.setTextColor(getResources().getColor(R.color.dim_gray));
        mTitleTextView.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mTitleTextView.setGravity(Gravity.CENTER);

        // Full strip height together with centered gravity keeps the text vertically centered; the
        // width wraps the text, and the label is centered horizontally.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        titleLayoutParams.addRule(CENTER_HORIZONTAL);
        mActionBarContainer.addView(mTitleTextView, titleLayoutParams);
    }

    private void initApplicationMenu() {

        // The menu button is created here, but it is not added to any container until
        // showMenuButton.
        initMenuButton();

        mApplicationMenu = new ApplicationMenu(getContext(), null, R.attr.applicationMenuStyle);

        int applicationMenuWidth = getResources().getDimensionPixelSize(R.dimen.application_menu_width);
        // A width that resolves to 0 means no fixed width, so the menu fills the overlay: a 0dp
        // dimension gives MATCH_PARENT, while 280 pixels stays 280.
        if (applicationMenuWidth == 0) {
            applicationMenuWidth = LayoutParams.MATCH_PARENT;
        }

        RelativeLayout.LayoutParams applicationMenuLayoutParams = new RelativeLayout.LayoutParams(applicationMenuWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mApplicationMenuContainer.addView(mApplicationMenu, applicationMenuLayoutParams);
    }

    protected void initMenuButton() {
        mMenuButton = new ActionBarMenuButtonBadge(getContext());
        mMenuButton.setId(R.id.actionbar_menu_button_badge);
        mMenuButton.setActivated(true);
        mMenuButton.setEnabled(true);

        LinearLayout.LayoutParams menuItemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMenuButton.setLayoutParams(menuItemLayoutParams);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_menu);
        mMenuButton.setImage(drawable);

        // Taps go through onMenuButtonClick, which subclasses may override.
        mMenuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuButtonClick();
            }
        });
    }

    public void hideMenuButtonBadge() {

        if (mMenuButton.isBadgeVisible()) {
            mMenuButton.setBadgeVisibility(false);
        }
    }

    /**
     * Shows the text upper-cased in the default locale; a null string throws NullPointerException.
     */
    public void setTitle(String string) {

        mTitleTextView.setNewText(string.toUpperCase());
        mTitleTextView.requestLayout();
    }

    public void setTitleTypeface(Typeface typeface) {
        mTitleTextView.setTypeface(typeface);
    }

    /**
     * Also drops any click listener set on the container itself, which clearActionBar does not do.
     */
    public void clearLeftContainer() {

        mLeftContainer.removeAllViews();
        mLeftContainer.setOnClickListener(null);
        requestLayout();
    }

    public void clearRightContainer() {

        mRightContainer.removeAllViews();
        requestLayout();
    }

    /**
     * Empties both side containers and the title text, but leaves the menu, the overlay's flags
     * and the left container's listener as they are.
     */
    public void clearActionBar() {

        mLeftContainer.removeAllViews();
        mRightContainer.removeAllViews();
        mTitleTextView.setNewText("");
        requestLayout();
    }

    /**
     * Replaces anything in the left container, including the menu button if showMenuButton placed
     * it there.
     */
    public void setLeftIcon(ImageView imageView) {

        mLeftContainer.removeAllViews();
        addToLeftContainer(imageView);
    }

    public void setLeftIcon(ImageView imageView, View.OnClickListener onClickListener) {

        mLeftContainer.removeAllViews();
        imageView.setOnClickListener(onClickListener);
        addToLeftContainer(imageView);
    }

    public void setRightIcon(ImageView imageView) {

        mRightContainer.removeAllViews();
        addToRightContainer(imageView);
    }

    public void setRightIcon(ImageView imageView, View.OnClickListener onClickListener) {

        mRightContainer.removeAllViews();
        imageView.setOnClickListener(onClickListener);
        addToRightContainer(imageView);
    }

    /**
     * Removes the left side's earlier content, then styles the inflated text item and adds it.
     */
    public void setLeftText(String text, View.OnClickListener onClickListener) {

        mLeftContainer.removeAllViews();
        // Inflated without a parent, so it has no layout params until addToLeftContainer adds it
        // and the container assigns default ones.
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_text_item, null);
        tv.setTextAppearance(getContext(), R.style.ActionBar_SideItemText);
        // The typeface is set after the text appearance so the style cannot replace it.
        tv.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        tv.setText(text);

        tv.setOnClickListener(onClickListener);
        addToLeftContainer(tv);

        // Read only after adding, when the params exist; full height makes the tap area span the
        // container's height.
        ViewGroup.LayoutParams params = tv.getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.WRAP_CONTENT;
        tv.setLayoutParams(params);
    }

    /**
     * Right-side counterpart of setLeftText, with the same order of inflate, style, add, then
     * resize.
     */
    public void setRightText(String text, View.OnClickListener onClickListener) {

        mRightContainer.removeAllViews();
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_text_item, null);
        tv.setTextAppearance(getContext(), R.style.ActionBar_SideItemText);
        tv.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        tv.setText(text);

        tv.setOnClickListener(onClickListener);
        addToRightContainer(tv);

        ViewGroup.LayoutParams params = tv.getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.WRAP_CONTENT;
        tv.setLayoutParams(params);
    }

    /**
     * Appends without clearing, so repeated calls stack views in a row; requestLayout then
     * re-measures the bar.
     */
    protected void addToLeftContainer(View view) {

        mLeftContainer.addView(view);
        requestLayout();
    }

    protected void addToRightContainer(View view) {

        mRightContainer.addView(view);
        requestLayout();
    }

    /**
     * Clearing first removes the button if an earlier call placed it, because adding a view that
     * already has a parent throws; the badge is then hidden.
     */
    public void showMenuButton() {

        clearLeftContainer();
        addToLeftContainer(mMenuButton);
        mMenuButton.setBadgeVisibility(false);
    }

    /**
     * The flags follow the state before the toggle: an open menu is about to close, so the overlay
     * stops taking touches, and a closed menu is about to open, so the overlay becomes clickable
     * and takes focus to catch outside taps.
     */
    protected void onMenuButtonClick() {

        if (mApplicationMenu.isShown()) {
            mApplicationMenuContainer.setFocusable(false);
            mApplicationMenuContainer.setClickable(false);
            mApplicationMenuContainer.setFocusableInTouchMode(false);
        }
        else {
            mApplicationMenuContainer.setFocusable(true);
            mApplicationMenuContainer.setClickable(true);
            mApplicationMenuContainer.setFocusableInTouchMode(true);
            mApplicationMenuContainer.requestFocus();
        }
        mApplicationMenu.toggleMenu();
    }

    public void setMenu(int menuResId) {

        mApplicationMenu.setMenu(menuResId);
    }

    public void removeMenuItem(int menuItemId) {

        mApplicationMenu.removeMenuItem(menuItemId);
    }

    /**
     * The caller's listener is always wrapped, so even a null listener installs a wrapper, and
     * item taps still close the menu.
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {

        mApplicationMenu.setOnMenuItemClickListener(new MenuItemClickListener(listener));
    }

    /**
     * Reports the tapped row's view id, not its position or adapter id, then makes the overlay
     * stop taking touches and toggles the menu.
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {

        OnMenuItemClickListener mListener;
        MenuItemClickListener(OnMenuItemClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mListener != null)
                mListener.onMenuItemSelected(view.getId());

            mApplicationMenuContainer.setClickable(false);
            mApplicationMenuContainer.setFocusable(false);
            mApplicationMenuContainer.setFocusableInTouchMode(false);
            mApplicationMenu.toggleMenu();
        }
    }

    /**
     * Receives the view id of the tapped menu row.
     */
    public interface OnMenuItemClickListener {
        public void onMenuItemSelected(int itemId);
    }

    /**
     * Long clicks on the menu button go to the given listener, separate from the tap that toggles
     * the menu.
     */
    public void setMenuButtonOnLongClickListener(OnLongClickListener l) {
        mMenuButton.setOnLongClickListener(l);
    }
}
