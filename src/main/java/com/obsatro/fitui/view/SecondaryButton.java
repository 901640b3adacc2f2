/*
 * Standard Android button that always resolves its default look through the secondaryButtonStyle
 * theme attribute and draws its text in the GOTHAM_BOLD font from Typefaces. The shorter
 * constructors delegate to the three-argument one.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class SecondaryButton extends Button
{

    public SecondaryButton(Context context)
    {
        this(context, null);
    }

    public SecondaryButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SecondaryButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, R.attr.secondaryButtonStyle);

        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
    }
}
