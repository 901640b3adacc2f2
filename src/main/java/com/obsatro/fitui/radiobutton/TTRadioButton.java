package com.obsatro.fitui.radiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * Custom RadioButton. This class uses a custom drawable.
 *
 * It has a different text size and color.
 *
 */
public class TTRadioButton extends RadioButton {
    /**
     * <p>Constructor for TTRadioButton.</p>
     *
     * @param context the context to use
     */
    public TTRadioButton(Context context) {
        this(context, null);
    }

    /**
     * <p>Constructor for TTRadioButton.</p>
     *
     * @param context the context to use
     * @param attrs the attribute set to use
     */
    public TTRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    /**
     * <p>Constructor for TTRadioButton.</p>
     *
     * @param context the context to use
     * @param attrs the attribute set to use
     * @param defStyle the default style to use
     */
    public TTRadioButton(Context context, AttributeSet attrs, int defStyle) {
        // super applies the XML and style attributes first. The drawable, typeface, size and color
        // set afterwards override whatever those gave.
        super(context, attrs, defStyle);
        setButtonDrawable(R.drawable.selector_radio_button);
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_medium));
        setTextColor(getResources().getColor(R.color.dark_gray));
    }
}
