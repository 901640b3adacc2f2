package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.obsatro.fitui.util.TimeFormat;

import java.text.Format;

/**
 * Text view for displaying a value and its (optional) associated unit(s).
 * <p/>
 */
public class QuantityLabelFTime extends AbstractQuantityLabel {

    private static final String TAG = "QuantityLabelFTime";

    /**
     * Class constructor taking only a context. Use this constructor to create {@code QuantityLabelFTime} objects from
     * your own code.
     * 
     * @param context
     */
    public QuantityLabelFTime(final Context context) {
        super(context);
        initialise(context, null, Integer.MIN_VALUE);
    }

    /**
     * Class constructor taking only a context and an attribute set. This constructor allows to create
     * {@code QuantityLabelFTime} objects from a layout.
     * 
     * @param context
     * @param attrs
     */
    public QuantityLabelFTime(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs, Integer.MIN_VALUE);

    }

    /**
     * Class constructor taking a context, an attribute set, and a default style. This constructor allows to create
     * {@code QuantityLabelFTime} objects from a layout with a default style.
     * 
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public QuantityLabelFTime(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context, attrs, defStyleAttr);

    }

    /**
     * Initializes the widget. This function is shared by all class constructors.
     * 
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    @Override
    protected void initialise(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super.initialise(context, attrs, defStyleAttr);

        // Preview content for the layout editor only.
        if (isInEditMode()) {
            setTime(3);
            setUnitText("units");
            setValueTextSize(20.f);
            setValueTextColor(Color.BLACK);
        }
    }

    /**
     * Sets the time value
     * 
     * @param value
     */
    public void setTime(final long value) {
        Format f = new TimeFormat();
        final CharSequence text = f.format(value);
        setValueText(text);
    }

}
