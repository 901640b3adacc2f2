package com.obsatro.fitui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

/**
 * A {@code QuantityLabel} to display a value and units.
 */
public abstract class AbstractQuantityLabel extends View {

    private CharSequence mUnitText;

    private RectF mValueBounds;
    private RectF mUnitBounds;

    private TextPaint mValuePaint;
    private TextPaint mUnitPaint;
    private float mUnitPercentageOpacity;
    private float mUnitPercentageSize;
    private int mUnitTextColor;

    float mFontScale;

    private float mBaseline;
    private float mValueUnitMarginScaled;

    private float mValueUnitMargin;

    private CharSequence mValueText;
    private float mValueRequestedTextSize;

    DisplayMetrics mMetrics = new DisplayMetrics();

    /**
     * Class constructor taking only a context. Use this constructor to create {@code QuantityLabel} objects from your
     * own code.
     * 
     * @param context
     */
    public AbstractQuantityLabel(final Context context) {
        super(context);
        initialise(context, null, 0);
    }

    /**
     * Class constructor taking only a context and an attribute set. This constructor allows to create
     * {@code QuantityLabel} objects from a layout.
     * 
     * @param context
     * @param attrs
     */
    public AbstractQuantityLabel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs, 0);
    }

    /**
     * Class constructor taking a context, an attribute set, and a default style. This constructor allows to create
     * {@code QuantityLabel} objects from a layout with a default style.
     * 
     * @param context
     * @param attrs
     * @param defaultStyle
     */
    public AbstractQuantityLabel(final Context context, final AttributeSet attrs, final int defaultStyle) {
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
    protected void initialise(Context context, AttributeSet attrs, int defaultStyle) {

        // Display metrics are read once here; setValueTextSize uses their scaledDensity.
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mMetrics);

        mUnitBounds = new RectF();
        mValueBounds = new RectF();

        final Resources res = getResources();

        try {
            // The system font scale is read once at construction and falls back to 1.0 when the
            // setting does not exist. Only setValueTextSize applies it.
            mFontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
        } catch (final Settings.SettingNotFoundException e) {
            mFontScale = 1.0f;
        }

        mUnitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mUnitPaint.density = res.getDisplayMetrics().density;

        mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.density = res.getDisplayMetrics().density;

        // Falls back to the QuantityLabel style for attributes not set
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.QuantityLabel, 0,
                R.style.QuantityLabel);

        setValueUnitMargin(attributes.getDimension(R.styleable.QuantityLabel_marginValueUnit, Integer.MIN_VALUE));

        setValueTextColor(attributes.getColor(R.styleable.QuantityLabel_valueTextColor, Color.BLACK));

        final int valueFontType = attributes.getInteger(R.styleable.QuantityLabel_valueTypeface, Integer.MIN_VALUE);
        // Integer.MIN_VALUE marks the unit color as unset. A real color of 0x80000000 cannot be
        // told apart from it.
        mUnitTextColor = attributes.getColor(R.styleable.QuantityLabel_unitTextColor, Integer.MIN_VALUE);
        final int unitFontType = attributes.getInteger(R.styleable.QuantityLabel_unitTypeface, Integer.MIN_VALUE);

        // The fractions use base 1, so "60%" gives 0.6.
        setUnitPercentageSize(attributes.getFraction(R.styleable.QuantityLabel_unitPercentageSize, 1, 1, 0.6f));
        mUnitPercentageOpacity = attributes.getFraction(R.styleable.QuantityLabel_unitPercentageOpacity, 1, 1, 0.5f);

        setUnitText(attributes.getText(R.styleable.QuantityLabel_unitText));

        // An XML size is used as the resolved pixel value. Only setValueTextSize applies
        // scaledDensity and the font scale.
        mValueRequestedTextSize = attributes.getDimension(R.styleable.QuantityLabel_valueTextSize, 56.0f);

        // The value color (set above) and mUnitPercentageOpacity must both be set before this
        // point, because the default unit color is derived from them.
        if (mUnitTextColor != Integer.MIN_VALUE) {
            setUnitTextColor(mUnitTextColor);
        } else {
            setUnitTextColorDefault();
        }

        // The layout editor keeps the default typefaces. Elsewhere, any typeface value other than
        // 0 or 1, including an unset one, throws.
        if (!isInEditMode()) {
            switch (valueFontType) {
                case 0:
                    setValueTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
                    break;
                case 1:
                    setValueTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
                    break;
                default:
                    throw new IllegalArgumentException("UnKnown font type! :" + valueFontType);
            }
            switch (unitFontType) {
                case 0:
                    setUnitTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
                    break;
                case 1:
                    setUnitTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
                    break;
                default:
                    throw new IllegalArgumentException("UnKnown font type! :" + unitFontType);
            }
        }

        attributes.recycle();
    }

    /**
     * Set the Typeface for the value of the Quantity Label.
     */
    public void setValueTypeface(Typeface typeface) {
        mValuePaint.setTypeface(typeface);

        requestLayout();
        invalidate();
    }

    /**
     * Set the Typeface for the Unit of the Quantity Label.
     */
    public void setUnitTypeface(Typeface typeface) {
        mUnitPaint.setTypeface(typeface);

        requestLayout();
        invalidate();
    }

    /**
     * Sets the text size of the value text of the {@code QuantityLabel}. The text size of the unit is adjusted
     * accordingly.
     * 
     * @see #setUnitPercentageSize(float)
     * @param pixels
     *            Text size, scaled by the display's scaled density and the system font scale.
     */
    public void setValueTextSize(final float pixels) {
        // For example, pixels 20 with scaledDensity 2 and font scale 1.15 stores 46.
        mValueRequestedTextSize = mMetrics.scaledDensity * pixels * mFontScale;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the unit text size, expressed as a percentage of the text size of the value.<br>
     * <br>
     * The default percentage is <code>0.6</code> (60% of the size of the value text).
     * 
     * @see #setValueTextSize(float)
     * @param percentageSize
     *            Percentage to be applied to the size of the value text.
     */
    public void setUnitPercentageSize(float percentageSize) {
        mUnitPercentageSize = percentageSize;

        requestLayout();
        invalidate();
    }

    /**
     * Sets the unit identifier of the {@code QuantityLabel}, for example <i>m</i>, <i>km</i>, <i>m/s</i>, etc.
     * 
     * @param unitText
     *            Unit identifier.
     */
    public void setUnitText(CharSequence unitText) {
        mUnitText = unitText;

        requestLayout();
        invalidate();
    }

    /**
     * Derives the unit color from the value color, scaling its alpha by mUnitPercentageOpacity.
     * For example, 0xFF336699 with opacity 0.5 gives alpha (int)(255 * 0.5) = 127, so the result
     * is 0x7F336699.
     */
    private void setUnitTextColorDefault() {
        // Inherit primary value label color but update alpha to unitPercentageOpacity
        int alpha = Color.alpha(mValuePaint.getColor());
        int potentialNewAlpha = (int) (alpha * mUnitPercentageOpacity);
        int colorNoAlpha = 0xFFFFFF;
        int newColor = (potentialNewAlpha << 24) | (colorNoAlpha & mValuePaint.getColor());

        setUnitTextColor(newColor);
        invalidate();
    }

    /**
     * Sets the color of the value text of the {@code QuantityLabel}.<br>
     * 
     * @param textColor
     *            The new text color.
     */
    public void setValueTextColor(int textColor) {
        mValuePaint.setColor(textColor);

        invalidate();
    }

    /**
     * Sets the color of the value text of the {@code QuantityLabel} and derives the unit text color from it.<br>
     * 
     * @param textColor
     *            The new text color.
     */
    public void setValueTextColorWithDefaultUnitTextColor(int textColor) {
        mValuePaint.setColor(textColor);
        setUnitTextColorDefault();

        invalidate();
    }

    /**
     * Overrides the color of the unit text of the {@code QuantityLabel}.<br>
     * 
     * @param color
     *            The new text color.
     */
    public void setUnitTextColor(int color) {
        mUnitTextColor = color;
        mUnitPaint.setColor(color);

        invalidate();
    }

    /**
     * Sets the value text of the {@code QuantityLabel}.
     * 
     * @param valueText
     *            A string containing the value to be displayed (formatted).
     */
    protected void setValueText(final CharSequence valueText) {
        mValueText = valueText;

        requestLayout();
        invalidate();
    }

    /**
     * Sets the value text of the {@code QuantityLabel} without requesting layout.
     * 
     * @param valueText
     *            A string containing the value to be displayed (formatted).
     */
    protected void setValueTextWithoutRequestLayout(final CharSequence valueText) {
        mValueText = valueText;
        invalidate();
    }

    /**
     * Sets the size of the horizontal gap between the value and the units.<br>
     * <br>
     * Note: Passing a value of 0 removes the gap.
     * 
     * @param gap
     *            Desired margin in pixels.
     */
    public void setValueUnitMargin(float gap) {
        mValueUnitMargin = gap;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the unit identifier of the {@code QuantityLabel}.
     * 
     * @return The unit identifier. This can be either a string representing the unit, for example <i>m</i>, or
     *         <code>null</code> if no unit is set.
     */
    public CharSequence getUnitText() {

        return mUnitText;
    }

    /**
     * Returns the baseline computed for the value text.
     */
    @Override
    public int getBaseline() {
        // The float baseline is truncated to whole pixels.
        return (int) mBaseline;
    }

    /**
     * Both texts are right-aligned: the unit sits at the right edge and the value ends to its
     * left. Both share mBaseline.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the unity, if required
        float unitXInc = 0;

        if (mUnitText != null && mUnitText.length() > 0) {
            // The value is shifted left by the unit width plus the margin scaled in onMeasure.
            // With no unit, it is not shifted.
            unitXInc = mUnitBounds.right + mValueUnitMarginScaled;
            canvas.drawText(mUnitText, 0, mUnitText.length(), getRight() - getLeft() - mUnitBounds.right, mBaseline,
                    mUnitPaint);
        }

        // Draw the value, if required
        if (mValueText != null && mValueText.length() > 0) {

            canvas.drawText(mValueText, 0, mValueText.length(), (getRight() - getLeft() - mValueBounds.right)
                    - unitXInc, mBaseline, mValuePaint);
        }
    }

    /**
     * Measures the texts at the requested size. If the final size is smaller than desired, the
     * texts, bounds, baseline and margin are all shrunk by the same factor. Text is never
     * enlarged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float exceedingTextSize = Float.MAX_VALUE;
        mValuePaint.setTextSize(mValueRequestedTextSize);
        mUnitPaint.setTextSize(mValueRequestedTextSize * mUnitPercentageSize);

        measureSize(mValueText, mValuePaint, mValueBounds);
        measureSize(mUnitText, mUnitPaint, mUnitBounds);

        // setMeasuredDimension has not run yet, so this uses the previous pass's height. onLayout
        // recomputes the baseline with the final one.
        measureBaseline(getMeasuredHeight());

        // The margin is reset to its unscaled value on every pass, so shrinking never compounds
        // across passes.
        mValueUnitMarginScaled = mValueUnitMargin;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width, height;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                // The desired width is capped at the available width. Any overflow is handled by
                // the shrink step below.
                width = calculateDesiredWidth();
                final int constraints = MeasureSpec.getSize(widthMeasureSpec);
                width = width > constraints ? constraints : width;
                break;
            case MeasureSpec.UNSPECIFIED:
                // Without a width constraint, a fixed 100 px is used, independent of the text.
                width = 100;
                break;
            default:
                throw new IllegalStateException("Unknown Measure Spec!!!");
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                height = calculateDesiredHeight();
                final int constraints = MeasureSpec.getSize(heightMeasureSpec);
                height = height > constraints ? constraints : height;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = calculateDesiredHeight();
                break;
            default:
                throw new IllegalStateException("Unknown Measure Spec!!!");
        }

        setMeasuredDimension(width, height);

        // When a desired size is 0, the ratio is infinite or NaN. Both comparisons below are then
        // false, so nothing shrinks.
        final float exceedingXTextSize = width / (float) calculateDesiredWidth();
        final float exceedingYTextSize = height / (float) calculateDesiredHeight();

        // Shrink the text to fit if the desired size exceeds the measured one
        if ((exceedingXTextSize < 1) || (exceedingYTextSize < 1)) {
            // The tighter axis decides. For example, width 150 against a desired 200 gives 0.75,
            // so 56 px becomes 42 px and the unit becomes 42 * 0.6 = 25.2 px.
            exceedingTextSize = Math.min(exceedingXTextSize, exceedingYTextSize);

            mValuePaint.setTextSize(mValueRequestedTextSize * exceedingTextSize);
            mUnitPaint.setTextSize(mValueRequestedTextSize * exceedingTextSize * mUnitPercentageSize);
            measureSize(mValueText, mValuePaint, mValueBounds);
            measureSize(mUnitText, mUnitPaint, mUnitBounds);

            measureBaseline(getMeasuredHeight());

            mValueUnitMarginScaled = mValueUnitMargin * exceedingTextSize;
        }
    }

    /**
     * A size change needs a fresh baseline for the new height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestLayout();

        measureBaseline(h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        measureBaseline(getMeasuredHeight());
    }

    /**
     * Uses the unscaled margin and the bounds currently stored in the view.
     */
    private int calculateDesiredWidth() {
        // Add the word bounds and the value-unit margin

        return (int) (mValueBounds.right + mUnitBounds.right + mValueUnitMargin);
    }

    /**
     * Only the value height counts. The unit, drawn on the same baseline, is assumed to fit within
     * it.
     */
    private int calculateDesiredHeight() {
        return (int) mValueBounds.bottom;
    }

    /**
     * Width is the advance from measureText. Height is the full font line height (bottom - top),
     * so it does not depend on which glyphs are drawn. Null or empty text gives zero bounds.
     */
    private void measureSize(final CharSequence text, final Paint paint, final RectF bounds) {

        bounds.left = 0;
        bounds.top = 0;
        if (text == null || text.length() <= 0 || paint == null || paint.getFontMetrics() == null) {
            bounds.right = 0;
            bounds.bottom = 0;
            return;
        }

        final Paint.FontMetrics fm = paint.getFontMetrics();
        bounds.right = paint.measureText(text, 0, text.length());
        bounds.bottom = fm.bottom - fm.top;
    }

    /**
     * Centers the value's line box vertically. For example, height 100, line height 60 and a font
     * top of -45 give spare 20 and baseline 65.
     */
    private void measureBaseline(final int height) {

        // Center the value text vertically
        final float spareSpace = (height - mValueBounds.bottom) / 2f;

        mBaseline = mValuePaint.getFontMetrics().top * -1f + spareSpace;
    }
}
