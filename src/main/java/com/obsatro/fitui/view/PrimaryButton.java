/*
 * A Button styled from the primaryButtonStyle theme attribute with a bold typeface. It reads
 * enabled and disabled text colours from its attributes and switches between them whenever its
 * enabled state changes.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * <p>
 * Wrapper for the ViewKit button Primary.
 * </p>
 */
public class PrimaryButton extends Button {

    private int mButtonTextColor;
    private int mButtonDisabledTextColor;

    public PrimaryButton(Context context) {
        this(context, null);
    }

    public PrimaryButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrimaryButton(Context context, AttributeSet attrs, int defStyle) {
        // The superclass always receives primaryButtonStyle, while defStyle is used only for the
        // colour lookup below.
        super(context, attrs, R.attr.primaryButtonStyle);

        final Typeface robotoReg = Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD);
        setTypeface(robotoReg);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button_Primary, defStyle,
                R.style.Button_Primary);
        // Both colours default to black when neither the attributes nor the Button_Primary style
        // set them.
        mButtonTextColor = a.getColor(R.styleable.Button_Primary_primaryButton_textColor, Color.BLACK);
        mButtonDisabledTextColor = a.getColor(R.styleable.Button_Primary_primaryButtonDisabled_textColor, Color.BLACK);
        a.recycle();

    }

    @Override
    public void setEnabled(boolean enabled) {
        // A call that repeats the current state changes neither the colour nor the enabled flag.
        if (enabled != isEnabled()) {
            if (enabled) {
                setTextColor(mButtonTextColor);
            } else {
                setTextColor(mButtonDisabledTextColor);
            }
            super.setEnabled(enabled);
        }
    }
}
