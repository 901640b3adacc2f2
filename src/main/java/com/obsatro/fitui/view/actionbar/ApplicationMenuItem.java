/*
 * Builds a horizontal menu row from styled attributes: an icon view followed by a single-line
 * title that is cut with an ellipsis at the end, both centered vertically. The constructors chain
 * down to one that reads the ApplicationMenuItem styleable, using R.attr.applicationMenuItemStyle
 * as the default attribute and R.style.ApplicationMenuItem as the fallback style. The icon is
 * created and added before the title, so it sits first in the row. Callers then change the title
 * text, icon image and title typeface through the public setters.
 */
package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class ApplicationMenuItem extends LinearLayout {

    ImageView mIcon;
    TextView mTitle;

    private static final String TAG = "ApplicationMenuItem";

    public ApplicationMenuItem(Context context) {
        this(context, null);
    }

    public ApplicationMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.applicationMenuItemStyle);
    }

    public ApplicationMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * Icon size in pixels from icon_width and icon_height; when an attribute is missing, its
     * default of -1 equals LayoutParams.MATCH_PARENT, so the layout params request MATCH_PARENT in
     * that dimension.
     */
    int mIconWidth;
    int mIconHeight;

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ApplicationMenuItem,
                defStyle, R.style.ApplicationMenuItem);
        loadCustomAttributesValues(typeArray);
    }

    /**
     * The TypedArray is recycled only after both the icon and the title have read from it, since
     * reading a recycled array is not allowed.
     */
    private void loadCustomAttributesValues(TypedArray typeArray) {
        initIcon(typeArray);
        initTitle(typeArray);
        typeArray.recycle();
    }

    private void initIcon(TypedArray typeArray) {
        mIconWidth = typeArray.getDimensionPixelSize(R.styleable.ApplicationMenuItem_icon_width, -1);
        mIconHeight = typeArray.getDimensionPixelSize(R.styleable.ApplicationMenuItem_icon_height, -1);

        mIcon = new ImageView(getContext());
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIcon.setId(R.id.application_menu_item_icon);
        mIcon.setMaxHeight(mIconHeight);
        mIcon.setMaxWidth(mIconWidth);
        mIcon.setLayoutParams(new LayoutParams(mIconWidth, mIconHeight));

        // Margins default to 0 when their attributes are absent; no left margin attribute is read.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mIconWidth, mIconHeight);
        lp.bottomMargin = typeArray.getDimensionPixelSize(R.styleable.ApplicationMenuItem_icon_marginBottom, 0);
        lp.topMargin = typeArray.getDimensionPixelSize(R.styleable.ApplicationMenuItem_icon_marginTop, 0);
        lp.rightMargin = typeArray.getDimensionPixelSize(R.styleable.ApplicationMenuItem_icon_marginRight, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;

        addView(mIcon, lp);

        mIcon.getLayoutParams().height = mIconHeight;
        mIcon.getLayoutParams().width = mIconWidth;
    }

    private void initTitle(TypedArray typeArray) {
        mTitle = new TextView(getContext());
        mTitle.setSingleLine();
        mTitle.setId(R.id.application_menu_item_title);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));

        // -1 marks an absent text size and leaves the TextView's default size; the dimension comes
        // back in pixels, so 32px at density 2.0 becomes 16 passed to setTextSize.
        float textSize = typeArray.getDimension(R.styleable.ApplicationMenuItem_title_textSize, -1);
        if (textSize != -1) {

            // setTextSize takes value in scaled pixels.
            float spTextSize = textSize / getResources().getDisplayMetrics().density;
            mTitle.setTextSize(spTextSize);
        }

        // Holds a resolved ARGB color, not a resource id; when title_textColor is absent the
        // default -1 is 0xFFFFFFFF, opaque white, and that color is applied.
        int colorResId = typeArray.getColor(R.styleable.ApplicationMenuItem_title_textColor, -1);

        mTitle.setTextColor(colorResId);

        // As the last child of the row, the title takes the width left after the icon and its
        // margins, and long text is ellipsized at the end.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(mTitle, lp);
    }

    /**
     * A null title is ignored and the current text stays.
     */
    public void setTitle(String title) {
        if (title != null)
            mTitle.setText(title);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setTypeface(Typeface typeface) {
        mTitle.setTypeface(typeface);
    }
}
