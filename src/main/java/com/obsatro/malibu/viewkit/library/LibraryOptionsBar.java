/*
 * Bar of actions for selected library items. It inflates its own layout, sends clicks on its three
 * action buttons to an OnActionConfirmedListener, and uses a close button that hides the bar and
 * tells an OnOptionsBarClosedListener. The action buttons start disabled and are turned on only
 * while updateSelectedItemsNumber reports a positive count; the same call sets the count label.
 * When built from XML, attributes may replace each button's image and set its visibility. Either
 * listener may be left unset, in which case the matching clicks only do their local work.
 */
package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;
import com.obsatro.malibu.viewkit.R;

/**
 * Represents action bar which contains options for specific item
 */
public class LibraryOptionsBar extends RelativeLayout {

    private LinearLayout mOptionsBarButtonsHolder;
    private ImageView mFirstButton;
    private ImageView mSecondButton;
    private ImageView mThirdButton;
    private ImageView mCloseOptionsBarButton;
    private TextView mSelectedItemCountLabel;

    /**
     * Last value given to updateSelectedItemsNumber; it is only used to fill the label.
     */
    private int mNumberOfSelectedItems = 0;

    /**
     * May stay null; each click handler checks it before calling.
     */
    private OnActionConfirmedListener mOnActionConfirmedListener;
    private OnOptionsBarClosedListener mOnOptionsBarClosedListener;

    public LibraryOptionsBar(Context context) {
        super(context);
        init(context, null);
    }

    public LibraryOptionsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LibraryOptionsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflates with this view as root, so the layout's views become children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.options_bar, this);

        // Gives the bar an opaque white background, so content underneath does not show through.
        setBackgroundResource(android.R.color.white);

        setClickable(true); // consumes touches so views below the options bar are not clickable

        mOptionsBarButtonsHolder = (LinearLayout) findViewById(R.id.lyt_options_bar_buttons_holder);
        mSelectedItemCountLabel = (TextView) findViewById(R.id.lbl_item_count);
        // Sets the count label to a monospaced bold typeface from the shared Typefaces helper.
        mSelectedItemCountLabel.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));

        mFirstButton = (ImageView) findViewById(R.id.btn_options_bar_first);
        // Forwards the click to the listener; while the buttons are disabled, with no selection,
        // no clicks are delivered.
        mFirstButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnActionConfirmedListener != null) {
                            mOnActionConfirmedListener.onFirstButtonAction();
                        }
                    }
                }
        );

        mSecondButton = (ImageView) findViewById(R.id.btn_options_bar_second);
        mSecondButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnActionConfirmedListener != null) {
                            mOnActionConfirmedListener.onSecondButtonAction();
                        }
                    }
                }
        );

        mThirdButton = (ImageView) findViewById(R.id.btn_options_bar_third);
        mThirdButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnActionConfirmedListener != null) {
                            mOnActionConfirmedListener.onThirdButtonAction();
                        }
                    }
                }
        );

        mCloseOptionsBarButton = (ImageView) findViewById(R.id.btn_options_bar_close);
        mCloseOptionsBarButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through closeOptionsBar, so hiding the bar and notifying the
                        // listener always happen together.
                        closeOptionsBar();
                    }
                }
        );

        // Only views inflated from XML have attrs; the one-argument constructor passes null, so
        // the layout's own images and visibilities are kept.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.LibraryOptionsBar,
                    0, 0
            );

            // Recycled in finally so that the TypedArray is released even if reading an attribute
            // throws.
            try {
                // A null drawable means the attribute was not set, and the layout's default image
                // stays.
                Drawable firstButtonDrawable = a.getDrawable(R.styleable.LibraryOptionsBar_firstButtonImage);
                if (firstButtonDrawable != null) {
                    mFirstButton.setImageDrawable(firstButtonDrawable);
                }
                Drawable secondButtonDrawable = a.getDrawable(R.styleable.LibraryOptionsBar_secondButtonImage);
                if (secondButtonDrawable != null) {
                    mSecondButton.setImageDrawable(secondButtonDrawable);
                }
                Drawable thirdButtonDrawable = a.getDrawable(R.styleable.LibraryOptionsBar_thirdButtonImage);
                if (thirdButtonDrawable != null) {
                    mThirdButton.setImageDrawable(thirdButtonDrawable);
                }

                // Each visibility attribute defaults to View.VISIBLE and is passed through
                // ViewUtil's converter to get the value given to setVisibility.
                mFirstButton.setVisibility(ViewUtil.getAndroidVisibilityFromTomTom(context, a.getInt(R.styleable.LibraryOptionsBar_firstButtonVisibility, View.VISIBLE)));
                mSecondButton.setVisibility(ViewUtil.getAndroidVisibilityFromTomTom(context, a.getInt(R.styleable.LibraryOptionsBar_secondButtonVisibility, View.VISIBLE)));
                mThirdButton.setVisibility(ViewUtil.getAndroidVisibilityFromTomTom(context, a.getInt(R.styleable.LibraryOptionsBar_thirdButtonVisibility, View.VISIBLE)));
            } finally {
                a.recycle();
            }
        }

        // Starts with nothing selected, so the actions stay disabled until a positive count
        // arrives.
        enableActionButtons(false);
    }

    private void enableActionButtons(boolean isEnabled) {
        mFirstButton.setEnabled(isEnabled);
        mSecondButton.setEnabled(isEnabled);
        mThirdButton.setEnabled(isEnabled);
    }

    /**
     * Hides the bar with GONE and then notifies the listener; the selected count and button state
     * are left as they were.
     */
    public void closeOptionsBar() {
        LibraryOptionsBar.this.setVisibility(GONE);
        if (mOnOptionsBarClosedListener != null) {
            mOnOptionsBarClosedListener.onOptionsBarClosed();
        }
    }

    /**
     * These setters take View visibility constants directly, with no conversion as in the XML
     * path.
     */
    public void setFirstButtonVisibility(int visibility) {
        mFirstButton.setVisibility(visibility);
    }

    public void setSecondButtonVisibility(int visibility) {
        mSecondButton.setVisibility(visibility);
    }

    public void setThirdButtonVisibility(int visibility) {
        mThirdButton.setVisibility(visibility);
    }

    private void showOptionButtons() {
        mOptionsBarButtonsHolder.setVisibility(VISIBLE);
        mCloseOptionsBarButton.setVisibility(VISIBLE);
    }

    /**
     * For example, 3 enables all three actions and shows "3"; 0 or a negative number disables them
     * and clears the label.
     */
    public void updateSelectedItemsNumber(int numberOfSelectedItems) {
        mNumberOfSelectedItems = numberOfSelectedItems;

        if (numberOfSelectedItems > 0) {
            enableActionButtons(true);
            mSelectedItemCountLabel.setText(String.valueOf(mNumberOfSelectedItems));
        } else {
            enableActionButtons(false);
            mSelectedItemCountLabel.setText("");
        }
    }

    public void setOnActionConfirmedListener(OnActionConfirmedListener onActionConfirmedListener) {
        mOnActionConfirmedListener = onActionConfirmedListener;
    }

    public void setOnOptionsBarClosedListener(OnOptionsBarClosedListener onOptionsBarClosedListener) {
        mOnOptionsBarClosedListener = onOptionsBarClosedListener;
    }

    /**
     * Each method matches one action button, in order, and is called only for a click while that
     * button is enabled.
     */
    public interface OnActionConfirmedListener {

        void onFirstButtonAction();

        void onSecondButtonAction();

        void onThirdButtonAction();
    }

    public interface OnOptionsBarClosedListener {

        void onOptionsBarClosed();
    }
}
