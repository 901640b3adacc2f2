/*
 * Shows a full-screen numeric keypad that collects an eight-digit PIN into eight text indicators
 * and hands the finished code to the hosting PairingActivity. newInstance stores the display type
 * in the arguments, and the setArguments override copies it into mType. mType picks the title text
 * and the indicator line drawables. Each digit key writes into the indicator at the cursor
 * mCurrentDigit and advances it, and the delete key steps the cursor back and clears that
 * indicator. The keys are enabled only between onResume and onPause, and once the eighth digit is
 * written the code is read back from the indicators, passed to the activity, and the dialog is
 * dismissed.
 */
package com.obsatro.malibu.gui.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obsatro.fitui.roundbutton.RoundButton;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.PairingActivity;

/**
 * Displays a dialog with a numeric keypad, and type digits for authentication
 */
public class PinDialogFragment extends DialogFragment {

    /**
     * Display type enum
     */
    public static enum Type {
        /**
         * Normal pin code type
         */
        NORMAL,
        /**
         * Error display type
         */
        ERROR;
    }

    /**
     * Display type key
     */
    public static final String ARGUMENT_DISPLAY_TYPE = "ARGUMENT_DISPLAY_TYPE";

    public static final String TAG = "PinDialogFragment";

    /**
     * Create a new instance
     */
    public static PinDialogFragment newInstance(Type type) {
        final Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_DISPLAY_TYPE, type);

        final PinDialogFragment fragment = new PinDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Length of the PIN; it sizes mAuthDigits, and the cursor reaching this value ends entry.
     */
    private static final int NUM_DIGITS = 8;

    /**
     * Set to NORMAL by the constructor, replaced by setArguments, and switched from ERROR back to
     * NORMAL by the first digit typed.
     */
    private Type mType;

    private ViewGroup mAuthDigitContainer;

    private RoundButton mBackButton;

    /**
     * Dynamically arranged text indicators, fixed 8 indicators
     */
    private TextView[] mAuthDigits = new TextView[NUM_DIGITS];

    private TextView mTitle;

    private Button mButton0;

    private Button mButton1;

    private Button mButton2;

    private Button mButton3;

    private Button mButton4;

    private Button mButton5;

    private Button mButton6;

    private Button mButton7;

    private Button mButton8;

    private Button mButton9;

    private ImageButton mButtonDel;

    /**
     * Running the current digit
     */
    private int mCurrentDigit = 0;

    public PinDialogFragment() {
        super();
        // Full-screen theme without a title bar; it is set in the constructor so it is in place
        // before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
        // Default used when the fragment is created without newInstance and setArguments is never
        // called.
        mType = Type.NORMAL;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_dialog_pin, container);

        // Kept so the whole indicator row can be asked to redraw after a key press.
        mAuthDigitContainer = (ViewGroup) view.findViewById(R.id.pin_container);

        mTitle = (TextView) view.findViewById(R.id.pin_fragment_title);
        mTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));
        mTitle.setIncludeFontPadding(false);

        // Array order is entry order: index i shows the (i+1)th typed digit, and getPinCode reads
        // the indicators back in this order.
        mAuthDigits[0] = (TextView) view.findViewById(R.id.digit0);
        mAuthDigits[1] = (TextView) view.findViewById(R.id.digit1);
        mAuthDigits[2] = (TextView) view.findViewById(R.id.digit2);
        mAuthDigits[3] = (TextView) view.findViewById(R.id.digit3);
        mAuthDigits[4] = (TextView) view.findViewById(R.id.digit4);
        mAuthDigits[5] = (TextView) view.findViewById(R.id.digit5);
        mAuthDigits[6] = (TextView) view.findViewById(R.id.digit6);
        mAuthDigits[7] = (TextView) view.findViewById(R.id.digit7);

        mButton0 = (Button) view.findViewById(R.id.key_0);
        mButton1 = (Button) view.findViewById(R.id.key_1);
        mButton2 = (Button) view.findViewById(R.id.key_2);
        mButton3 = (Button) view.findViewById(R.id.key_3);
        mButton4 = (Button) view.findViewById(R.id.key_4);
        mButton5 = (Button) view.findViewById(R.id.key_5);
        mButton6 = (Button) view.findViewById(R.id.key_6);
        mButton7 = (Button) view.findViewById(R.id.key_7);
        mButton8 = (Button) view.findViewById(R.id.key_8);
        mButton9 = (Button) view.findViewById(R.id.key_9);

        mButtonDel = (ImageButton) view.findViewById(R.id.key_del);

        // Each listener carries the character its key writes, so one listener class serves all ten
        // keys.
        mButton0.setOnClickListener(new NumericClickListener("0"));
        mButton1.setOnClickListener(new NumericClickListener("1"));
        mButton2.setOnClickListener(new NumericClickListener("2"));
        mButton3.setOnClickListener(new NumericClickListener("3"));
        mButton4.setOnClickListener(new NumericClickListener("4"));
        mButton5.setOnClickListener(new NumericClickListener("5"));
        mButton6.setOnClickListener(new NumericClickListener("6"));
        mButton7.setOnClickListener(new NumericClickListener("7"));
        mButton8.setOnClickListener(new NumericClickListener("8"));
        mButton9.setOnClickListener(new NumericClickListener("9"));

        mButtonDel.setOnClickListener(new DeleteClickListener());

        mBackButton = (RoundButton) view.findViewById(R.id.back_button);
        mBackButton.setImage(getActivity().getResources().getDrawable(R.drawable.ic_backbutton));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back is delegated to the activity's own back handling rather than only
                // dismissing this dialog.
                getActivity().onBackPressed();
            }
        });

        // Keys stay disabled until onResume, so no digit can be entered before the fragment is
        // resumed.
        setKeyPadEnabled(false);

        // Highlights the first indicator; in ERROR mode every indicator, this one included, gets
        // the same thin red line.
        setActivated(0);
        switch (mType) {
            case NORMAL:
                mTitle.setText(R.string.pin_title);
                break;

            case ERROR:
                mTitle.setText(R.string.pin_title_error);
                break;

            default:
                throw new IllegalStateException("Unknown type:" + mType);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause so the keys accept taps only while the fragment is resumed.
        setKeyPadEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setKeyPadEnabled(false);
    }

    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        // mType follows whatever type the bundle holds; newInstance always stores one.
        mType = (Type) args.getSerializable(ARGUMENT_DISPLAY_TYPE);
    }

    /**
     * Returning the current entered code
     */
    private String getPinCode() {
        // Concatenates the text of all eight indicators in order; it is only called after the
        // eighth digit, so each indicator holds one character and the result has eight.
        final StringBuilder sb = new StringBuilder(NUM_DIGITS);
        for (int counter = 0; counter < NUM_DIGITS; counter++) {
            sb.append(mAuthDigits[counter].getText().toString());
        }
        final String pin = sb.toString();
        // The log line leaves out the code itself.
        Logger.debug(TAG, "decoded auth code");
        return pin;
    }

    /**
     * Enabling /disabling the keypad
     */
    private void setKeyPadEnabled(final boolean enabled) {
        mButton0.setEnabled(enabled);
        mButton1.setEnabled(enabled);
        mButton2.setEnabled(enabled);
        mButton3.setEnabled(enabled);
        mButton4.setEnabled(enabled);
        mButton5.setEnabled(enabled);
        mButton6.setEnabled(enabled);
        mButton7.setEnabled(enabled);
        mButton8.setEnabled(enabled);
        mButton9.setEnabled(enabled);

        mButtonDel.setEnabled(enabled);
    }

    /**
     * Change the indicator to a new active position
     *
     * @param authDigitId new indicator id to activate
     */
    private void setActivated(int authDigitId) {
        final Drawable activeLine;
        final Drawable inactiveLine;

        // ERROR uses the thin red line for both states, so no indicator stands out until the first
        // digit switches mType to NORMAL.
        switch (mType) {
            case NORMAL:
                activeLine = getResources().getDrawable(R.drawable.thick_green_line);
                inactiveLine = getResources().getDrawable(R.drawable.thin_green_line);
                break;

            case ERROR:
                activeLine = getResources().getDrawable(R.drawable.thin_red_line);
                inactiveLine = getResources().getDrawable(R.drawable.thin_red_line);
                break;

            default:
                throw new IllegalStateException("Unknown type:" + mType);
        }

        // Every indicator is restyled on each call, so the previously active one is reset without
        // being tracked.
        for (int counter = 0; counter < mAuthDigits.length; counter++) {
            final TextView authDigit = mAuthDigits[counter];
            if (counter == authDigitId) {
                authDigit.setBackground(activeLine);
            } else {
                authDigit.setBackground(inactiveLine);
            }
        }
    }

    private void doCompletePin() {
        Logger.debug(TAG, "received complete pin");

        // Disabled first so further taps cannot write more digits while the code is handed over
        // and the dialog closes.
        setKeyPadEnabled(false);
        ((PairingActivity) getActivity()).onFinishedPin(getPinCode());
        // Dismissed only after the activity has received the code.
        dismiss();
    }

    private class NumericClickListener implements View.OnClickListener {

        /**
         * The single character this key writes into an indicator.
         */
        private final String mNumeric;

        public NumericClickListener(final String numeric) {
            mNumeric = numeric;
        }

        @Override
        public void onClick(final View v) {
            Logger.debug(TAG, "numeric pressed");

            // Writes at the cursor, then advances it. Example: with mCurrentDigit at 3, pressing 5
            // sets indicator 3 to "5" and moves the cursor to 4, which then gets the thick line;
            // with the cursor at 7, the next key fills the last indicator and the cursor reaches
            // 8.
            mAuthDigits[mCurrentDigit++].setText(mNumeric);

            // Reaching NUM_DIGITS finishes entry at once; there is no confirm key.
            if (mCurrentDigit == NUM_DIGITS) {
                doCompletePin();
            } else {
                // The first digit typed after an error restores the normal title and green
                // styling.
                if (mType == Type.ERROR) {
                    mTitle.setText(R.string.pin_title);
                    mType = Type.NORMAL;
                }

                setActivated(mCurrentDigit);
                // Requests a redraw of the indicator row after the backgrounds change.
                mAuthDigitContainer.invalidate();
            }
        }
    }

    private class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            Logger.debug(TAG, "delete pressed");

            // At cursor 0 delete does nothing; otherwise it steps back first and clears that slot,
            // e.g. cursor 4 clears indicator 3 and leaves the cursor at 3, which becomes the
            // active indicator.
            if (mCurrentDigit != 0) {
                mAuthDigits[--mCurrentDigit].setText("");
                setActivated(mCurrentDigit);
                mAuthDigitContainer.invalidate();
            }
        }
    }
}
