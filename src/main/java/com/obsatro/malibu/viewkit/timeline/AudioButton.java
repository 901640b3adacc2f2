package com.obsatro.malibu.viewkit.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.obsatro.malibu.viewkit.R;

/**
 * Sound on / off toggle of a player. Checked means the sound is on, and a click toggles it before
 * the click listener runs.
 */
public class AudioButton extends CompoundButton {

    public AudioButton(Context context) {
        this(context, null);
    }

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setBackgroundResource(R.drawable.selector_btn_sound);
    }
}
