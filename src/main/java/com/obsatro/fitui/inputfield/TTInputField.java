/*
 * Provides an EditText whose styled attributes set its colors, font, keyboard action, input type,
 * length limit and a background made of a fill plus a bottom line. The constructor turns the
 * attributes into drawables and then calls updateBackground, which wraps the chosen fill and line
 * in a fresh BackgroundDrawable. Touch-down, focus changes and setMode rebuild that background the
 * same way. Editor actions, from the listener or from a released Enter key, go through
 * handleEditorAction to a shared SoftInputManager, which can hide or show the keyboard on the main
 * looper. The length limit and the read-only range each keep one filter field, and
 * applyInputFilters merges whichever are set into the field's filter array.
 */
package com.obsatro.fitui.inputfield;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Input field go with soft input keyboard.
 *
 * Aside from the members and methods declared here, this class provides the behaviour of
 * {@link EditText}
 */
public class TTInputField extends EditText implements TTInputFieldInterface {

    private static final String TAG = "TTInputField";
	
    /**
     * Bottom line thickness in pixels, read once from the attributes (0 when absent) and passed to
     * every BackgroundDrawable that updateBackground builds.
     */
    private float mBgLineHeight;

    /**
     * When true, focus and text changes push the Enter key enabled state to TTKeyboardHelper; it
     * is read from the attributes and is false by default.
     */
    private boolean mControlEnterKey;
    /**
     * Tracks whether the text is non-empty; onTextChanged sets it, and onFocusChanged replays it
     * to TTKeyboardHelper when focus is gained.
     */
    private boolean mEnterKeyEnabled = true;
    private boolean mHideSoftInputOnAction = true;
	/**
	 * Fill for normal highlight mode: the view's own background, or a pressed/normal color list
	 * when a pressed color attribute is set.
	 */
	private Drawable mBackgroundDrawable;
	/**
	 * Fill for highlight mode; it starts as mBackgroundDrawable and becomes a focused/normal color
	 * list when a focused color attribute is set.
	 */
	private Drawable mBackgroundDrawableHighlight;
	private Drawable mLineDrawableNormal;
	// Warning Drawable
	private Drawable mLineDrawableWarn;
	// Highlight Drawable
	private Drawable mLineDrawableHighlight;

	/**
	 * Cached because getHighlightTextColor returns this value instead of reading it back from the
	 * view.
	 */
	private int mHighlightTextColor;
	private InputAction mInputAction;
	private InputFieldType mType;
	private int mMaxLength;

    /**
     * Handed to SoftInputManager.getInstance, which keeps the manager from its first call.
     */
    private InputMethodManager mInputMethodManager;
    /**
     * Set by setUnmodifiableRange, while mMaxLengthInputFilter is set by setMaxLength;
     * applyInputFilters combines whichever of the two is non-null.
     */
    private InputFilter mUnmodifiableRangeInputFilter;
    private InputFilter mMaxLengthInputFilter;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TTInputField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The listener field is initialised in its declaration, which runs right after super(), so
        // it is already non-null here.
        setOnEditorActionListener(mActionListener);
        
		// Values come from the XML attributes, then from the defStyle theme attribute; each getter
		// below falls back to the value the view already has.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TTInputField, defStyle, 0);

		int textColor = a.getColor(R.styleable.TTInputField_ttinputfield_textColor, getTextColor());
		setTextColor(textColor);

		int highlightColor = a.getColor(
				R.styleable.TTInputField_ttinputfield_highlightTextColor, getHighlightTextColor());
		setHighlightTextColor(highlightColor);

        int helpTextColor = a.getColor(R.styleable.TTInputField_ttinputfield_helpTextColor, getHintTextColor());
        setHintTextColor(helpTextColor);

		float textSize = a.getDimension(R.styleable.TTInputField_ttinputfield_textSize, getTextSize());
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// A maxLength of 0, the default, leaves no length filter installed.
		int maxLength = a.getInt(R.styleable.TTInputField_ttinputfield_maxLength, 0);
		if (maxLength != 0) {
			setMaxLength(maxLength);
		}

		// Starts from the background the base EditText set, so the field keeps it unless a pressed
		// color is styled.
		mBackgroundDrawable = getBackground();

		// StateListDrawable picks the first matching entry, so the pressed state must be added
		// before the wild card, which matches every state.
		StateListDrawable backgroundPressedStateListDrawable = new StateListDrawable();
		// Integer.MIN_VALUE marks an absent attribute; only when a value is given is the
		// pressed/normal pair built, with white as the default normal color.
		int pressedColor = a.getColor(
				R.styleable.TTInputField_ttinputfield_inputFieldBackgroundColorPressed, Integer.MIN_VALUE);
		if (pressedColor != Integer.MIN_VALUE) {
			backgroundPressedStateListDrawable.addState(
					new int[] { android.R.attr.state_pressed }, new ColorDrawable(
							pressedColor));
			int normalColor = a.getColor(R.styleable.TTInputField_ttinputfield_inputFieldBackgroundColor, 
					Color.WHITE);
			backgroundPressedStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(
					normalColor));

			mBackgroundDrawable = backgroundPressedStateListDrawable;
		}

		// Background for highlight mode
		mBackgroundDrawableHighlight = mBackgroundDrawable;
		StateListDrawable backgroundHighlightStateListDrawable = new StateListDrawable();
		int highlightStateColor = a.getColor(
				R.styleable.TTInputField_ttinputfield_inputFieldBackgroundColorFocused, Integer.MIN_VALUE);
		if (highlightStateColor != Integer.MIN_VALUE) {
			backgroundHighlightStateListDrawable.addState(new int[] { android.R.attr.state_focused },
							new ColorDrawable(highlightStateColor));

			int normalColor = a.getColor(R.styleable.TTInputField_ttinputfield_inputFieldBackgroundColor, 
			        Color.WHITE);
			backgroundHighlightStateListDrawable.addState(StateSet.WILD_CARD, 
			        new ColorDrawable(normalColor));

			mBackgroundDrawableHighlight = backgroundHighlightStateListDrawable;
		}

		// Line Normal
		StateListDrawable lineStateListDrawable = new StateListDrawable();

		// Pressed color
		int lineColor = a.getColor(R.styleable.TTInputField_ttinputfield_lineColorPressed,
		        Integer.MIN_VALUE);
		// Entries are tried in the order added: pressed, then focused, then disabled, then the
		// default. A field that is both pressed and focused therefore shows the pressed color.
		if (lineColor != Integer.MIN_VALUE) {
			lineStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(lineColor));
		}

		// Highlight color
		int lineHightLightStateColor = a.getColor(R.styleable.TTInputField_ttinputfield_lineColorFocused,
		        Integer.MIN_VALUE);
		if (lineHightLightStateColor != Integer.MIN_VALUE) {
			lineStateListDrawable.addState(new int[] { android.R.attr.state_focused },
					new ColorDrawable(lineHightLightStateColor));
		}

		// Disable mode
		int lineDisableStateColor = a.getColor(R.styleable.TTInputField_ttinputfield_lineColorDisabled,
		        Integer.MIN_VALUE);
		if (lineDisableStateColor != Integer.MIN_VALUE) {
			// The negated attribute id matches any state set lacking state_enabled, which means a
			// disabled view.
			lineStateListDrawable.addState(new int[] { -android.R.attr.state_enabled },
							new ColorDrawable(lineDisableStateColor));
		}

		// Normal color
		int noramlColor = a.getColor(R.styleable.TTInputField_ttinputfield_lineColor, Color.WHITE);
		lineStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(noramlColor));
		mLineDrawableNormal = lineStateListDrawable;
		// Highlight mode shares the normal line list, which already carries the focused color.
		mLineDrawableHighlight = lineStateListDrawable;

		// The warn line uses one color for every state, red when no attribute is given.
		StateListDrawable lineWarnStateListDrawable = new StateListDrawable();
		int warnColor = a.getColor(R.styleable.TTInputField_ttinputfield_lineColorWarn,
				Color.RED);
		lineWarnStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(warnColor));
		mLineDrawableWarn = lineWarnStateListDrawable;

		// Bg div height
		mBgLineHeight = a.getDimension(R.styleable.TTInputField_ttinputfield_lineHeight, 0f);

		// Needs every drawable above to be assigned first; it installs the initial background.
		updateBackground(InputFieldMode.NORMAL,
				InputFieldHighlightMode.NORMAL);

		int typeFaceIndex = a.getInteger(R.styleable.TTInputField_ttinputfield_typeface, 0);
		// Only the values 0 and 1 are accepted; any other typeface index aborts construction.
		switch (typeFaceIndex) {
		case 0:
			setTypeface(Typefaces.get(getContext(),
					Typefaces.Font.GOTHAM));
			break;
		case 1:
			setTypeface(Typefaces.get(getContext(),
					Typefaces.Font.GOTHAM_BOLD));
			break;
		default:
			throw new IllegalArgumentException("UnKnown font type! :"
					+ typeFaceIndex);
		}

		// The attribute integer indexes the enum in declaration order; a value outside that range
		// throws ArrayIndexOutOfBoundsException.
		InputAction inputAction = InputAction.values()[a.getInteger(
				R.styleable.TTInputField_ttinputfield_inputAction, 0)];
		setInputAction(inputAction);

		InputFieldType type = InputFieldType.values()[a.getInteger(
				R.styleable.TTInputField_ttinputfield_inputType, 0)];
		setInputFieldType(type);

        mControlEnterKey = a.getBoolean(R.styleable.TTInputField_ttinputfield_controlEnterKey, false);

		// Called only after every attribute has been read, because a TypedArray must not be used
		// after recycle.
		a.recycle();

		// No extra spacing is added, and each line height is multiplied by 1.25.
		setLineSpacing(0, 1.25f);
        
        // Disable select all on focus by default.
        setSelectAllOnFocus(false);
	}

	public TTInputField(Context context) {
		// Passes a null AttributeSet, so every attribute comes from the style or from the built-in
		// defaults.
		this(context, null);
	}

	public TTInputField(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.ttInputFiledStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case android.view.MotionEvent.ACTION_DOWN: {
			// Every touch-down resets the background to the normal fill and line, which also drops
			// a warn line set earlier by setMode.
			updateBackground(InputFieldMode.NORMAL,
					InputFieldHighlightMode.NORMAL);
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setTextColor(int color) {
        super.setTextColor(color);
	}

    /**
     * Returns the color of the text. If multiple colors are used to display the text, the default color is returned.
     *
     * @return
     * @see EditText#getTextColors()
     */
	@Override
	public int getTextColor() {
        ColorStateList colorStateList = super.getTextColors();
		// Returns the color of the default state, or white when no list is set.
		return colorStateList != null ? colorStateList.getDefaultColor() : Color.WHITE;
	}

    /**
     * Returns the color for the hint presented when the EditField is empty. If multiple colors are used to display the
     * text, the default color is returned.
     *
     * @return
     * @see EditText#getHintTextColors()
     */
	@Override
	public int getHintTextColor() {
        ColorStateList colorStateList = super.getHintTextColors();
		return colorStateList != null ? colorStateList.getDefaultColor() : Color.WHITE;
	}

	@Override
	public void setInputFieldBackground(Background background) {		
		// Only this class's BackgroundDrawable is accepted, because the value is cast to it for
		// setBackgroundDrawable.
		if(!(background instanceof BackgroundDrawable)) {
			throw new IllegalArgumentException("background");
		}
		
		setBackgroundDrawable((BackgroundDrawable) background);
	}

	/**
	 * Update the background with the background color and line color for the
	 * given modes, and switch the background of this EditText to a new
	 * {@link BackgroundDrawable}.
	 * 
	 * @param inputMode
	 *            Current Editing mode like normal and warn.
	 * @param highlightMode
	 *            Current focused state, which will affect the lineColor and background
	 *            color.
	 */
	private void updateBackground(InputFieldMode inputMode,
			InputFieldHighlightMode highlightMode) {

		// Each call creates a new wrapper that holds references to the shared state lists, so the
		// installed wrapper drives their state.
		BackgroundDrawable d = new BackgroundDrawable();

		// Set the background drawable
		switch (highlightMode) {
		case NORMAL: {
			d.mBackgroundDrawable = mBackgroundDrawable;
			break;
		}
		case HIGHLIGHT: {
			d.mBackgroundDrawable = mBackgroundDrawableHighlight;
			break;
		}
		default:
			throw new IllegalStateException("Not supported highlight Mode:"
					+ highlightMode.name());
		}

		// Set the lineDrawable
		switch (inputMode) {
		case NORMAL: {
			d.mLineDrawable = mLineDrawableNormal;
			break; 
		}
		case WARN: {
			d.mLineDrawable = mLineDrawableWarn;
			break;
		}
		default:
			throw new IllegalStateException("Not supported Input Mode:"
					+ inputMode.name());
		}
		// Highlight mode overrides the line chosen above, so WARN combined with HIGHLIGHT shows
		// the highlight line instead of the warn line.
		if (highlightMode.equals(InputFieldHighlightMode.HIGHLIGHT)) {
			d.mLineDrawable = mLineDrawableHighlight;
		}
		// mBgLineHeight is already in pixels, so COMPLEX_UNIT_PX passes it through unchanged.
		d.setLineHeight(TypedValue.COMPLEX_UNIT_PX, mBgLineHeight);

		setInputFieldBackground(d);
	}

	@Override
	public TTInputFieldInterface.Background getInputFieldBackground() {
		// The cast holds while the installed background is the BackgroundDrawable that
		// updateBackground sets.
		return (TTInputFieldInterface.Background) getBackground();
	}

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The base class sets the no-enter-action flag for multi-line input; clearing it lets the
        // keyboard show the action from imeOptions instead of a newline key.
        if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return inputConnection;
    }
    
	@Override
	public void setHighlightColor(int color) {
		/* Apply a fixed 30% opacity */
		int alpha = (76 << 24) | (color & 0x00ffffff);
		super.setHighlightColor(alpha);
	}

	@Override
	public void setInputAction(InputAction inputAction) {
		mInputAction = inputAction;
		// NO_EXTRACT_UI is always kept, so the keyboard does not switch to full-screen extract
		// mode; the action bits are ORed in.
		int imeOption = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		switch (mInputAction) {
		case SEARCH:
			imeOption |= EditorInfo.IME_ACTION_SEARCH;
			break;
		case SHOW_ALL:
			imeOption |= EditorInfo.IME_ACTION_NONE;
			break;
		case ADD:
		case RENAME:
		case SAVE:
		case REPORT:
			imeOption |= EditorInfo.IME_ACTION_DONE;
			break;
        // Any other action keeps only the no-extract flag, which leaves the action bits at 0.
        default:
			break;
		}
		setImeOptions(imeOption);
        // The private options come from TTKeyboardHelper for the same action.
        setPrivateImeOptions(TTKeyboardHelper.getPrivateImeOptionForAction(inputAction));
	}

	@Override
	public InputAction getInputAction() {
		return mInputAction;
	}

	@Override
	public void setInputFieldType(InputFieldType type) {
		mType = type;
		// inputField type means the keyboard that will pop up
		int inputTypeFlag = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		switch (type) {

		case NUMBER:
			inputTypeFlag = InputType.TYPE_CLASS_NUMBER;
			break;
		case EMAILADDRESS:
			inputTypeFlag |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case PASSWORD:
			inputTypeFlag |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case NUMERIC_PASSWORD:
			inputTypeFlag = InputType.TYPE_CLASS_NUMBER;
			inputTypeFlag = addNumberPasswordFlag(inputTypeFlag);
			break;
		case CAPITAL:
			inputTypeFlag |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		case MULTILINE:
			inputTypeFlag |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		default:
			break;
		}
		setInputType(inputTypeFlag);
		if (type == InputFieldType.PASSWORD) {
		}
	}

    private int addNumberPasswordFlag(int inputTypeFlag) {
		// TYPE_NUMBER_VARIATION_PASSWORD exists only from API 11, so older versions get a plain
		// number field.
		return (( Build.VERSION.SDK_INT < 11 ) ? inputTypeFlag : inputTypeFlag | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	@Override
	public InputFieldType getInputFieldType() {
		return mType;
	}

	/** {@inheritDoc}*/
	@Override
	public void setHighlightTextColor(int color) {
		// Calls the base method directly, bypassing the override above, so the color keeps its own
		// alpha.
		super.setHighlightColor(color);
		mHighlightTextColor = color;
	}

    /**
     * Returns the color of the text that is highlighted, e.g while copy or paste operations.
     *
     * @return
     */
	@Override
	public int getHighlightTextColor() {
		return mHighlightTextColor;
	}

	// fade the bottom edge only while text lies below the visible area
	@Override
	protected float getBottomFadingEdgeStrength() {
		// Compares the bottom of the last line with the inner height plus the scroll offset.
		// Example: height 100, paddings 10 and 10, scrollY 20 give 100; if the last line ends at
		// 120 the edge fades fully (1.0), otherwise not at all.
		int lineBottom = getLayout().getLineBottom(getLineCount() - 1);
		int view_bottomPadding = getHeight() - (getPaddingTop() + getPaddingBottom());
		int currentVisibleBottom = view_bottomPadding + getScrollY();
		return currentVisibleBottom < lineBottom ? 1.0f : 0.0f;
	}

	@Override
	protected int getFadeTop(boolean offsetRequired) {
		// The fade region starts at the top and spans the whole measured height.
		return 0;
	}

	@Override
	protected int getFadeHeight(boolean offsetRequired) {
		return getMeasuredHeight();
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Returning true for Enter on both down and up keeps the key from reaching the IME and the
		// base class.
		boolean r = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // the enter key is consumed here, the editor action is handled on release
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    // Only the key release triggers the action, so one press acts once.
                    handleEditorAction();
                }
                break;
            default:
                r = super.onKeyPreIme(keyCode, event);
                break;
        }
		return r;
	}

	private final OnEditorActionListener mActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
			// ignore key down events, handle the action otherwise
			if( event != null  && event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}

			// Reached for IME actions, whose event is null, and for key-up events; key-down was
			// consumed above without acting.
			handleEditorAction();
			return true;
		}};

	/**
	 * Handles an editor action, hiding the soft input if configured to do so.
	 */
	private void handleEditorAction() {
        if (mHideSoftInputOnAction) {
            // Calls doHideSoftInput once and directly, without the message queue and retries that
            // hideSoftInput uses.
            SoftInputManager.getInstance(mInputMethodManager).doHideSoftInput(this);
        }
	}

	@Override
	public float getFontSpacing() {
		return getPaint().getFontSpacing();
	}

	@Override
	public void setMaxLength(int maxLength) {
        // Zero or a negative value removes the length filter, while mMaxLength still stores the
        // value passed.
        if (maxLength > 0) {
            mMaxLengthInputFilter = new InputFilter.LengthFilter(maxLength);
        } else {
            mMaxLengthInputFilter = null;
        }
        // The filters are rebuilt from both fields, so changing the length keeps any read-only
        // range filter.
        applyInputFilters();
		mMaxLength = maxLength;
	}

	@Override
	public int getMaxLength() {
		return mMaxLength;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Outside touch mode, when navigating by keys, the highlight fill and line are used; in
		// touch mode the normal ones are. Either way the input mode is reset to NORMAL.
		updateBackground(InputFieldMode.NORMAL,
				isInTouchMode()  ?  InputFieldHighlightMode.NORMAL : InputFieldHighlightMode.HIGHLIGHT);
        if (mControlEnterKey) {
            if (focused) {
                // On gaining focus the state last computed by onTextChanged is re-applied; on
                // losing focus the helper state is cleared.
                TTKeyboardHelper.setEnterKeyEnabled(this, mEnterKeyEnabled);
            } else {
                TTKeyboardHelper.clearEnterKeyState(this);
            }
        }
	}

    /**
     * Chooses the NORMAL or WARN line; the highlight choice follows the same touch-mode rule as
     * onFocusChanged.
     */
    public void setMode(final InputFieldMode mode) {
        updateBackground(mode,
                isInTouchMode() ? InputFieldHighlightMode.NORMAL : InputFieldHighlightMode.HIGHLIGHT);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Enter is enabled only while the text is non-empty.
        mEnterKeyEnabled = text.length() > 0;
        if (mControlEnterKey) {
            TTKeyboardHelper.setEnterKeyEnabled(this, mEnterKeyEnabled);
        }
    }

    private void applyInputFilters() {
        // When neither filter is set the array is empty, which removes all filters, including any
        // set elsewhere through setFilters.
        List<InputFilter> inputFilters = new ArrayList<InputFilter>(2);
        if (mMaxLengthInputFilter != null)
            inputFilters.add(mMaxLengthInputFilter);
        if (mUnmodifiableRangeInputFilter != null)
            inputFilters.add(mUnmodifiableRangeInputFilter);
        setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
    }

    @Override
    public void setUnmodifiableRange(int start, int end) {
        // Equal start and end describe an empty range and remove the filter.
        if (start == end) {
            mUnmodifiableRangeInputFilter = null;
        } else {
            mUnmodifiableRangeInputFilter = new ReadOnlyRangeInputFilter(start, end);
        }
        applyInputFilters();
    }

    @Override
    public boolean getHideSoftInputOnAction() {
        return mHideSoftInputOnAction;
    }

    @Override
    public void setHideSoftInputOnAction(boolean hide) {
        mHideSoftInputOnAction = hide;
    }

    /**
     * The global visible rect of this field is disabled and always reported as not visible.
     */
    @Override
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
    	return false;
    }

	/**
	 * Background drawable combining a background and a bottom line.
	 */
	class BackgroundDrawable extends StateListDrawable implements Background {

		// lineDrawable
		private Drawable mLineDrawable = null;
		private Drawable mBackgroundDrawable;
		private float mLineHeight;
		/**
		 * Used only below API 14, together with the paint and canvas below: the line is drawn into
		 * this 1x1 bitmap to sample its color.
		 */
		private Bitmap mLineBitmap = null;
		private Paint mLinePaint = null;
		private Canvas mLineCanvas = null;

		public BackgroundDrawable() {
			if(Build.VERSION.SDK_INT < 14) {
				mLinePaint = new Paint();
				mLineCanvas = new Canvas();
				mLineBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				mLineCanvas.setBitmap(mLineBitmap);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			if (mBackgroundDrawable != null) {
				mBackgroundDrawable.draw(canvas);
			}
			if (mLineDrawable != null) {
				// Below API 14 a ColorDrawable line is drawn into the 1x1 bitmap, its pixel is
				// read, and only the line bounds are filled with that color; otherwise the line
				// draws itself.
				if(Build.VERSION.SDK_INT < 14 && 
						(mLineDrawable.getCurrent() instanceof ColorDrawable)) {
					mLineDrawable.draw(mLineCanvas);
					mLinePaint.setColor(mLineBitmap.getPixel(0, 0));
					canvas.drawRect(mLineDrawable.getBounds(), mLinePaint);
				} else {
					mLineDrawable.draw(canvas);
				}
			}
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			if (mBackgroundDrawable != null) {
				mBackgroundDrawable.setBounds(bounds);
			}
			if (mLineDrawable != null) {
				// The line covers the bottom mLineHeight pixels. Example: bounds 200x48 with a
				// line height of 2 give the rect (0,46,200,48).
				mLineDrawable.setBounds(0, (int) (bounds.height() - mLineHeight),
						bounds.width(), bounds.height());
			}
		}


		@Override
		protected boolean onStateChange(int[] stateSet) {
			boolean changed = false;
			if (mBackgroundDrawable != null) {
				// Uses the enclosing view's drawable state instead of stateSet, so both parts
				// follow the EditText's pressed, focused and enabled state.
				changed |= mBackgroundDrawable.setState(getDrawableState());
			}
			if (mLineDrawable != null) {
				changed |= mLineDrawable.setState(getDrawableState());
			}
			if (changed) {
				// Calls the enclosing view's invalidate to force a redraw.
				invalidate();
			}
			return changed;
		}


		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setLineHeight(int unit, float size) {

			// Uses the enclosing view's context, with system resources as the fallback when it is
			// null.
			Context c = getContext();
			Resources r;
			if (c == null) {
				r = Resources.getSystem();
			} else {
				r = c.getResources();
			}
			// COMPLEX_UNIT_PX passes the size through unchanged; with DIP, a size of 2 at density
			// 1.5 gives 3 pixels.
			mLineHeight = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
			update();
		}

		@Override
		public float getLineHeight() {
			return mLineHeight;
		}

		@Override
		public void setColor(int color) {
			// Replaces the fill for this wrapper only; update then applies state and bounds so the
			// new drawable is sized before it draws.
			mBackgroundDrawable = new ColorDrawable(color);
			update();
		}

		@Override
		public void setColorResource(int colorRes) {
			mBackgroundDrawable = getResources().getDrawable(colorRes);
			update();
		}

		@Override
		public void setLineColor(int lineColor) {
			mLineDrawable = new ColorDrawable(lineColor);
			update();
		}

		@Override
		public void setLineColorResource(int lineColorRes) {
			mLineDrawable = getResources().getDrawable(lineColorRes);
			update();
		}

		private void update() {
			// A newly assigned drawable has no bounds until onBoundsChange sets them, so both
			// steps run after every change.
			onStateChange(getDrawableState()); // applies states to background
			onBoundsChange(getBounds()); // formats background images to fit
			// current view
		}

	}

    /*package*/ static class SoftInputManager {

        private static final String TAG = "SoftInputManager";

        /**
         * Created lazily once; later calls return the first instance and ignore their argument.
         */
        public static SoftInputManager getInstance(InputMethodManager imm) {
            if (sInstance == null)
                sInstance = new SoftInputManager(imm);
            return sInstance;
        }

        private SoftInputManager(InputMethodManager imm) {
            mInputMethodManager = imm;
        }

        private boolean doShowSoftInput(EditText et) {
            return mInputMethodManager.showSoftInput(et, 0);
        }

        void showSoftInput(EditText et) {
            // Resets the retry count and drops any queued show or hide, so only the latest request
            // runs.
            mRetryCount = 0;
            mHandler.removeMessages(HIDE_SOFTINPUT_MSG);
            mHandler.removeMessages(SHOW_SOFTINPUT_MSG);
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_SOFTINPUT_MSG, et));
        }

        private boolean doHideSoftInput(EditText et) {
            return mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        void hideSoftInput(EditText et) {
            mRetryCount = 0;
            mHandler.removeMessages(HIDE_SOFTINPUT_MSG);
            mHandler.removeMessages(SHOW_SOFTINPUT_MSG);
            mHandler.sendMessage(mHandler.obtainMessage(HIDE_SOFTINPUT_MSG, et));
        }

        static final int HIDE_SOFTINPUT_MSG = 101;
        static final int SHOW_SOFTINPUT_MSG = 102;

        static final int RETRY_LIMIT = 5;
        int mRetryCount = 0;

        /**
         * Bound to the main looper, so show and hide run on the UI thread whichever thread posts
         * the request.
         */
        final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != HIDE_SOFTINPUT_MSG && msg.what != SHOW_SOFTINPUT_MSG)
                    return false;
                EditText et = (EditText) msg.obj;
                // attempt show/hide
                boolean success = (msg.what == HIDE_SOFTINPUT_MSG) ? doHideSoftInput(et) :
                        doShowSoftInput(et);
                // if doHide/doShow fails: retry up to RETRY_LIMIT times
                if (!success && ++mRetryCount < RETRY_LIMIT) {
                    // Re-posts the same request. The counter reaches 5 after the fifth failure, so
                    // there are at most five attempts per request.
                    mHandler.sendMessage(mHandler.obtainMessage(msg.what, et));
                }
                return true;
            }
        });
        
        private static SoftInputManager sInstance;
        final InputMethodManager mInputMethodManager;
    }

	/**
	 * Special filter which denies edits touching the mStart to mEnd range.
	 */
	private final class ReadOnlyRangeInputFilter implements InputFilter {

		private final int mStart;
		private final int mEnd;

		/**
		 * Create a new instance.
		 * 
		 * @param start
		 *            First position of the read-only range.
		 * @param end
		 *            Last position of the read-only range.
		 */
		ReadOnlyRangeInputFilter(int start, int end) {
			mStart = start;
			mEnd = end;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			// The overlap test includes both ends. Returning the current text of dstart..dend
			// rejects the edit, and returning null accepts it. Example: with range 0..3, typing at
			// dstart=dend=3 is refused, while typing at 4 is accepted.
			return (dstart <= mEnd && dend >= mStart) ? getText().subSequence(dstart, dend) : null;
		}
	}

}
