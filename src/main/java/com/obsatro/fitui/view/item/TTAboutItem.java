/*
 * Builds one about-section row in code: a chevron image, a one-line title to its right and a
 * coloured separator bar along the bottom. The constructors chain down to initViews. initViews
 * resolves the styled attributes once, hands the same TypedArray to each init step and then
 * recycles it. The image must be added first, because the title's position rule refers to the
 * image's id. After construction, callers can change only the title text, the title typeface and
 * the separator's visibility.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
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
 * Shows a link in about section.
 *
 */
public class TTAboutItem extends RelativeLayout {
    private ImageView mArrowImage;
    private TextView mTitle;
    private View mSeparatorLine;

    public TTAboutItem(final Context context) {
        this(context, null);
    }

    public TTAboutItem(final Context context, final AttributeSet attrs) {
        // Passes the theme attribute aboutItemStyle as the default style, so a row inflated from
        // XML without its own style still takes the theme's styling.
        this(context, attrs, R.attr.aboutItemStyle);
    }

    public TTAboutItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        // Each value is resolved from the XML attrs first, then from the style named by the theme
        // attribute defStyle, then from R.style.AboutItem if the theme sets none.
        final TypedArray mAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.AboutItem, defStyle, R.style.AboutItem);

        // Order matters: initTitleView reads mArrowImage.getId(), and mArrowImage is still null
        // until this call.
        initImageView();
        initTitleView(mAttributes);
        initSeparatorLineView(mAttributes);

        // Recycled only after every init step has read its values; the array must not be read
        // after this.
        mAttributes.recycle();
    }

    private void initImageView() {
        mArrowImage = new ImageView(getContext());
        mArrowImage.setId(R.id.about_item_image);
        mArrowImage.setImageResource(R.drawable.ic_link_chevron);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Vertical centring keeps the chevron in the middle however tall the row is.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The image is at the left side.
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0, 0);

        addView(mArrowImage, layoutParams);
    }

    private void initTitleView(final TypedArray attributes) {
        final float titleTextSize = attributes.getDimension(R.styleable.AboutItem_aboutItemTitle_textSize, -1f);
        final int titleTextColor = attributes.getColor(R.styleable.AboutItem_aboutItemTitle_textColor, Color.BLACK);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.about_item_title);
        // getDimension has already converted the size to pixels, so COMPLEX_UNIT_PX applies it as
        // is rather than scaling it a second time.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        // A title too wide for the space right of the chevron is cut to one line and ends in an
        // ellipsis.
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The title is at the right of the image.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mArrowImage.getId());
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0, 0);

        addView(mTitle, layoutParams);
    }

    private void initSeparatorLineView(final TypedArray attributes) {
        final int separatorLineBackgroundColor = attributes.getColor(
                R.styleable.AboutItem_aboutSeparatorLine_color, Color.BLACK);

        // A TextView with no text serves as a plain bar: only its background colour shows, and its
        // height comes from the style.
        mSeparatorLine = new TextView(getContext());
        mSeparatorLine.setBackgroundColor(separatorLineBackgroundColor);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                attributes.getDimensionPixelSize(R.styleable.AboutItem_aboutSeparatorLine_height, -1));

        // Pinned to the bottom edge so it divides this row from the next one.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The line has a margin on both sides.
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0,
                getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);
        addView(mSeparatorLine, layoutParams);
    }

    public void setSeparatorLineVisibility(final int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE.
        if (mSeparatorLine != null) {
            mSeparatorLine.setVisibility(visibility);
        }
    }

    public void setTitle(final String title) {
        // A null title is ignored and the previous text stays; an empty string does clear it.
        if (title != null) {
            mTitle.setText(title);
        }
    }

    public void setTitleTypeface(final Typeface typeface) {
        // A null typeface is ignored, so the typeface set in initTitleView stays.
        if (typeface != null && mTitle != null) {
            mTitle.setTypeface(typeface);
        }
    }
}
