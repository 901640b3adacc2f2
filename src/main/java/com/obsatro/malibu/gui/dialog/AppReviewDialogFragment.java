/*
 * Shows an app review prompt built from four resource ids: the title, the message, the image and
 * the negative button's label. newInstance stores the ids in the fragment arguments, which survive
 * recreation, and onCreate reads them back every time. Both buttons report to the optional
 * AppReviewDialogListener and then dismiss the dialog.
 */
package com.obsatro.malibu.gui.dialog;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

public class AppReviewDialogFragment extends AbstractDialogFragment {
    public static final String TAG = "AppReviewDialogFragment";

    private static final String KEY_MESSAGE = "messageId";
    private static final String KEY_NEGATIVE_BUTTON_MESSAGE = "negativeButtonId";
    private static final String KEY_TITLE = "titleId";
    private static final String KEY_IMAGE = "imageId";

    /**
     * Neither saved nor part of the arguments, so after recreation it is null until set again.
     * Until then, the buttons only dismiss.
     */
    private AppReviewDialogListener mAppReviewDialogListener;

    /**
     * Title resource id
     */
    @StringRes
    private int mTitleId;

    /**
     * Message resource id
     */
    @StringRes
    private int mMessageId;

    /**
     * Message for negative button label
     */
    @StringRes
    private int mNegativeButtonLabelId;

    /**
     * Custom image for dialog
     */
    @DrawableRes
    private int mImageId;

    /**
     * Returns a new instance of this fragment with the given resources as arguments.
     */
    public static AppReviewDialogFragment newInstance(@StringRes final int titleId,
                                                    @StringRes final int messageId,
                                                    @DrawableRes final int imageId,
                                                    @StringRes final int negativeButtonLabelId) {
        AppReviewDialogFragment fragment = new AppReviewDialogFragment();
        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putInt(KEY_MESSAGE, messageId);
        argumentsBundle.putInt(KEY_TITLE, titleId);
        argumentsBundle.putInt(KEY_IMAGE, imageId);
        argumentsBundle.putInt(KEY_NEGATIVE_BUTTON_MESSAGE, negativeButtonLabelId);
        // The framework keeps the arguments and hands them back to a recreated fragment, so the
        // ids need no instance-state handling.
        fragment.setArguments(argumentsBundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Retrieves resources supplied from arguments
         */
        mImageId = getArguments().getInt(KEY_IMAGE);
        // Runs on every creation, including recreation, so these fields always match the
        // arguments.
        mNegativeButtonLabelId = getArguments().getInt(KEY_NEGATIVE_BUTTON_MESSAGE);
        mMessageId = getArguments().getInt(KEY_MESSAGE);
        mTitleId = getArguments().getInt(KEY_TITLE);
    }

    @Override
    public void initDialogFragment(final LayoutInflater inflater, final ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_dialog_app_review, container, false);

        /**
         * Custom image setup
         */
        ImageView customImageView = (ImageView) view.findViewById(R.id.app_review_custom_image);
        customImageView.setImageResource(mImageId);

        /**
         * Custom message setup
         */
        TextView customMessageTextView = (TextView) view.findViewById(R.id.app_review_custom_message);
        customMessageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        // getString throws Resources.NotFoundException if mMessageId is not a string resource, so
        // newInstance needs a valid message id.
        customMessageTextView.setText(getResources().getString(mMessageId));

        /**
         * Positive Button
         */
        setPositiveButton(R.string.alert_delete_files_positive_button, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mAppReviewDialogListener != null) {
                    // Confirm and cancel both notify the listener before dismissing, so the
                    // listener runs whichever button closes the dialog.
                    mAppReviewDialogListener.onConfirmAppReviewDialog();
                }
                dismiss();
            }
        });

        /**
         * Negative Button
         */
        setNegativeButton(mNegativeButtonLabelId, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mAppReviewDialogListener != null) {
                    mAppReviewDialogListener.onCancelAppReviewDialog();
                }
                dismiss();
            }
        });

        /**
         * Set title label.
         */
        setTitle(mTitleId);
        // setTitle copies this class's own mTitleId into the base class's private field of the
        // same name. Because this happens inside initDialogFragment, it runs before onCreateView
        // reads that field and shows the title.
        setContentView(view);
    }

    /**
     * Listener for OK or Cancel events clicks inside the dialog
     */
    public interface AppReviewDialogListener {
        /**
         * Called when cancel is requested.
         */
        void onCancelAppReviewDialog();

        /**
         * Called when the positive button is clicked
         */
        void onConfirmAppReviewDialog();
    }

    public void setAppReviewDialogListener(final AppReviewDialogListener appReviewDialogListener) {
        mAppReviewDialogListener = appReviewDialogListener;
    }
}
