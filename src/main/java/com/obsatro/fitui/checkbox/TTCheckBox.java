/*
 * A check box whose constructors all lead to the three-argument one, which sets the Gotham Bold
 * typeface.
 */
package com.obsatro.fitui.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class TTCheckBox extends CheckBox {

    public TTCheckBox(Context context) {
        this(context, null);
    }

    public TTCheckBox(Context context, AttributeSet attrs) {
        // Uses the library's checkBoxStyle attribute as the default style.
        this(context, attrs, R.attr.checkBoxStyle);
    }

    public TTCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so it replaces any typeface set by the style or XML attributes.
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
    }
}
