package com.obsatro.malibu.viewkit.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * This class provides {@code TextView} implementation for drawer menu header item.
 * 
 */
public class DrawerMenuHeaderView extends TextView {

    /**
     * Public constructor to be used when creating view programmatically.
     * 
     * @param context the {@code Context} of the presenting view.
     */
    public DrawerMenuHeaderView(final Context context) {
        super(context);
        init();
    }

    /**
     * Public constructor required when inflating views from XML.
     * 
     * @param context the {@code Context} of the presenting view.
     * @param attrs the attributes used for inflating the view from XML.
     */
    public DrawerMenuHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Public constructor required when inflating views from XML.
     * 
     * @param context the {@code Context} of the presenting view.
     * @param attrs the attributes used for inflating the view from XML.
     * @param defStyle the default style (from theme) to apply to this view, if not explicitly configured
     * via the attributes.
     */
    public DrawerMenuHeaderView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so code and XML inflation get the same look.
     */
    private void init() {
        // Fixed height, whatever the text size.
        setHeight(getResources().getDimensionPixelSize(R.dimen.button_primary_height));
        setGravity(Gravity.CENTER_VERTICAL);
        // Left padding only. This replaces any padding from XML, and the other sides become 0.
        setPadding(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0, 0);
        setTextColor(getResources().getColorStateList(R.color.header_text));
        setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        // The dimension is already in pixels. Using PX keeps it from being scaled a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_tiny));
    }

}
