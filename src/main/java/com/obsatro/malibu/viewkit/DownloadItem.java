/*
 * A row view that shows an image, a title, a subtitle and a horizontal progress bar, all inflated
 * from a layout into this RelativeLayout. Construction reads text sizes and enabled and disabled
 * colors from styled attributes, and setEnabled later swaps between the stored colors. Callers
 * push content through the setters and report download progress through setProgress, where a
 * negative value switches the bar to indeterminate mode.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.HorizontalProgressBar;
import com.obsatro.fitui.view.SquareImageView;

/**
 * The presentation of a 'download' item, i.e. an item having a picture, a title, a subtitle and a
 * (possibly indeterminate) progress bar.
 */
public class DownloadItem extends RelativeLayout {

    private SquareImageView mImage;

    private TTLabel mTitleTextView;

    private TTLabel mSubtitleTextView;

    private HorizontalProgressBar mProgressBar;

    private int mTitleTextColor;

    private int mSubtitleTextColor;

    private int mTitleTextColorDisabled;

    private int mSubtitleTextColorDisabled;

    public DownloadItem(Context context) {
        this(context, null);
    }

    public DownloadItem(Context context, AttributeSet attrs) {
        // Falls back to the downloadItemStyle theme attribute so a theme can style every instance
        // that does not pass its own style.
        this(context, attrs, R.attr.downloadItemStyle);
    }

    public DownloadItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // The layout must be inflated before the findViewById calls below, since the child views
        // only exist afterwards.
        inflate(context, R.layout.download_item, this);

        // Retrieve attributes according to style defined in theme
        TypedArray attrArray = context
                .obtainStyledAttributes(attrs, R.styleable.DownloadItem, defStyle,
                        R.style.DownloadItem);

        // The casts require the layout to declare these ids with exactly these view types; any
        // other type fails here with a ClassCastException.
        mImage = (SquareImageView) findViewById(R.id.download_image);
        mTitleTextView = (TTLabel) findViewById(R.id.download_title_text);
        mSubtitleTextView = (TTLabel) findViewById(R.id.download_subtitle_text);
        mProgressBar = (HorizontalProgressBar) findViewById(R.id.download_progress_bar);

        mTitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mSubtitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mTitleTextView.setIncludeFontPadding(false);
        mSubtitleTextView.setIncludeFontPadding(false);

        // Missing size attributes fall back to -1 and missing colors to black; the colors are kept
        // in fields because setEnabled applies them again later.
        float titleTextSize = attrArray.getDimension(
                R.styleable.DownloadItem_downloadItemTitle_textSize, -1);
        mTitleTextColor = attrArray.getColor(
                R.styleable.DownloadItem_downloadItemTitle_textColor, Color.BLACK);
        mTitleTextColorDisabled = attrArray.getColor(
                R.styleable.DownloadItem_downloadItemTitleDisabled_textColor, Color.BLACK);
        float subtitleTextSize = attrArray.getDimension(
                R.styleable.DownloadItem_downloadItemSubtitle_textSize, -1);
        mSubtitleTextColor = attrArray.getColor(
                R.styleable.DownloadItem_downloadItemSubtitle_textColor, Color.BLACK);
        mSubtitleTextColorDisabled = attrArray.getColor(
                R.styleable.DownloadItem_downloadItemSubtitleDisabled_textColor, Color.BLACK);

        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitleTextView.setTextColor(mTitleTextColor);
        mTitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));

        mSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        mSubtitleTextView.setTextColor(mSubtitleTextColor);
        mSubtitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));

        // Recycling hands the TypedArray back for reuse, so it must come after the last attribute
        // read.
        attrArray.recycle();

    }

    public ImageView getImageView() {
        return mImage;
    }

    public void setTitleText(String title) {
        mTitleTextView.setNewText(title);
    }

    public void setSubtitleText(String subtitle) {
        mSubtitleTextView.setNewText(subtitle);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    /**
     * Sets the current progress of the download. If the value is negative, the progress bar
     * displays an indeterminate progress; otherwise, the current progress is updated to the given
     * value.
     * 
     * @param progress Progress or a negative value to set the progress bar in indeterminate mode.
     */
    public void setProgress(int progress) {
        // For example, -1 puts the bar into indeterminate mode, and a later call with 40 leaves
        // that mode and shows 40; the isIndeterminate check avoids switching the mode on every
        // update.
        if (progress >= 0) {
            if (mProgressBar.isIndeterminate()) {
                mProgressBar.setIndeterminate(false);
            }
            mProgressBar.setProgress(progress);
        } else {
            mProgressBar.setIndeterminate(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only when the state actually changes, so repeated calls with the same value neither
        // recolor the text nor reach the superclass. Views start enabled, which matches the
        // enabled colors applied at construction.
        if (enabled != isEnabled()) {
            if (enabled) {
                mTitleTextView.setTextColor(mTitleTextColor);
                mSubtitleTextView.setTextColor(mSubtitleTextColor);
            } else {
                mTitleTextView.setTextColor(mTitleTextColorDisabled);
                mSubtitleTextView.setTextColor(mSubtitleTextColorDisabled);
            }
            super.setEnabled(enabled);
        }
    }

}
