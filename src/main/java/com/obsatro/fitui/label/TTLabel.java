package com.obsatro.fitui.label;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.viewkit.R;

/**
 * A robust label view. It is configurable via the following XML attributes,
 * which should generally be left unchanged after this view is initialised
 * (unless specifically noted otherwise for the relevant setters):
 * <ul>
 * <li>{@link R.attr#ttLabel_textDropShadow}</li>
 * <li>{@link R.attr#ttLabel_textOutline}</li>
 * <li>{@link R.attr#ttLabel_maxWidth}</li>
 * <li>{@link R.attr#ttLabel_lineSpacing}</li>
 * </ul>
 */
public class TTLabel extends TextView {
    /** Logging tag. */
    private static final String TAG = "TTLabel";
    /** Unicode code for hyphentation char. */
    private static final char SHY_UNICODE = '\u00AD';
    /** Unicode code for zwsp hyphentation char. */
    private static final char ZWSP_UNICODE = '\u200B';
    /** No last size. */
    private static final float NO_LAST_SIZE = -1.0f;
    /** No last layout height. */
    private static final int NO_LAST_LAYOUT_HEIGHT = -Integer.MAX_VALUE;
    /** Fading strength. */
    private static final float FADING_STRENGTH = 1.0f;
    /** True if the text should be reprocessed. */
    private boolean mReprocessText = false;
    /** State record of the stage 4 (ellipsised) text. */
    private boolean mEllipsized = false;
    /** Fading shader to be used. */
    private FadingShader mFadingShader = null;
    /** Cached rect to minimise memory allocation during {@link #onDraw(Canvas)}. */
    private final Rect mLineBounds = new Rect();
    /** State record for onLayoutChanged. */
    private boolean mOnLayoutChangedText;
    /** Stage 1 input text. */
    private CharSequence mStage1InputText = "";
    /** Stage 2 line broken text. */
    private CharSequence mStage2LineBrokenText;
    /** Stage 3 hyphenated text. */
    private CharSequence mStage3HyphenatedText = "";
    /** Stage 4 ellipsised text. */
    private CharSequence mStage4EllipsizedText = "";
    /** The multiplier of current line spacing. */
    private float mSpacingMult = 1.0f;
    /** The offset (in pixels) to add to the current line spacing. */
    private float mSpacingAdd = 0.0f;
    /** Stores the superclass's includeFontPadding variable. */
    private boolean mIncludePad = true;
    /** Maximum lines setting. */
    private int mMaxLines = Integer.MAX_VALUE;
    /**
     * Padding for text effects, ie 0 if no effect, otherwise the largest padding requirement
     * of the effects that are set.
     **/
    private int mEffectPadding;
    /** Shadow padding. */
    private int mShadowPadding = 0;
    /** Outline padding. */
    private int mOutlinePadding = 0;
    /** Text outline colour. */
    private int mTextOutlineColor = 0;
    /** Text outline width. */
    private float mTextOutlineStrokeWidth = 0;
    /** True if text outlining is on. */
    private boolean mDrawTextOutline = false;
    /** Maximum width. */
    private int mMaxWidth = Integer.MAX_VALUE;
    /** Cached at most width. */
    private int mLastAtMostWidth = 0;
    /** True if {@link #setText(CharSequence, BufferType)} running. */
    private boolean mInSetText = false;
    /** True if {@link #forceMeasureAndLayout()} running. */
    private boolean mInForceMeasureAndLayout = false;
    /** True if {@link #onMeasure(int, int)} running. */
    private boolean mInOnMeasure = false;
    /** The most recent layout text. */
    private CharSequence mTextOnLastLayout = null;
    /** The measured width of the most recent layout text. */
    private float mTextSizeOnLastLayout = NO_LAST_SIZE;
    /** The most recent layout height. */
    private int mTextLastLayoutHeight = NO_LAST_LAYOUT_HEIGHT;
    /** Last width measure spec. */
    private int mMeasureWidthSpec;
    /** Last height measure spec. */
    private int mMeasureHeightSpec;
    /** Line spacing (%). */
    private int mLineSpacingPercentage;

    /** Porter duff transfer mode causes a clear operation. */
    private final PorterDuffXfermode mClearPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /** Attributes set (returned by obtainStyledAttributes) for configuring the drop shadow. */
    private final int[] mDropShadowAttrsArray =
                        { android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius };
    /** True if the input text contains soft hyphens or zero-width spaces. */
	private boolean mHyphenate = false;

    /**
     * Constructor with optional style.
     *
     * @param context Context to be used.
     * @param attrs Attributes to be used.
     * @param defStyle Style to be used.
     */
    public TTLabel(final Context context, final AttributeSet attrs, final int defStyle) {
        // Field initialisers run after super returns, so any state that overrides set during the
        // superclass constructor is reset. initialise then applies the settings again.
        super(context, attrs, defStyle);
        initialise(context, attrs, defStyle);
    }

    /**
     * Initialise members from the {@link AttributeSet}.
     *
     * @param context Context to be used.
     * @param attrs Attributes to be used.
     * @param defStyle Style to be used.
     */
    protected void initialise(final Context context, final AttributeSet attrs, final int defStyle) {
        getPaint().setAntiAlias(true);
        getPaint().setSubpixelText(true);
        // Read resolved XML attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TTLabel, defStyle, 0);
        // Read text color
        final int textColor = typedArray.getColor(R.styleable.TTLabel_ttLabel_textColor, 0xFFFFFFFF);
        setTextColor(textColor);

        // Read text size
        final float textSize = typedArray.getDimension(R.styleable.TTLabel_ttLabel_textSize, -1.0f);
        // -1 marks an unset attribute, so the inherited text size is kept.
        if (textSize != -1.0f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Read max lines
        int maxLines = typedArray.getInteger(R.styleable.TTLabel_ttLabel_maxLines, Integer.MAX_VALUE);
        // 0 is passed on to setMaxLines; only negative values count as unset.
        if (maxLines < 0) {
            // Treat negative values as unset
            maxLines = Integer.MAX_VALUE;
        }
        if (maxLines != Integer.MAX_VALUE) {
            setMaxLines(maxLines);
        }

        // Read text drop-shadow attributes
        final int textDropShadowRef = typedArray.getResourceId(R.styleable.TTLabel_ttLabel_textDropShadow, 0);
        if (textDropShadowRef != 0) {
            setTextDropShadow(context, textDropShadowRef);
        }

        // Read text outline attributes
        final int textOutlineRef = typedArray.getResourceId(R.styleable.TTLabel_ttLabel_textOutline, 0);
        if (textOutlineRef != 0) {
            setTextOutline(context, textOutlineRef);
        }

        // Read max width attribute
        final int maxWidth = typedArray.getDimensionPixelSize(R.styleable.TTLabel_ttLabel_maxWidth, Integer.MAX_VALUE);
        if (maxWidth != Integer.MAX_VALUE) {
            setMaxWidth(maxWidth);
        }

        // Read line spacing multiplier
        mSpacingMult = typedArray.getFloat(R.styleable.TTLabel_ttLabel_lineSpacing, mSpacingMult);
        setLineSpacing(mSpacingAdd, mSpacingMult);

        // Free recycled attributes
        typedArray.recycle();

        mFadingShader = new FadingShader(0, FADING_STRENGTH);

        // Built-in ellipsizing and fading would clash with the text replaced in onMeasure and the
        // fade drawn in onDraw.
        setEllipsize(null); // TTLabel does its own ellipsizing
        setHorizontalFadingEdgeEnabled(false); // TTLabel does its own fading

        // Start with an empty spannable text
        setText("", BufferType.SPANNABLE);
    }

    /**
     * Sets the layer type to {@link View#LAYER_TYPE_SOFTWARE} if supported and not already set.
     */
    @SuppressLint("NewApi")
    private void setLayerTypeChecked() {
        if (Build.VERSION.SDK_INT >= 11 && getLayerType() != View.LAYER_TYPE_SOFTWARE) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sets the layer type to {@link View#LAYER_TYPE_NONE} if supported and not already set.
     */
    @SuppressLint("NewApi")
    private void removeLayerTypeChecked() {
        if (Build.VERSION.SDK_INT >= 11 && getLayerType() != View.LAYER_TYPE_NONE) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Constructor. Applies default style.
     *
     * @param context Context to be used.
     */
    public TTLabel(final Context context) {
        this(context, null);
    }

    /**
     * Constructor with optional style.
     *
     * @param context Context to be used.
     * @param attrs Attributes to be used.
     */
    public TTLabel(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.labelStyle);
    }

    @Override
    public void setGravity(final int gravity) {
        // Alignment changes line breaks, so the text must be reprocessed.
        mReprocessText = true;
        restoreOriginalTextIfNeeded();
        super.setGravity(gravity);
    }

    /**
     * Get the default text color.
     *
     * @return Text color as an ARGB value.
     */
    public int getTextColor() {
        return super.getTextColors().getDefaultColor();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        mReprocessText = true;
        // The original text is restored before the size changes so reprocessing starts from the
        // full input. Line spacing is refreshed afterwards because it scales with text size.
        restoreOriginalTextIfNeeded();
        super.setTextSize(unit, size);
        refreshLineSpacing();
    }

    /**
     * Update the line spacing according to the line spacing percentage.
     */
    private void refreshLineSpacing() {
        // Calculate line spacing
        final float spacingAdd = (getTextSize() * (mLineSpacingPercentage - 100)) / 100.0f;
        // For example, 150% at a 20px text size adds 10px with a multiplier of 1. Below 100%,
        // including the default of 0, nothing is applied.
        if (spacingAdd >= 0.0f) {
            super.setLineSpacing(spacingAdd, 1.0f);
            mSpacingAdd = spacingAdd;
            mSpacingMult = 1.0f;
        }
    }

    @Override
    public void setMaxLines(final int maxlines) {
        mMaxLines = maxlines;
            restoreOriginalTextIfNeeded();
        super.setMaxLines(maxlines);

    }

    @Override
    public int getMaxLines() {
        return mMaxLines;
    }


    @Override
    public CharSequence getText() {
        // Returns the caller's input. The displayed hyphenated or chopped text is super.getText().
        return mStage1InputText;
    }

    /**
     * Return true iff the text was chopped .
     *
     * @return true iff the text was chopped.
     */
    public boolean isEllipsized() {
        return mEllipsized;
    }

    /**
     * Sets shadow layer parameters. Note invoking {@link #setTextDropShadow(Context, int)} with
     * {@code 0} attribute reference <em>disables</em> any previously set drop shadow.
     *
     * @param context
     *            Context to be used.
     * @param textDropShadowRef
     *            Attribute reference to overwrite the shadow parameters.
     */
    public void setTextDropShadow(final Context context, final int textDropShadowRef) {
        if (textDropShadowRef != 0) {

            // Drawing switches to a software layer while a shadow is set, and back to no layer
            // when it is removed.
            setLayerTypeChecked();

            final TypedArray typedArray = context.obtainStyledAttributes(textDropShadowRef, mDropShadowAttrsArray);
            // The indices follow the order of mDropShadowAttrsArray: 0 color, 1 dx, 2 dy, 3
            // radius.
            final float shadowRadius = typedArray.getFloat(3, 0.0f);
            final float shadowDx = typedArray.getFloat(1, 0.0f);
            final float shadowDy = typedArray.getFloat(2, 0.0f);
            final int shadowColor = typedArray.getColor(0, 0x00000000);
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            // The padding is the radius truncated, for example 4.7 gives 4.
            mShadowPadding = (int) shadowRadius;

            typedArray.recycle();

            setTextEffectPadding(mShadowPadding);

        } else {
            removeLayerTypeChecked();
            setShadowLayer(0, 0, 0, 0x00000000);
            // Padding is only removed if the shadow added some.
            if (mShadowPadding != 0) {
                removeTextEffectPadding(mShadowPadding);
                mShadowPadding = 0;
            }

        }
    }

    /**
     * Sets the text outline.
     *
     * @param context
     *            Context to be used.
     * @param textOutlineRef
     *            Attribute reference to overwrite the outline parameters.
     */
    public void setTextOutline(final Context context, final int textOutlineRef) {
        if (textOutlineRef != 0) {
            final TypedArray typedArray = context.obtainStyledAttributes(textOutlineRef, R.styleable.TextOutline);

            mTextOutlineColor = typedArray.getColor(R.styleable.TextOutline_textOutlineColor, 0x00000000);
            // The stroke is centred on the glyph edge, and the glyph interior is cleared later.
            // Doubling the width leaves the configured width outside the glyph. For example, 3px
            // becomes a 6px stroke with 3px left visible.
            mTextOutlineStrokeWidth = typedArray.getDimension(R.styleable.TextOutline_textOutlineStrokeWidth, 0.0f) * 2;
            // Either a transparent colour or a zero width turns the outline off, but any padding
            // already added is kept.
            mDrawTextOutline = (mTextOutlineColor != 0x00000000 && mTextOutlineStrokeWidth != 0);
            // The padding equals the visible outline width, which is half the doubled stroke.
            mOutlinePadding = ((int) mTextOutlineStrokeWidth) / 2;

            setTextEffectPadding(mOutlinePadding);

            typedArray.recycle();
        } else {
            mDrawTextOutline = false;
            mTextOutlineColor = 0x00000000;
            mTextOutlineStrokeWidth = 0;
            if (mOutlinePadding != 0) {
            removeTextEffectPadding(mOutlinePadding);
            mOutlinePadding = 0;
        }
        }

        invalidate();
    }

    @Override
    public void setMaxWidth(final int maxwidth) {
        // The superclass is only called on an actual change.
        if (mMaxWidth != maxwidth) {
            mMaxWidth = maxwidth;
            super.setMaxWidth(maxwidth);
        }
    }

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public int getLineCount() {
        Layout layout = getLayout();
        // Without a layout the count comes from a temporary layout at the current measured width,
        // which is 0 before the first measure.
        if (layout == null) {
            // No layout yet, so build a temporary one for the current text
            layout = createLayout(super.getText());

        }
        return layout.getLineCount();
    }

    public View getView() {
        return this;
    }

    /**
     * Replaces soft hyphens and zero-width spaces with spaces marked by a 1px {@link AbsoluteSizeSpan},
     * so they can act as line break positions.
     *
     * @param in Text to be processed.
     * @return The processed text, or the input if it contains no such characters.
     */
    private CharSequence applySoftHyphen(CharSequence in) {
        // Empty input returns before mHyphenate is cleared, so the flag keeps its previous value.
        if (in.length() == 0) { return in; }

        mHyphenate = false;

        SpannableStringBuilder out = new SpannableStringBuilder();
        CharSequence old = out;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);

            if (c != SHY_UNICODE && c!= ZWSP_UNICODE) {
                out.append(c);
            }
            else{
                mOnLayoutChangedText = true;
                mHyphenate = true;
                // A space gives the layout a break opportunity at this position. The 1px span
                // marks it as a hyphenation point, so later stages can tell it apart from a real
                // space.
                out.append(" ");
                AbsoluteSizeSpan hyphentionPositionMarker = new AbsoluteSizeSpan(1);
                out.setSpan(hyphentionPositionMarker, i, i+1, Spannable.SPAN_MARK_MARK);
            }
        }

        if(!mHyphenate){
            return in;
        }

        // old and out are the same builder, so this returns the filled text.
        return old;
    }

    public void setNewText(String text) {
        mStage1InputText = text;
        // A null input is stored as empty so later stages can call length() and charAt().
        if (mStage1InputText == null) {
            mStage1InputText = "";
        }
        mReprocessText = true;
        // Cleared so the setText below keeps the new input rather than restoring the old one.
        mEllipsized  = false;
        setText(mStage1InputText, BufferType.SPANNABLE);
    }

    /**
     * If the text is ellipsized, returns to the original text to allow for remeasure and recalculation
     * of the ellipsising.
     */
    private void restoreOriginalTextIfNeeded() {
        // Text that is not ellipsized is kept as processed. Only a chopped text needs the full
        // input back before it is remeasured.
        if (mEllipsized) {
            mEllipsized = false;
            mReprocessText = true;
            setText(mStage1InputText, BufferType.SPANNABLE);
        }
    }

    /**
     * Measures the view and, when the size or state changed, reprocesses the text (soft hyphens,
     * line break hyphens and ellipsising) and remeasures with the result.
     * An {@link ArrayIndexOutOfBoundsException} during processing falls back to the last ellipsised text.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            mInOnMeasure = true;
            // Cached new measure specs
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            mMeasureWidthSpec = widthMeasureSpec;
            mMeasureHeightSpec = heightMeasureSpec;

            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            switch (widthMode) {

            // An at-most width only invalidates the chopped text when its size changes. Restoring
            // the full text makes the ellipsis recompute from scratch instead of chopping already
            // chopped text.
            case MeasureSpec.AT_MOST:
                // Restore original text if there is a new at-most-width that
                // this layout
                // must view around
                if (mLastAtMostWidth != widthSize) {
                    mLastAtMostWidth = widthSize;
                    restoreOriginalTextIfNeeded();
                }
                break;
            case MeasureSpec.EXACTLY:
                // Restore original text if there is a new exactly width
                if (getMeasuredWidth() != widthSize) {
                    // The current measured width is compared, so a repeated exact width keeps the
                    // processed text.
                    restoreOriginalTextIfNeeded();
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                // Always restore original text if at TTLabel is in here so
                // that
                // TTLabel can re-calculate if it is chopped
                restoreOriginalTextIfNeeded();
                break;
            }

            // locals to check if needing recalculation
            final int widthBefore = getMeasuredWidth();
            // The size before the superclass measure is kept so a change caused by new specs or
            // new text triggers reprocessing.
            final int heightBefore = getMeasuredHeight();

            // Super-measure to find out how it changed
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // If width/height changed or some state invalidated, then recompute
            if (mReprocessText || widthBefore != getMeasuredWidth() || heightBefore != getMeasuredHeight()) {
                // Ellipsize/Add hyphens before measuring
                // Restore of original string has already been done by #restoreOriginalTextIfNeeded()
                mOnLayoutChangedText = false;
                // The order matters. Line-break hyphens depend on the length-preserving markers
                // and mHyphenate from this stage, and ellipsising must see the final line breaks.
                mStage2LineBrokenText = applySoftHyphen(mStage1InputText);
                // Each stage sets mOnLayoutChangedText when it changes the text, which is why the
                // flag is cleared just before.
                mStage3HyphenatedText = addLineBreakHyphens(mStage2LineBrokenText);
                // mInOnMeasure is set, so the setText below does not trigger requestLayout. The
                // second superclass measure then sizes the view for the processed text within this
                // same pass.
                mStage4EllipsizedText = recalculateEllipsize(mStage3HyphenatedText);

                // Check if the final is equal to the initial (i.e. no
                // difference after hyphens
                // and-or ellipsising) text
                if (mOnLayoutChangedText && !TextUtils.equals(mStage4EllipsizedText, super.getText())) {
                    // Bring the text into the widget so it can be remeasured
                    setText(mStage4EllipsizedText, BufferType.SPANNABLE);
                    // Now remeasure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                // We have reprocessed the text
                mReprocessText = false;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            // Fall back to the plain ellipsised text
            Logger.warning(TAG, "Caught ArrayIndexOutOfBoundsException inside onMeasure!");
            // toString drops all spans, including markers, so the fallback text is plain.
            // mReprocessText stays set, so the next measure tries processing again.
            super.setText(mStage4EllipsizedText.toString(), BufferType.SPANNABLE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            // Cleared even on failure. Otherwise requestLayout would stay suppressed for good.
            mInOnMeasure = false;
        }
    }

    /**
     * Create a canvas compatible with TTLabel and the hardware available.
     *
     * @param width Width of the canvas to be created.
     * @param height Height of the canvas to be created.
     * @return Canvas created.
     */
    private Canvas createCanvas(final int width, final int height) {
        // A new bitmap is allocated on every call. Callers only use it to force a layout.
        return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * @param textToProcess Input text to be processed.
     * @return The ellipsised text.
     */
    private CharSequence recalculateEllipsize(final CharSequence textToProcess) {
        CharSequence finalText = ellipsizeText(textToProcess);
        // Any change to the text counts as ellipsising. This flag drives the fading and the
        // restore of the original text on the next size change.
        mEllipsized = !TextUtils.equals(finalText, textToProcess);
        if(mEllipsized) {
            mOnLayoutChangedText = true;
        } else {
            finalText = textToProcess;
        }
        return finalText;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        Layout layout = getLayout();
        // Without a layout, drawing once into a 1x1 bitmap makes the superclass build one. The
        // fade and the outline both need the layout's line metrics.
        if (layout == null && (isEllipsized() || mDrawTextOutline)) {
            // No layout yet: draw once onto an offscreen canvas to create one
            super.onDraw(createCanvas(1, 1));
            layout = getLayout();
        }

        // Apply hard clipping
        if (isEllipsized()) {
            int restoreCount = canvas.getSaveCount();

            // Apply a fading effect to the last line of text
            final int lineNumber = layout.getLineCount() - 1;
            final float floatLineStart = layout.getLineLeft(lineNumber);
            final float floatLineTop = layout.getLineTop(lineNumber);
            final float floatLineEnd = layout.getLineRight(lineNumber);
            final float floatLineBottom = layout.getLineBottom(lineNumber);

            // mLineBounds must be inflated as it is overdrawn in
            // onDrawFadingEffect
            // mLineBounds is a {@link Graphics.Rect} of {@link int} for
            // inflating
            // Inflate mLineBounds with the ceiling of the line
            final int lineStart = (int) Math.ceil(floatLineStart);
            // Rounding up keeps partial pixels of the last line inside the faded strip.
            final int lineTop = (int) Math.ceil(floatLineTop);
            final int lineEnd = (int) Math.ceil(floatLineEnd);
            final int lineBottom = (int) Math.ceil(floatLineBottom);
            mLineBounds.set(lineStart, lineTop, lineEnd, lineBottom);
            mFadingShader.setFadingLength(mLineBounds.height());

            // Pad mLineBounds according to the padding for the text view
            final int paddingTop = getCompoundPaddingTop();
            final int paddingLeft = getCompoundPaddingLeft();
            mLineBounds.top += paddingTop;
            // The strip is extended right and down by the effect padding so a shadow or outline
            // beyond the glyphs fades too.
            mLineBounds.bottom += mEffectPadding + paddingTop;
            mLineBounds.left += paddingLeft;
            mLineBounds.right += mEffectPadding + paddingLeft;

            // Pad mLineBounds according to the offset of the layout
            final int verticalOffset = getVerticalOffset(layout);

            mLineBounds.top += verticalOffset;
            mLineBounds.bottom += verticalOffset;

            final int fadeColor = getSolidColor();
            // Over a transparent background, the fade is applied in a separate layer limited to
            // the strip. Otherwise it blends towards the view's solid colour.
            if (fadeColor == Color.TRANSPARENT) {
                // Rect + height of the line bounds
                canvas.saveLayer(mLineBounds.right - mFadingShader.getFadingLength(), mLineBounds.top, mLineBounds.right, mLineBounds.bottom, null,
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            } else {
                mFadingShader.setFadeColor(fadeColor);
            }

            if (mDrawTextOutline) {
                drawTextOutline(canvas, layout);
            }
            // Draw the text
            super.onDraw(canvas);

            // Ensure alpha mask is final duration in local matrix coordinates
            final Matrix matrix = mFadingShader.getMatrix();
            // The gradient is scaled to the fade length and rotated 90°, which turns a vertical
            // ramp horizontal. It is then moved so it ends at the right edge of the last line.
            matrix.setScale(1, mFadingShader.getFadingLength() * mFadingShader.getFadingStrength());
            matrix.postRotate(90);
            // After rotation move coordinates to layout row end
            matrix.postTranslate(mLineBounds.right, mLineBounds.top);

            mFadingShader.getShader().setLocalMatrix(matrix);

            // Fading right hand ends
            canvas.drawRect(mLineBounds.right - mFadingShader.getFadingLength(), mLineBounds.top, mLineBounds.right, mLineBounds.bottom,
                    mFadingShader.getPaint());
            // Drops the fade layer if one was saved. If not, it restores nothing beyond this
            // method's own state.
            canvas.restoreToCount(restoreCount);
        } else {
            if (mDrawTextOutline) {
                drawTextOutline(canvas, layout);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Returns the vertical offset given the layout gravity of the layout.
     *
     * @param layout Layout to get the vertical off set.
     * @return Vertical offset.
     */
    private int getVerticalOffset(final Layout layout) {
        // Apply vertical gravity to the border of the view
        int voffset = 0;
        final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (gravity != Gravity.TOP) {
            final int boxht = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            final int textht = layout.getHeight();

            if (textht < boxht) {
                if (gravity == Gravity.BOTTOM) {
                    // For example, a 100px box holding 40px of text gives an offset of 60 for
                    // bottom gravity and 30 for centre gravity. Text taller than the box gets 0.
                    voffset = boxht - textht;
                } else {
                    // (gravity == Gravity.CENTER_VERTICAL)
                    voffset = (boxht - textht) >> 1;
                }
            }
        }
        return voffset;
    }

    /**
     * Draw the outline of the text in the given layout onto the canvas.
     *
     * @param canvas Canvas to draw onto.
     * @param layout Text layout to use.
     */
    private void drawTextOutline(final Canvas canvas, final Layout layout) {
        if (layout != null) {

            // Cache the mode of the canvas
            canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            // The saved layer isolates the SRC_IN and CLEAR passes below, so they affect only the
            // outline, not pixels already on the canvas. The restore at the end also undoes the
            // translate.
            final Paint paint = layout.getPaint();
            final boolean oldDither = paint.isDither();
            paint.setDither(true);
            final boolean oldIsAntiAlias = paint.isAntiAlias();
            paint.setAntiAlias(true);
            final Paint.Cap oldStrokeCap = paint.getStrokeCap();
            paint.setStrokeCap(Paint.Cap.ROUND);
            final Paint.Join oldStrokeJoin = paint.getStrokeJoin();
            paint.setStrokeJoin(Paint.Join.ROUND);
            final Paint.Style oldStyle = paint.getStyle();
            paint.setStyle(Paint.Style.STROKE);
            final float oldStrokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(mTextOutlineStrokeWidth);
            final int oldColor = paint.getColor();

            // Adjust the canvas position for padding
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getVerticalOffset(layout));

            // 1. Draw text opaque black
            paint.setColor(Color.BLACK);
            // Draws the stroked glyph shapes. Only coverage matters here; the colour is replaced
            // next.
            layout.draw(canvas);

            // 2. Replace all non-transparent pixels
            canvas.drawColor(mTextOutlineColor, PorterDuff.Mode.SRC_IN);

            // Restore old drawing settings
            paint.setDither(oldDither);
            // The paint must be back to its normal fill settings before the clear pass. That pass
            // then removes exactly the glyph area the text itself will cover.
            paint.setAntiAlias(oldIsAntiAlias);
            paint.setStrokeCap(oldStrokeCap);
            paint.setStrokeJoin(oldStrokeJoin);
            paint.setStyle(oldStyle);
            paint.setStrokeWidth(oldStrokeWidth);
            paint.setColor(oldColor);
            final Xfermode oldXfermode = paint.getXfermode();

            // 3. Redraw the text onto the canvas, but with a transparent stroke
            paint.setXfermode(mClearPorterDuffXfermode);
            // Clearing the glyph fill leaves only the ring of the stroke outside each glyph, so
            // the outline cannot show through semi-transparent text.
            layout.draw(canvas);

            paint.setXfermode(oldXfermode);
            // Restore the mode of the canvas
            canvas.restore();
        }
    }

    /**
     * Increase padding to accommodate any drop shadow or outline.
     *
     * @param padding The size of the padding to be added.
     */
    private void setTextEffectPadding(final int padding) {
        // Increase padding to accommodate effects
        if (padding > mEffectPadding) {
            // Only the difference is added to each side. For example, with an effect padding of 2
            // and a new request of 5, each side grows by 3 and mEffectPadding becomes 5. Smaller
            // requests change nothing.
            final int increase = padding - mEffectPadding;
            mEffectPadding += increase;
            setPadding(getPaddingLeft() + increase, getPaddingTop() + increase, getPaddingRight() + increase, getPaddingBottom() + increase);
        }
    }

    /**
     * Remove padding as shadow or outline may have been removed.
     * Note: These methods ONLY handle changing padding for shadow and outline.
     * Drop Shadow and outline padding are independent, so care needs to be taken when removing
     * drop shadow or outline padding.
     * @param padding Padding to remove
     */
    private void removeTextEffectPadding(final int padding) {
        // Reduce padding as new parameters may have removed shadow/outline
        if (mEffectPadding > 0 && padding == mEffectPadding) {
            // This only runs when the removed padding is the current largest one, so other effects
            // keep their padding. reduction is zero or negative, so setPadding shrinks every side
            // by the same amount setTextEffectPadding added.
            final int newPadding = Math.min(mOutlinePadding, mShadowPadding);
            final int reduction = newPadding - mEffectPadding;
            mEffectPadding = newPadding;
            setPadding(getPaddingLeft() + reduction, getPaddingTop() + reduction, getPaddingRight() + reduction, getPaddingBottom() + reduction);
        }
    }


    /**
     * Get the max number of lines this label is able to accomodate with its current measured size.
     *
     * @param text The text that is meant be set on this label.
     * @return Max number of lines this label is able to populate. Result never exceeds {@link #mMaxLines}
     */
    private int getVisibleLineCount(final CharSequence text) {
        final int height = getMeasuredHeight();
        if (height == 0 || text.length() == 0) {
            return 0;
        }

        Layout layout = createLayout(text);

        final int cpt = getCompoundPaddingTop();
        final int cpb = getCompoundPaddingBottom();

        int nLines = layout.getLineForVertical(height - cpt - cpb - 1) + 1;

        // Decrease the line count if the entire transparent spacing cannot fit
        nLines = layout.getLineBottom(nLines - 1) > height - cpt - cpb ? nLines - 1 : nLines;

        // The result is capped at mMaxLines and is at least 1, except when the view has no
        // measured height or the text is empty. Then it is 0.
        nLines = nLines > mMaxLines ? mMaxLines : nLines;

        // Ensure show at least one line
        return (nLines == 0 ? 1 : nLines);
    }

    /**
     * Ellipsize multi-line text to be limited to {@link #getVisibleLineCount(CharSequence)}.
     * @param text String to be ellipsized.
     * @return Ellipsized text.
     */
    private CharSequence ellipsizeText(final CharSequence text) {

        if (text == null) {
            throw new IllegalArgumentException("ellipsize text cannot be null");
        }

        CharSequence finalText = text;

        Layout layout = createLayout(finalText);

        // Calculate the number of visible lines
        final int nLines = getVisibleLineCount(finalText);

        // Empty text is returned unchanged
        if (text.length() != 0) {
            // If the text fits, then return what we have
            final int textNLines = layout.getLineCount();
            final boolean textFits = (nLines == textNLines);

            if (!textFits) {
                if (nLines > 0) {
                    // Remove the hyphenation markers before chopping the text
                    CharSequence endText = text;
                    SpannableStringBuilder sb = new SpannableStringBuilder(text);
                    boolean isEllipsized = false;
                    for (int i = 0; i < sb.length(); i++) {
                        AbsoluteSizeSpan[] spans = sb.getSpans(i, i + 1, AbsoluteSizeSpan.class);
                        // Marker spaces are removed before chopping so they neither take up width
                        // nor end up in the visible tail of the last line.
                        if (sb.charAt(i) == ' ' && spans.length > 0) {
                            isEllipsized = true;
                            sb.removeSpan(spans[0]);
                            sb.replace(i, i + 1, "");
                            // Steps back so the character that shifts into position i is also
                            // checked.
                            i--;
                            endText = sb;
                        }
                    }
                    if(isEllipsized){
                        layout = createLayout(endText);
                    }
                    // Without markers the text may take fewer lines. If it now fits, the marked
                    // text is kept and nothing is chopped.
                    final boolean textFitsAfterHyphensRemoved = (layout.getLineCount() <= nLines);
                    // Prepare the prefix and the chopped last line
                    if (!textFitsAfterHyphensRemoved) {
                        // The prefix is the complete lines before the last visible line. The
                        // suffix runs from the start of that line to the end of the following
                        // line, so breakText sees more than fits.
                        final CharSequence prefix = endText.subSequence(0, layout.getLineStart(nLines - 1)); // Prefix is all the complete lines
                        final CharSequence suffix = endText.subSequence(layout.getLineStart(nLines - 1), layout.getLineEnd(nLines)); // Suffix is the text from the last visible line onwards
                        // breakText counts how many characters measured forward fit within the
                        // layout width. The last visible line is cut exactly there, and the fading
                        // in onDraw hides the cut.
                        final int charsToFitLastLine = getPaint().breakText(suffix, 0, suffix.length(), true, layout.getWidth(), null); // Calc the number of chars that fit the layout width
                        finalText = TextUtils.concat(prefix, suffix.subSequence(0, charsToFitLastLine)); // Join the prefix with the chopped last line
                    } else {
                        // Returning the input unchanged makes recalculateEllipsize report the text
                        // as not ellipsized.
                        finalText = text;
                        mEllipsized = false;
                    }
                } else {
                    // Height needed for a single line of text
                    final int lineHeight = Math.round(getPaint().getFontMetricsInt(null) * mSpacingMult + mSpacingAdd);
                    // Only used for the warning. In this branch the text is returned unchanged.
                    final int minLineHeight = lineHeight + Math.abs(layout.getTopPadding()) + layout.getBottomPadding();
                    Logger.warning(TAG, "The height of the view can't fit a single line of text (" + minLineHeight + "). text=(" + text + ")");
                }
            } else {
                mEllipsized = false;
            }
        }
        return finalText;
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        mMaxLines = lines;
    }

    /**
     * Set the spacing between the lines using percentage.
     * @param spacing The percentage spacing.
     */
    public void setLineSpacingPercentage(final int spacing) {
        // Values below 100 are ignored and leave the previous spacing in place.
        if (spacing >= 100) {
            mLineSpacingPercentage = spacing;
            refreshLineSpacing();
        }
    }

    @Override
    public void setIncludeFontPadding(final boolean includepad) {
        super.setIncludeFontPadding(includepad);
        mIncludePad = includepad;
    }

    @Override
    public void setWidth(final int pixels) {
        super.setWidth(pixels);
        mMaxWidth = pixels;
    }

    @Override
    public void setMaxEms(final int maxems) {
        super.setMaxEms(maxems);
        mMaxWidth = -1;
    }

    /**
     * Creates a new layout for the text passed via the parameter. This layout is created with width
     * calculated from the current measured width of this view minus the padding applied.
     *
     * @param sequence Text to be wrapped.
     * @return Layout of the text passed.
     */
    private Layout createLayout(final CharSequence sequence) {
            final Layout layout;
            // Create the layout at the measured width and perform the layout
            final int gravity = getGravity();
            final int alignment = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            Layout.Alignment displayAlign = Layout.Alignment.ALIGN_NORMAL;
            // Any other horizontal gravity keeps ALIGN_NORMAL.
            switch (alignment) {
                case Gravity.LEFT:
                    displayAlign = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    displayAlign = Layout.Alignment.ALIGN_CENTER;
                    break;
                case Gravity.RIGHT:
                    displayAlign = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }

            // Calculate the width of the layout considering the padding
            int layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Padding can exceed the measured width, and the width is 0 before the first measure,
            // so the width is clamped to avoid a negative layout width.
            if (layoutWidth < 0) {
                layoutWidth = 0;
            }
            layout =
                    new DynamicLayout(sequence, getPaint(), layoutWidth, displayAlign, mSpacingMult, mSpacingAdd,
                            mIncludePad);

        return layout;
    }

    /**
     * Sets the Text and the BufferType. Works together with {@link #requestLayout()}: the height of the
     * current layout is remembered so that unnecessary layout requests can be skipped, and a layout is
     * explicitly requested only when there is no layout yet.
     *
     * @param text The text that is going to be used.
     * @param type The operation type.
     */
    @Override
    public void setText(final CharSequence text, final BufferType type) {
        boolean callRequestLayout = true;

        try {
            mInSetText = true;
            final Layout layout = getLayout();
            // The height is recorded before super.setText so requestLayout can tell whether the
            // wrapped height changed. An explicit request is only made when no layout exists yet.
            callRequestLayout = layout == null;
            mTextLastLayoutHeight = layout != null ? layout.getHeight() : NO_LAST_LAYOUT_HEIGHT;
            super.setText(text, type);
            if (callRequestLayout) {
                requestLayout();
            }
        } finally {
            mInSetText = false;
        }
    }

    /**
     * Inserts line breaks at soft hyphen positions that fall at the end of a visible line.
     *
     * <p>For each visible line (except the last) whose last character is a soft hyphen in the input text,
     * the marker is replaced with "-\n" and the text is laid out again. If the line still ends after the
     * inserted hyphen, the hyphen is kept. Otherwise the change is reverted and the line is searched
     * backwards: an earlier soft hyphen is tried instead, or the first space found is replaced with a
     * line break. If neither is found, processing moves on to the next line.</p>
     *
     * @param in the text to be processed
     * @return the correct text with proper hyphenation added.
     */
    private CharSequence addLineBreakHyphens(CharSequence in) {
        CharSequence out = in;
        // Runs only when applySoftHyphen found markers in this pass. A single-line label never
        // gets line-break hyphens.
        if(mHyphenate && mMaxLines != 1) {
            Layout lineLayout = createLayout(in);
            SpannableStringBuilder sb = new SpannableStringBuilder(in);
            out = sb;
            int linesJumped = 0;
            int maxLines = Math.min(lineLayout.getLineCount(), mMaxLines) - 1;
            // Only lines that can be visible are hyphenated. The loop stops before the last
            // visible line, because a hyphen there would be chopped by ellipsising. This value
            // replaces the one computed just above.
            maxLines = getVisibleLineCount(in) - 1;


            for( int i = 0; i < maxLines; ) {
                int lineEnd = lineLayout.getLineEnd(i) - 1;
                // Stage 2 text is the same length as the input, because each soft hyphen or
                // zero-width space becomes one space. Every "-\n" insertion adds one character, so
                // subtracting linesJumped maps a position in sb back to mStage1InputText. Only
                // soft hyphens start a break attempt here; zero-width spaces do not.
                if (mStage1InputText.charAt(lineEnd - linesJumped) == SHY_UNICODE) {
                    SpannableStringBuilder backupText = new SpannableStringBuilder(out);
                    boolean lineFound = false;
                    do {
                        // Try breaking the line after a printed hyphen
                        sb.replace(lineEnd, lineEnd+1, "-\n");
                        linesJumped++;
                        AbsoluteSizeSpan[] spans = sb.getSpans(lineEnd, lineEnd + 1, AbsoluteSizeSpan.class);
                        if (spans.length > 0) {
                            sb.removeSpan(spans[0]);
                        }
                        lineLayout = createLayout(out);
                        int lineStart = lineLayout.getLineStart(i);
                        int newLineEnd = lineLayout.getLineEnd(i) - 1;
                        // Line i must still end at or after the inserted "\n". If it ends sooner,
                        // the printed hyphen does not fit within the line width, so the insertion
                        // is undone.
                        if (newLineEnd >= lineEnd + 1) {
                            lineFound = true;
                            i++;
                        } else {
                            // Use the copied sb to revert StringBuilder state
                            sb = new SpannableStringBuilder(backupText);
                            out = sb;
                            // Undoes the increment for the reverted insertion so the offset
                            // matches backupText again.
                            linesJumped--;
                            int j = newLineEnd;
                            for (; j >= lineStart; j--) {
                                // The backward scan starts from where line i ends now. If the same
                                // soft hyphen is found again, the line is accepted as it is. An
                                // earlier soft hyphen becomes the new lineEnd for another "-\n"
                                // attempt.
                                if (mStage1InputText.charAt(j - linesJumped) == SHY_UNICODE) {
                                    if (lineEnd == j) {
                                        lineFound = true;
                                        i++;
                                    } else {
                                        lineEnd = j;
                                    }
                                    break;
                                }
                                if (mStage1InputText.charAt(j - linesJumped) == ' ') {
                                    // A space becomes a plain line break with no hyphen. This
                                    // keeps the length, so linesJumped is unchanged.
                                    sb.replace(j, j + 1, "\n");
                                    spans = sb.getSpans(j, j + 1, AbsoluteSizeSpan.class);
                                    if (spans.length > 0) {
                                        sb.removeSpan(spans[0]);
                                    }
                                    lineLayout = createLayout(out);
                                    i++;
                                    lineFound = true;
                                    break;
                                }
                            }
                            // No soft hyphen or space was found on line i. The text is left
                            // unbroken there and processing moves to the next line.
                            if (j < lineStart) {
                                // No break position found on this line, move on to the next one
                                lineLayout = createLayout(out);
                                i++;
                                break;
                            }
                        }
                    } while (!lineFound);
                } else {
                    i++;
                }
            }
            if (!TextUtils.equals(out, in)) {
                mOnLayoutChangedText = true;
            }
        }
        return out;
    }

    /**
     * Force measure and layout by reusing the last measure specs and the current bounds.
     */
    private void forceMeasureAndLayout() {
        try {
            // The flag stops measure and layout from re-entering requestLayout. Before the first
            // onMeasure both specs are 0, which encodes UNSPECIFIED with size 0.
            mInForceMeasureAndLayout = true;
            // Recalc the measure immediately
            measure(mMeasureWidthSpec, mMeasureHeightSpec);
            layout(getLeft(), getTop(), getRight(), getBottom());
        } finally {
            mInForceMeasureAndLayout = false;
        }
    }

    @Override
    public void requestLayout() {

        // Do NOT request a layout if are doing a forced layout or onMeasure()
        // layout as
        // the onMeasure will cause the layout and then continue with a
        // slight-differently
        // formatted string and drive us into a infinite loop
        if (!mInForceMeasureAndLayout && !mInOnMeasure) {
            // Optimisation to avoid calling the superclass requestLayout
            // when the text change cannot affect the size of the view.

            // For this optimisation to work, we need to correctly check if
            // the size of the view could possibly change. This is not easily
            // done via layout params alone. Therefore measure the text
            // clearance required and compare to the last size clearance
            final CharSequence lastText = mTextOnLastLayout;
            final CharSequence newText = super.getText();
            final float lastTextSize = mTextSizeOnLastLayout;

            // Layout requests made during setText are filtered, because the text changes on every
            // reprocessing pass. Requests from other sources always go to the superclass.
            if (mInSetText) {
                boolean skipRequestLayout = true;
                try {
                    // Recorded before comparing, so setting equal text again returns without a
                    // layout request.
                    mTextOnLastLayout = newText;
                    if (!TextUtils.equals(lastText, newText)) {
                        final Paint labelPaint = getPaint();
                        if (labelPaint != null && newText != null) {
                            // note: may not be accurate with RTL and custom measurer chars
                            final float newLayoutWidth = labelPaint.measureText(newText.toString());
                            mTextSizeOnLastLayout = newLayoutWidth;

                            // Tolerance to ignore tiny painting differences
                            if (Math.abs(lastTextSize - newLayoutWidth) < 0.001f) {
                                // The starting value -1 never matches a measured width, so the
                                // first text after a reset is always compared fully. A return here
                                // still runs the finally block.
                                return;
                            }

                        }

                        final ViewGroup.LayoutParams lp = getLayoutParams();
                        // Wrap-content width (or no params yet) means the view width follows the
                        // text, so a changed text width always needs a layout.
                        if (lp == null || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            skipRequestLayout = false;
                        } else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT
                                || lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {

                            // we need to check if the wrapped text height
                            // could have increased

                            final Layout tvLayout = getLayout();
                            if (tvLayout == null) {
                                return;
                            }

                            // With a fixed width the view can only grow vertically. The same
                            // wrapped height as before setText means nothing needs to move.
                            if (mTextLastLayoutHeight == tvLayout.getHeight()) {
                                return;
                            }

                            skipRequestLayout = false;
                        } else {
                            // A fixed width and height cannot change with the text, so the request
                            // is dropped.
                            return;
                        }
                    } else {
                        return;
                    }
                } finally {
                    // A skipped request with no layout would leave getText, getBaseline and
                    // drawing without a layout, so measure and layout happen right away.
                    if (skipRequestLayout && getLayout() == null) {
                        // Skipping the layout request while there is no layout yet
                        // would leave getText() and getBaseline() without one, so
                        // measure and layout right away
                        forceMeasureAndLayout();
                    }
                }
            } else {
                // Any other layout request invalidates the cached text, width and height, so the
                // next setText compares from scratch.
                mTextOnLastLayout = null;
                mTextSizeOnLastLayout = NO_LAST_SIZE;
                mTextLastLayoutHeight = NO_LAST_LAYOUT_HEIGHT;
            }
            super.requestLayout();
        }

    }

    @Override
    public int getBaseline() {
        // Drawing into a throwaway canvas makes the superclass create a layout so the baseline can
        // be computed.
        if (getLayout() == null) {
            // Layout has not been calculated for the TextView so prompt it to draw
            draw(createCanvas(1, 1));
        }
        return super.getBaseline();
    }
}
