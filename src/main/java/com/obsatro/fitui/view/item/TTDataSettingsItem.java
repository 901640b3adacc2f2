/*
 * Builds a settings row in code: a chevron at the top left, a bold one-line title to its right and
 * a regular one-line subtitle under the title, with a coloured separator bar along the bottom.
 * initViews resolves the styled attributes once, passes the same TypedArray to each init step and
 * then recycles it. The steps must run in the order shown. The title's rule refers to the
 * chevron's id, and the subtitle's rules refer to the title's id. Nothing is centred vertically;
 * the chevron and the title are placed by top margins.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * Settings item with an arrow, a title and a subtitle.
 *
 */
public class TTDataSettingsItem extends RelativeLayout {
    /**
     * Package-private, so other classes in this package can reach the child views directly.
     */
    ImageView mArrowImage;
    TextView mTitle;
    TextView mSubtitle;
    View mSeparatorLine;

    public TTDataSettingsItem(final Context context) {
        this(context, null);
    }

    public TTDataSettingsItem(final Context context, final AttributeSet attrs) {
        // Passes the theme attribute dataSettingsItemStyle as the default style for rows inflated
        // without their own style.
        this(context, attrs, R.attr.dataSettingsItemStyle);
    }

    public TTDataSettingsItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        // Each value is resolved from the XML attrs, then from the theme's dataSettingsItemStyle,
        // then from R.style.DataSettingsItem as the last fallback.
        final TypedArray mAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.DataSettingsItem, defStyle, R.style.DataSettingsItem);

        // Must come before initTitleView, which positions the title RIGHT_OF this image's id; the
        // image would still be null otherwise.
        initArrowImageView();

        initTitleView(mAttributes);
        initSubTitleView(mAttributes);

        initSeparatorLineView(mAttributes);

        // Recycled only after all three steps have read their values.
        mAttributes.recycle();
    }

    private void initArrowImageView() {
        mArrowImage = new ImageView(getContext());
        mArrowImage.setId(R.id.data_settings_item_image);
        mArrowImage.setImageResource(R.drawable.ic_link_chevron);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // A regular left margin and a small top margin, with no vertical centring, so the chevron
        // stays near the top left whatever the row height.
        layoutParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.margin_regular),
                getResources().getDimensionPixelSize(R.dimen.margin_small), 0, 0);

        addView(mArrowImage, layoutParams);
    }

    private void initTitleView(final TypedArray attributes) {
        final float titleTextSize = attributes.getDimension(R.styleable.DataSettingsItem_dataSettingsItemTitle_textSize, -1f);
        final int titleTextColor = attributes.getColor(R.styleable.DataSettingsItem_dataSettingsItemTitle_textColor, Color.BLACK);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.data_settings_item_title);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps it from being scaled
        // again.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);
        // The title uses the bold font and the subtitle the regular one, which sets the two lines
        // apart.
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // No left margin is set, so the title starts right at the chevron's right edge.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mArrowImage.getId());

        // The title's top margin is margin_regular, while the chevron uses margin_small, so the
        // tops of the two need not line up.
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0);

        addView(mTitle, layoutParams);
    }


    private void initSubTitleView(final TypedArray attributes) {
        final float subTitleTextSize = attributes.getDimension(R.styleable.DataSettingsItem_dataSettingsItemSubtitle_textSize, -1f);
        final int subTitleTextColor = attributes.getColor(R.styleable.DataSettingsItem_dataSettingsItemSubtitle_textColor, Color.BLACK);

        mSubtitle = new TextView(getContext());
        mSubtitle.setId(R.id.data_settings_item_subtitle);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        mSubtitle.setTextColor(subTitleTextColor);
        mSubtitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mSubtitle.setSingleLine(true);
        mSubtitle.setEllipsize(TextUtils.TruncateAt.END);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // ALIGN_LEFT puts the subtitle's left edge on the title's, and BELOW stacks it under the
        // title; both rules need the title already created with its id set.
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, mTitle.getId());
        layoutParams.addRule(RelativeLayout.BELOW, mTitle.getId());

        addView(mSubtitle, layoutParams);
    }

    private void initSeparatorLineView(final TypedArray attributes) {
        final int separatorLineBackgroundColor = attributes.getColor(
                R.styleable.DataSettingsItem_dataSettingsItemSeparatorLine_color, Color.BLACK);

        // A TextView with no text, used only for its background colour as a bar whose height comes
        // from the style.
        mSeparatorLine = new TextView(getContext());
        mSeparatorLine.setBackgroundColor(separatorLineBackgroundColor);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                attributes.getDimensionPixelSize(R.styleable.DataSettingsItem_dataSettingsItemSeparatorLine_height, -1));

        // Pinned to the bottom edge to divide this row from the next.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The line has a margin on both sides.
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0,
                getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);
        addView(mSeparatorLine, layoutParams);
    }

    public void setTitle(final String title) {
        // A null title is ignored and the old text stays.
        if (title != null) {
            mTitle.setText(title);
        }
    }

    public void setSubTitle(final String subtitle) {
        // A null subtitle is ignored and the old text stays; an empty string clears it.
        if (subtitle != null) {
            mSubtitle.setText(subtitle);
        }
    }
}
