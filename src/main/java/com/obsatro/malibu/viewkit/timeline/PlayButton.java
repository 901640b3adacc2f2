package com.obsatro.malibu.viewkit.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.obsatro.malibu.viewkit.R;

/**
 * Play / pause toggle of a player. Checked means playing, and a click toggles it before the click
 * listener runs.
 */
public class PlayButton extends CompoundButton {

    public PlayButton(Context context) {
        this(context, null);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setBackgroundResource(R.drawable.selector_btn_play);
    }
}
