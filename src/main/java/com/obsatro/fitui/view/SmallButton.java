/*
 * Compact button built as a RelativeLayout that holds one centred TTLabel as its visible title.
 * Construction reads the title's text size and colour from the SmallButton styleable and builds
 * the label from them. The default style comes from the smallButtonStyle theme attribute, or from
 * the Button_Small style when the theme lacks it. After that, setTitle changes only the label's
 * text.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class SmallButton extends RelativeLayout
{
    // ///////////////////////////////////////////////////////////////////////
    // Members
    // ///////////////////////////////////////////////////////////////////////

    private TextView mTitle;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////

    public SmallButton(final Context context)
    {
        this(context, null);
    }

    public SmallButton(final Context context, final AttributeSet attrs)
    {
        // Passing the theme attribute as the default style lets the three-argument constructor and
        // initViews resolve the look from the current theme.
        this(context, attrs, R.attr.smallButtonStyle);
    }

    public SmallButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Runs after super so that getContext and getResources are usable; mTitle stays null until
        // this returns, so setTitle depends on it.
        initViews(attrs, defStyle);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Protected methods
    // ///////////////////////////////////////////////////////////////////////

    protected void initViews(final AttributeSet attrs, final int defStyle)
    {
        // Each attribute is looked up first as an explicit XML value in attrs, then in the style
        // named by the defStyle theme attribute, then in R.style.Button_Small.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SmallButton, defStyle,
                R.style.Button_Small);

        initTitle(attributes);

        // The TypedArray must not be read after recycling; initTitle has already copied the two
        // values it needs into the label.
        attributes.recycle();

    }

    private void initTitle(final TypedArray attributes)
    {
        // -1 is the fallback when no size is set anywhere, and it is passed to setTextSize in
        // pixels unchanged.
        final float titleTextSize = attributes.getDimension(R.styleable.SmallButton_smallButtonTitle_textSize,
                (float)-1);
        final int titleTextColor = attributes.getColor(R.styleable.SmallButton_smallButtonTitle_textColor,
                Color.BLACK);

        mTitle = new TTLabel(getContext());

        mTitle.setId(R.id.small_button_title);

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);

        mTitle.setGravity(Gravity.CENTER);
        // The selector background sits on the label rather than the layout, so the drawable is
        // sized to the wrapped text plus the small_button_padding on both sides.
        mTitle.setBackground(getResources().getDrawable(R.drawable.selector_btn_small));
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.small_button_padding), 0, getResources()
                .getDimensionPixelSize(R.dimen.small_button_padding), 0);

        // WRAP_CONTENT on both axes with no position rules places the label at the layout's
        // top-left, sized to its text and padding.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        addView(mTitle, layoutParams);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////

    public void setTitle(final String title)
    {
        // Only the text changes; size, colour, typeface and background stay as set at
        // construction.
        mTitle.setText(title);
    }
}
