/*
 * Base for the app's dialogs: it builds one shared layout with a title, a content area and up to
 * three buttons, and subclasses fill it in. Subclasses configure it through setTitle, the
 * set…Button methods and setContentView, normally from initDialogFragment, which onCreateView
 * calls before it reads those values. Values set after the view is built do not reach it, except a
 * title passed to updateTitle. The shown title is saved with the instance state and restored on
 * recreation, and the dialog is not cancelable, so it closes only through its buttons or code.
 */
package com.obsatro.malibu.gui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;

/**
 * Abstract dialog fragment class extended by all other dialog fragment classes, houses various controls and dialog
 * control metrics.
 */
public abstract class AbstractDialogFragment extends DialogFragment
{
    public static final String TAG = "AbstractDialogFragment";

    private static final String KEY_TITLE_VALUE = "titleValue";

    /**
     * Null until onCreateView runs, which is why updateTitle checks it.
     */
    private TextView mDownloadTopTitle;
    /**
     * For each of the three buttons, a text id of 0 leaves that button hidden.
     */
    private View.OnClickListener mPositiveListener;
    private int mPositiveTextId;
    private View.OnClickListener mNeutralListener;
    private int mNeutralTextId;
    private View.OnClickListener mNegativeListener;
    private int mNegativeTextId;
    private int mTitleId;
    private View mContentView;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removing the window title and making the background transparent leaves only the layout's
        // own title and background visible. The feature has to be requested before the dialog's
        // content is set, which is why it is done here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves whatever title is currently shown, including one changed by updateTitle.
        outState.putString(KEY_TITLE_VALUE, mDownloadTopTitle.getText().toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Logger.info(TAG, "ON CREATE VIEW");
        View v = inflater.inflate(R.layout.fragment_dialog_base, container, false);

        final ViewGroup contentContainer = (ViewGroup) v.findViewById(R.id.dialogfragment_content_container);

        mDownloadTopTitle = (TextView) v.findViewById(R.id.dialogfragment_title);
        mDownloadTopTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));

        // A restored title is shown first. A non-zero mTitleId, possibly set by the subclass in
        // initDialogFragment below, then replaces it.
        if (savedInstanceState != null)
        {
            mDownloadTopTitle.setText(savedInstanceState.getString(KEY_TITLE_VALUE));
            mDownloadTopTitle.setVisibility(View.VISIBLE);
        }

        // Runs before the stored title, buttons and content view are read, so anything the
        // subclass sets here takes effect in this same pass.
        initDialogFragment(inflater, contentContainer);

        if (mTitleId != 0)
        {
            mDownloadTopTitle.setText(mTitleId);
            mDownloadTopTitle.setVisibility(View.VISIBLE);
        }

        final ViewGroup buttonsContainer = (ViewGroup) v.findViewById(R.id.dialogfragment_buttons_container);
        // The buttons container becomes visible as soon as any one of the three buttons has a text
        // id.
        if (mPositiveTextId != 0)
        {
            final Button positiveButton = (Button) v.findViewById(R.id.dialogfragment_positive_button);
            positiveButton.setText(mPositiveTextId);
            positiveButton.setOnClickListener(mPositiveListener);
            positiveButton.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }

        if (mNeutralTextId != 0)
        {
            final Button positiveButton = (Button) v.findViewById(R.id.dialogfragment_neutral_button);
            positiveButton.setText(mNeutralTextId);
            positiveButton.setOnClickListener(mNeutralListener);
            positiveButton.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }

        if (mNegativeTextId != 0)
        {
            final Button negativeButton = (Button) v.findViewById(R.id.dialogfragment_negative_button);
            negativeButton.setText(mNegativeTextId);
            negativeButton.setOnClickListener(mNegativeListener);
            negativeButton.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }

        // A content view passed to setContentView after this point is never added.
        if (mContentView != null)
        {
            contentContainer.addView(mContentView);
            contentContainer.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public abstract void initDialogFragment(final LayoutInflater inflater, final ViewGroup container);

    public void setPositiveButton(final int textId, final View.OnClickListener positiveClickListener)
    {
        mPositiveTextId = textId;
        mPositiveListener = positiveClickListener;
    }

    public void setNeutralButton(final int textId, final View.OnClickListener listener)
    {
        mNeutralTextId = textId;
        mNeutralListener = listener;
    }

    public void setNegativeButton(final int textId, final View.OnClickListener listener)
    {
        mNegativeTextId = textId;
        mNegativeListener = listener;
    }

    public void setTitle(final int titleId)
    {
        mTitleId = titleId;
    }

    public void updateTitle(final int id)
    {
        // Storing the id as well means a view rebuilt later shows the same title.
        setTitle(id);
        if (mDownloadTopTitle != null)
        {
            mDownloadTopTitle.setText(id);
        }
    }

    protected void setContentView(final View v)
    {
        mContentView = v;
    }
}
