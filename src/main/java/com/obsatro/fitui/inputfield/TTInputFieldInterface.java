package com.obsatro.fitui.inputfield;

/**
 * InputFields offer a text input field with configurable appearance and behavior.
 * It can be used to let the user enter letters and numbers, e.g. to enter an email address or password.
 */
public interface TTInputFieldInterface {

    //--------------------------------------------------------------------
    // Value lists
    //--------------------------------------------------------------------
    public enum InputFieldType {
        DEFAULT,                    // Default input type
        MULTILINE,                  // Multi line input type
        PASSWORD,                   // Displays the input as * and register it as password on Android
        EMAILADDRESS,               // For entering an email address
        NUMBER,                     // Signed number
        NUMERIC_PASSWORD,           // Numeric password
        CAPITAL                     // All input fields are capitalized
    }

    /**
     * Describes whether the content is flagged, for example as invalid. It is a separate type from
     * InputFieldHighlightMode, which covers only the visual highlight.
     */
    public enum InputFieldMode {
        NORMAL,                     // Default mode
        WARN                        // Indicate that the field contains a warning (e.g. invalid input)
    }

    public enum InputFieldHighlightMode {
        NORMAL,                     // Default highlight mode (i.e. no highlight)
        HIGHLIGHT                   // Highlight mode: highlights the field (if supported)
    }

    /**
     * Each value is turned into a private IME option string by
     * TTKeyboardHelper.getPrivateImeOptionForAction. DEFAULT, SEARCH and WUW_PHRASE yield an empty
     * string there, so the keyboard gets no special action for them.
     */
    public enum InputAction {

        /**
         * Default enter action.
         */

        DEFAULT,
        /**
         * Search action.
         */

        SEARCH,
        /**
         * Add action.
         */

        ADD,
        /**
         * Show all action.
         */

        SHOW_ALL,
        /**
         * Rename action.
         */

        RENAME,
        /**
         * Coordinate action.
         */

        COORDINATE,
        /**
         * Save action.
         */

        SAVE,
        /**
         * Report action.
         */

        REPORT,
        /**
         * Wuw phrase action.
         */
        WUW_PHRASE
    }

    /**
     * Background of the field: a filled primary area plus a line along its bottom edge. Each color
     * has both a direct ARGB setter and a resource-id setter, so callers need not resolve
     * resources themselves.
     */
    public interface Background {

        /**
         * Sets the background color of the primary line.
         * 
         * @param color
         *            The background color.
         */
        public void setColor(int color);
        
        /**
         * Sets the background color of the primary line.
         * 
         * @param resid
         *            The resource id of the color.
         */
        public void setColorResource(int resid);
        
        /**
         * Sets the color of the bottom line
         * 
         * @param color
         *            The line color.
         */
        public void setLineColor(int color);
        
        /**
         * Sets the color of the bottom line
         * 
         * @param resid
         *            The resource id of the color.
         */
        public void setLineColorResource(int resid);

        /**
         * Sets the height of the line at the bottom of the background.
         * This can be interpreted as the border width.
         *
         * @param unit
         *            The desired dimension unit.
         * @param lineHeight
         *            The desired line height.
         *
         * @see android.util.TypedValue
         *
         */
        public void setLineHeight(int unit, float lineHeight);
        
        /**
         * Has no unit parameter, unlike setLineHeight(int, float). The unit of the returned value
         * is up to the implementation, so a value set in sp or dp need not read back unchanged.
         */
        public float getLineHeight();
    }

    //--------------------------------------------------------------------
    // Input attributes
    //--------------------------------------------------------------------
    /**
     * Sets the content type (keyboard) for the input field
     *
     * @param contentType
     *            The desired content type.
     */
    public void setInputFieldType(InputFieldType contentType);

    /**
     * Retrieves the content type of this input field
     * @return
     *            The currently configured content type.
     */
    public InputFieldType getInputFieldType();


    /**
     * Sets the background
     *
     * @param drawable
     *            The background.
     */
    public void setInputFieldBackground(Background drawable);
    
    /**
     * Retrieves the background
     * @return
     *            The current background.
     */
    public Background getInputFieldBackground();

    
    
    /**
     * Declares a span of the text, bounded by begin and end, that the user is not to change. The
     * interface fixes neither whether end is inclusive nor how a range outside the current text is
     * handled.
     */
    public void setUnmodifiableRange(int begin, int end);
    
    /**
     * Sets what should happen with the keyboard when the action button in the
     * keyboard is pressed. The possibilities are to show another keyboard or
     * hide the keyboard. If true is chosen the keyboard will be 
     * hidden, if false is chosen another keyboard will be shown.
     */
    public void setHideSoftInputOnAction(boolean hideSoftInputOnEnter);
    
    /**
     * Returns the value last passed to setHideSoftInputOnAction. True means the keyboard is hidden
     * when its action key is pressed.
     */
    public boolean getHideSoftInputOnAction();


    /**
     * Set the Action to be provided to a keyboard. This will add
     * {@link android.widget.TextView#setPrivateImeOptions(String)} as the
     * configuration of this InputField.
     *
     * @param inputFieldAction
     *            The InputFieldAction to set.
     */
    public void setInputAction(InputAction inputFieldAction);

    /**
     * Retrieves the action of this input field
     * @return
     *            The currently configured action.
     */
    public InputAction getInputAction();
    
    //--------------------------------------------------------------------
    // Text style
    //--------------------------------------------------------------------

    /**
     * Sets the text size of the input field. The recommended unit for this is sp
     * (see {@link android.util.TypedValue#COMPLEX_UNIT_SP}), as it takes the user defined
     * font size into account.
     *
     * @param unit
     *            The desired dimension unit.
     * @param size
     *            The desired size in the given units.
     *
     * @see android.util.TypedValue
     */
    public abstract void setTextSize(int unit, float size);

    /**
     * Returns the size, in pixels, of the text for this input field.
     * <p>
     * This is the size of the field's text in pixels and depends solely on the
     * size of the font.
     *
     * @return The text size of this input field in pixels.
     */
    public abstract float getTextSize();

    /**
     * Returns the color used to draw the input text.
     *
     * @return The current text color of this input field in ARGB-format.
     */
    public abstract int getTextColor();

    /**
     * Sets the color the input text should be drawn with.
     *
     * @param color The color in which the text should be drawn, in ARGB-style.
     */
    public abstract void setTextColor(int color);

    /**
     * Returns the color used to draw the highlighted text.
     *
     * @return The current highlighted text color of this input field in ARGB-format.
     */
    public abstract int getHighlightTextColor();

    /**
     * Sets the color for text to be highlighted with
     *
     * @param color
     *            The color with which the text should be highlighted.
     */
    public abstract void setHighlightTextColor(int color);

    /**
     * Returns the color used to draw the hint-text.
     *
     * @return The current hint text color in ARGB-format.
     */
    public abstract int getHintTextColor();

    /**
     * Sets the color the hint-text should be drawn with
     *
     * @param color
     *            The color in which the hint text should be drawn, in ARGB-style.
     */
    public abstract void setHintTextColor(int color);

    /**
     * Returns the font-spacing between the characters within the input-field.
     *
     * @return The current font-spacing for this input field.
     */
    public abstract float getFontSpacing();

    /**
     * Sets the maximum number of characters that are allowed in the input field.
     *
     * @param maxChars
     *               Maximum number of characters.
     */
    public abstract void setMaxLength(int maxChars);

    /**
     * Returns the maximum number of characters that are allowed in the input field.
     *
     * @return This returns the maximum number of characters that this input field allows.
     */
    public abstract int getMaxLength();

}
