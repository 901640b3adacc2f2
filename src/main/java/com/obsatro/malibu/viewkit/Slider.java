/*
 * A SeekBar fixed to a 0–100 range, with a custom thumb and one of two progress drawables chosen
 * by the indicator type. init() applies the drawable for the field's default type, VALUE. create()
 * inflates the slider layout and then sets the requested type, which applies the matching drawable
 * again.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;

public class Slider extends SeekBar {

    public static final int START = 0;
    public static final int MAX = 100;

    private SeekbarIndicator mIndicatorType = SeekbarIndicator.VALUE;

    public enum SeekbarIndicator {
        VALUE, VALUELESS;
    }

    protected Slider(Context context) {
        this(context, null);
    }

    public static Slider create(Context context, SeekbarIndicator indicator) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Slider slider = (Slider) inflater.inflate(R.layout.slider, null);
        slider.setIndicatorType(indicator);
        return slider;
    }

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sliderStyle);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.sliderStyle);
        init();
    }

    protected void init() {
        setMax(MAX);

        final Resources res = getResources();

        // Side padding of half the thumb width keeps the thumb inside the view at both ends. For
        // example, a 24 px thumb gives 12 px on each side.
        final int padding = res.getDimensionPixelSize(R.dimen.slider_thumb_width) / 2;
        setPadding(padding, 0, padding, 0);
        setThumb(res.getDrawable(R.drawable.slider_thumb));
        setProgressDrawable();
    }

    private void setProgressDrawable() {
        final Resources res = getResources();
        // VALUELESS selects the valueless progress drawable, and any other type, including VALUE,
        // selects the value drawable.
        setProgressDrawable(res.getDrawable(getIndicatorType() == SeekbarIndicator.VALUELESS ?
                R.drawable.slider_progress_valueless : R.drawable.slider_progress_value));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled slider is drawn at 20% opacity, and enabling it again restores full opacity.
        this.setAlpha(enabled ? 1 : 0.2f);
        super.setEnabled(enabled);
    }

    public SeekbarIndicator getIndicatorType() {
        return mIndicatorType;
    }

    public void setIndicatorType(SeekbarIndicator mIndicatorType) {
        // Applying the drawable again is what makes a type change visible. Storing the field alone
        // would leave the old look.
        this.mIndicatorType = mIndicatorType;
        setProgressDrawable();
    }
}
