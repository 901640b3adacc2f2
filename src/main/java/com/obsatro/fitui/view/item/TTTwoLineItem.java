/*
 * Builds a two-line row in code: a title in the upper half, a subtitle filling the space beneath
 * it and a coloured separator bar along the bottom. initViews resolves the styled attributes once
 * and passes them to the three init steps. Those steps read values through the protected get
 * helpers at the end of the class. The subtitle must be added after the title, because its BELOW
 * rule uses the title's id. Subclasses switch between the two-line look and a single centred bold
 * title with hideSubtitle and showSubtitle, and show or hide the separator; both pairs act only on
 * a real change of visibility.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * Layout to show two lines text with a line at the bottom.
 *
 */
public class TTTwoLineItem extends RelativeLayout {
    private static final String TAG = "TTTwoLineItem";

    /**
     * Package-private, so classes in this package can reach the child views directly.
     */
    TextView mTitle;
    TextView mSubtitle;
    /**
     * Declared as a TextView but used only as a coloured bar with no text.
     */
    TextView mSeparatorLine;

    public TTTwoLineItem(final Context context) {
        this(context, null);
    }

    public TTTwoLineItem(final Context context, final AttributeSet attrs) {
        // Passes the theme attribute twoLineItemStyle as the default style for rows inflated
        // without their own style.
        this(context, attrs, R.attr.twoLineItemStyle);
    }

    public TTTwoLineItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray mAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.TwoLineItem, defStyle, R.style.TwoLineItem);

        initTitleView(mAttributes);
        initSubTitleView(mAttributes);
        initSeparatorLineView(mAttributes);

        // Recycled only after all three init steps have read their values.
        mAttributes.recycle();
    }

    private void initTitleView(final TypedArray attributes) {
        final float titleTextSize = getAttributesDimension(
                attributes, R.styleable.TwoLineItem_twoLineItemTitle_textSize, -1f);
        final int titleTextColor = getAttributedColor(
                attributes, R.styleable.TwoLineItem_twoLineItemTitle_textColor);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.two_line_item_title);
        // The size is already in pixels from getAttributesDimension, so COMPLEX_UNIT_PX applies it
        // without scaling it again.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);
        // BOTTOM gravity pushes the title text down to the bottom of its half-height box, next to
        // the subtitle.
        mTitle.setGravity(Gravity.BOTTOM);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        // The height is half of two_line_item_height in whole pixels. For example, 72px gives a
        // 36px box, and 73px also gives 36px because the integer division drops the remainder.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                getResourcesDimension(R.dimen.two_line_item_height) / 2);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        layoutParams.setMargins(
                getResourcesDimension(R.dimen.margin_regular), 0,
                getResourcesDimension(R.dimen.margin_regular), 0);

        addView(mTitle, layoutParams);
    }

    private void initSubTitleView(final TypedArray attributes) {
        final float subTitleTextSize = getAttributesDimension(
                attributes, R.styleable.TwoLineItem_twoLineItemSubtitle_textSize, -1f);
        final int subTitleTextColor = getAttributedColor(
                attributes, R.styleable.TwoLineItem_twoLineItemSubtitle_textColor);

        mSubtitle = new TextView(getContext());
        mSubtitle.setId(R.id.two_line_item_subtitle);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        mSubtitle.setTextColor(subTitleTextColor);
        mSubtitle.setGravity(Gravity.TOP);
        // The subtitle uses the bold font while the title uses the regular one; hideSubtitle makes
        // the title bold once it stands alone.
        mSubtitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mSubtitle.setSingleLine(true);
        mSubtitle.setEllipsize(TextUtils.TruncateAt.END);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // BELOW puts the subtitle's top at the title's bottom, and ALIGN_PARENT_BOTTOM puts its
        // bottom at the row's bottom, so it stretches over the rest of the height. TOP gravity
        // keeps its text against the title.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.BELOW, mTitle.getId());

        layoutParams.setMargins(
                getResourcesDimension(R.dimen.margin_regular), 0,
                getResourcesDimension(R.dimen.margin_regular), 0);
        addView(mSubtitle, layoutParams);
    }

    private void initSeparatorLineView(final TypedArray attributes) {
        final int separatorLineBackgroundColor = getAttributedColor(
                attributes, R.styleable.TwoLineItem_separatorLine_color);

        // A TextView with no text, so only its background colour shows as a bar.
        mSeparatorLine = new TextView(getContext());
        mSeparatorLine.setBackgroundColor(separatorLineBackgroundColor);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getDimensionPixelSize(attributes, R.styleable.TwoLineItem_separatorLine_height, -1));

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The line has a margin on both sides.
        layoutParams.setMargins(getResourcesDimension(R.dimen.margin_regular), 0,
                getResourcesDimension(R.dimen.margin_regular), 0);
        addView(mSeparatorLine, layoutParams);
    }

    public void setTitle(final String title) {
        // A null title is ignored and the old text stays.
        if (title != null) {
            mTitle.setText(title);
        }
    }

    public void setSubTitle(final String subtitle) {
        // A null subtitle is ignored and the old text stays.
        if (subtitle != null) {
            mSubtitle.setText(subtitle);
        }
    }

    protected void hideSubtitle() {
        // Acts only when the subtitle is VISIBLE, so repeated calls do nothing. A subtitle set to
        // GONE elsewhere is also left alone, and the title then stays where it is.
        if (mSubtitle.getVisibility() == VISIBLE) {
            // INVISIBLE rather than GONE, so the subtitle keeps its place in the layout while the
            // title moves.
            mSubtitle.setVisibility(INVISIBLE);
            mTitle.setGravity(Gravity.CENTER_VERTICAL);

            mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));

            LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();

            // ALIGN_PARENT_TOP must go, or it would fix the title's top and CENTER_IN_PARENT would
            // not move it. ALIGN_PARENT_LEFT stays, so the title is centred only vertically.
            layoutParams.removeRule(ALIGN_PARENT_TOP);
            layoutParams.addRule(CENTER_IN_PARENT);
            // Setting the params again requests a new layout; editing the params object alone
            // would not move the view.
            mTitle.setLayoutParams(layoutParams);

        }
    }

    protected void showSubtitle() {
        // Acts for either non-VISIBLE state, INVISIBLE or GONE, and undoes each step of
        // hideSubtitle in turn.
        if (mSubtitle.getVisibility() != VISIBLE) {
            mSubtitle.setVisibility(VISIBLE);
            mTitle.setGravity(Gravity.BOTTOM);

            mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

            LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();

            // CENTER_IN_PARENT is removed first so that ALIGN_PARENT_TOP places the title back in
            // the upper half.
            layoutParams.removeRule(CENTER_IN_PARENT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            mTitle.setLayoutParams(layoutParams);
        }
    }

    protected void showSeparatorView() {
        // Does nothing if the bar is already visible.
        if (mSeparatorLine.getVisibility() != View.VISIBLE) {
            mSeparatorLine.setVisibility(View.VISIBLE);
        }
    }

    protected void hideSeparatorView() {
        if (mSeparatorLine.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE, so the bar still takes part in layout while hidden.
            mSeparatorLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These helpers run from the constructor through initViews. An override in a subclass
     * therefore runs before that subclass's own field initialisers.
     */
    protected float getAttributesDimension(final TypedArray attributes, final int index, final float defaultValue) {
        return attributes.getDimension(index, defaultValue);
    }

    protected int getAttributedColor(final TypedArray attributes, final int index) {
        // A colour missing from both the attrs and the styles falls back to black.
        return attributes.getColor(index, Color.BLACK);
    }

    protected int getDimensionPixelSize(final TypedArray attributes, final int index, final int defaultValue) {
        return attributes.getDimensionPixelSize(index, defaultValue);
    }

    protected int getResourcesDimension(final int id) {
        // Converts the dimension to whole pixels, since the layout params and margins take ints.
        return this.getResources().getDimensionPixelSize(id);
    }
}
