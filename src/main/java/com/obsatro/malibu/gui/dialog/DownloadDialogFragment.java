package com.obsatro.malibu.gui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.camera.util.ImageLoader;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.DownloadItem;

/**
 * Fragment dialog for displaying download progress and cancel option.
 */
public class DownloadDialogFragment extends AbstractDialogFragment {
    /**
     * The tag for logging.
     */
    public static final String TAG = DownloadDialogFragment.class.getSimpleName();

    /**
     * The title.
     */
    private String mTitle = "";

    /**
     * The subtitle.
     */
    private String mSubtitle = "";

    /**
     * The progress in %.
     */
    private int mDownloadProgress = 0;

    /**
     * The thumbnail path.
     */
    private String mThumbnailPath = "";

    /**
     * The message TextView.
     */
    private TextView mDownloadMessage;

    /**
     * The DownloadItem.
     */
    private DownloadItem mDownloadItem;

    /**
     * The OnDialogCanceledListener.
     */
    private OnDialogCanceledListener mOnDialogCanceledListener;

    /**
     * Inflates the layout, wires the dismiss button and copies any title, subtitle, progress and
     * thumbnail set earlier into the new view.
     */
    @Override
    public void initDialogFragment(LayoutInflater inflater,
                                   ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_download, container, false);

        mDownloadMessage = (TextView) rootView.findViewById(R.id.download_message);
        mDownloadMessage.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        // setValues and getDownloadItemImageView dereference this field, so it must be assigned
        // before either of them runs.
        mDownloadItem = (DownloadItem) rootView.findViewById(R.id.download_item);

        setNegativeButton(R.string.camera_download_dismiss_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; without one the button only dismisses.
                if (mOnDialogCanceledListener != null) {
                    mOnDialogCanceledListener.onDialogCanceled();
                }
                dismiss();
            }
        });

        // Must follow the assignment of mDownloadItem above. Values set before the view existed
        // were only stored in fields, and this call is where they reach the screen.
        setValues();
        setContentView(rootView);
    }


    /**
     * Pushes the stored fields into the download item. Requires mDownloadItem, so it only works
     * after initDialogFragment. A null or empty thumbnail path loads nothing.
     */
    public void setValues() {
        mDownloadItem.setTitleText(mTitle);
        mDownloadItem.setSubtitleText(mSubtitle);
        mDownloadItem.setProgress(mDownloadProgress);
        if (mThumbnailPath != null && !mThumbnailPath.equals("")) {
            ImageLoader.getInstance().loadImage(mThumbnailPath,
                    getDownloadItemImageView(),
                    getResources().getDimensionPixelSize(R.dimen.download_dialog_thumbnail_width),
                    getResources().getDimensionPixelSize(R.dimen.download_dialog_thumbnail_height));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the activity window awake while the dialog is resumed. onPause clears the flag, so
        // it does not outlive the dialog on that window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Return the ImageView used to display the download item thumbnail.
     *
     * @return download item image view
     */
    public ImageView getDownloadItemImageView() {
        // Requires mDownloadItem, so it must not be called before initDialogFragment.
        return mDownloadItem.getImageView();
    }

    /**
     * Sets the given text as download item title text.
     *
     * @param downloadItemTitle The download item title text.
     */
    public void setDownloadItemTitle(String downloadItemTitle) {
        // Stored first so that setValues can apply it when the view does not exist yet.
        mTitle = downloadItemTitle;
        if (mDownloadItem != null) {
            mDownloadItem.setTitleText(downloadItemTitle);
        }
    }

    /**
     * Set download message text.
     *
     * @param downloadMessage to display
     */
    public void setDownloadMessage(String downloadMessage) {
        // Not stored: text set before the view exists is not shown later.
        if (mDownloadMessage != null) {
            mDownloadMessage.setText(downloadMessage);
        }
    }

    /**
     * Sets the given text as download item subtitle text.
     *
     * @param downloadItemSubtitle The download item subtitle text.
     */
    public void setDownloadItemSubtitle(String downloadItemSubtitle) {
        mSubtitle = downloadItemSubtitle;
        if (mDownloadItem != null) {
            mDownloadItem.setSubtitleText(downloadItemSubtitle);
        }
    }

    /**
     * Loads given image path in the download item image view.
     *
     * @param downloadItemImage the image to load in the image view..
     */
    public void setDownloadItemImage(String downloadItemImage) {
        // Stored for setValues; the image is loaded now only when the view already exists.
        mThumbnailPath = downloadItemImage;
        if (mDownloadItem != null) {
            ImageLoader.getInstance().loadImage(mThumbnailPath, getDownloadItemImageView(),
                    getResources()
                            .getDimensionPixelSize(R.dimen.download_dialog_thumbnail_width),
                    getResources().getDimensionPixelSize(
                            R.dimen.download_dialog_thumbnail_height));
        }
    }

    /**
     * Sets the given percentage progress as download item progress text.
     *
     * @param downloadItemProgress The download item progress percentage.
     */
    public void setDownloadItemProgress(int downloadItemProgress) {
        // Stored so that getDownloadProgress and setValues see it even before the view exists.
        mDownloadProgress = downloadItemProgress;
        if (mDownloadItem != null) {
            mDownloadItem.setProgress(downloadItemProgress);
        }
    }

    /**
     * Get download progress.
     *
     * @return current download progress
     */
    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    /**
     * Dialog canceled.
     */
    public interface OnDialogCanceledListener {

        /**
         * Called when dialog is canceled.
         */
        void onDialogCanceled();
    }

    /**
     * Set dialog canceled listener.
     *
     * @param onDialogCanceledListener listener to set
     */
    public void setOnDialogCanceledListener(OnDialogCanceledListener onDialogCanceledListener) {
        mOnDialogCanceledListener = onDialogCanceledListener;
    }

}
