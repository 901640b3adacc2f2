package com.obsatro.fitui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;

import java.text.NumberFormat;

/**
 * Text view for displaying a value and its (optional) associated unit(s) in separate styles.
 * <p/>
 * For example, a <i>distance</i> quantity may be 3.5km, which is composed of a number (<i>3.5</i>) and a unit (here
 * <i>km</i>). To prevent having to set the view text in two pieces and to ensure a consistent look throughout the
 * application, the QuantityLabel helps to separate the value (e.g. 3.5) from the unit (e.g. km).
 * <p/>
 * Attribute <code>android:lineSpacingExtra</code> from {@code TextView} has no effect and is therefore ignored.
 * <p/>
 */
public class QuantityLabel extends AbstractQuantityLabel {

    private static final String TAG = "QuantityLabel";

    /**
     * Holds Integer.MIN_VALUE when the attribute is unset. NumberFormat treats negative digit
     * counts as 0.
     */
    private int mUnitDecimalPlaces;

    /**
     * Class constructor taking only a context. Use this constructor to create {@code QuantityLabel} objects from your
     * own code.
     *
     * @param context
     */
    public QuantityLabel(final Context context) {
        super(context);
        initialise(context, null, Integer.MIN_VALUE);
    }

    /**
     * Class constructor taking only a context and an attribute set. This constructor allows to create
     * {@code QuantityLabel} objects from a layout.
     *
     * @param context
     * @param attrs
     */
    public QuantityLabel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs, Integer.MIN_VALUE);

    }

    /**
     * Class constructor taking a context, an attribute set, and a default style. This constructor allows to create
     * {@code QuantityLabel} objects from a layout with a default style.
     *
     * @param context
     * @param attrs
     * @param defaultStyle
     */
    public QuantityLabel(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        initialise(context, attrs, defaultStyle);

    }

    /**
     * Initializes the widget. This function is shared by all class constructors.
     * 
     * @param context
     * @param attrs
     * @param defaultStyle
     */
    @Override
    protected void initialise(Context context, AttributeSet attrs, int defaultStyle) {

        // The base class reads the shared attributes first; this adds the decimal places.
        super.initialise(context, attrs, defaultStyle);

        // Falls back to the QuantityLabel style for attributes not set
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.QuantityLabel, 0,
                R.style.QuantityLabel);

        mUnitDecimalPlaces = attributes.getInt(R.styleable.QuantityLabel_unitDecimalPlaces, Integer.MIN_VALUE);

        attributes.recycle();

        // Preview content for the layout editor only.
        if (isInEditMode()) {
            setValue((float) Math.PI);
            setUnitText("units");
            setValueTextSize(20.f);
            setValueTextColor(Color.BLACK);
        }
    }

    /**
     * Sets the numeric value text of the {@code QuantityLabel}.
     * 
     * @param value
     *            A number representing the value.
     */
    public void setValue(final float value) {

        // Uses the default locale, so grouping and the decimal separator follow it. For example,
        // 3.14159 with 2 places gives "3.14" in English and "3,14" in German.
        final NumberFormat f = NumberFormat.getInstance();
        // Minimum and maximum are equal, so trailing zeros are kept: 3 with 2 places gives "3.00".
        f.setMaximumFractionDigits(mUnitDecimalPlaces);
        f.setMinimumFractionDigits(mUnitDecimalPlaces);

        final CharSequence text = f.format(value);
        setValueText(text);
    }

    /**
     * Sets the number of decimal places shown in the value of the {@code QuantityLabel}.
     * 
     * @param decimalPlaces
     *            Number of decimal places to be shown in the value
     */
    public void setUnitDecimalPlaces(int decimalPlaces) {
        // The new count applies from the next setValue call; the current text is not reformatted.
        mUnitDecimalPlaces = decimalPlaces;
    }

}
