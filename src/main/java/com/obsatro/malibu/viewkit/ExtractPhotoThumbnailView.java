/*
 * A photo thumbnail tile with a share button and an overlay that can be faded in and out over the
 * image. It builds on ThumbnailView's image field, random generator and placeholder list. The
 * image shows a randomly chosen placeholder until other content is set. Taps on the image and on
 * the share button go to listeners supplied by the caller.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ExtractPhotoThumbnailView extends ThumbnailView
{
    private ImageButton mBtnShare;

    private View mPlayingOverlayView;

    public ExtractPhotoThumbnailView(Context context)
    {
        this(context, null);
    }

    public ExtractPhotoThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.extract_photo_thumbnail, this);

        mImageThumbnail = (ImageView) findViewById(R.id.ef_img_item_thumbnail);
        // Each pick is a uniform random index into the placeholder list, so neighboring tiles may
        // get the same placeholder.
        mImageThumbnail.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mBtnShare = (ImageButton) findViewById(R.id.ef_btn_share);
        mBtnShare.setActivated(true);

        mPlayingOverlayView = findViewById(R.id.ef_playing_overlay);

        mImageThumbnail.setFocusable(true);
        mImageThumbnail.setClickable(true);
    }

    public void setOnItemClickListener(OnClickListener onItemClickListener)
    {
        mImageThumbnail.setOnClickListener(onItemClickListener);
    }

    public void setOnShareClickListener(OnClickListener onShareClickListener)
    {
        mBtnShare.setOnClickListener(onShareClickListener);
    }

    /**
     * Both paths end at the same values, with the overlay at 0.8 alpha and the share button fully
     * opaque; the animated path reaches them over 300 milliseconds.
     */
    public void showPlayingOverlay(boolean isAnimated)
    {
        mBtnShare.setVisibility(VISIBLE);
        if (isAnimated)
        {
            mPlayingOverlayView.animate().alpha(0.8f).setDuration(300);
            mBtnShare.animate().alpha(1.0f).setDuration(300);
        }
        else
        {
            mPlayingOverlayView.setAlpha(0.8f);
            mBtnShare.setAlpha(1.0f);
        }
    }

    public void hidePlayingOverlay()
    {
        // The overlay fades out, but the share button is hidden and set to zero alpha at once, so
        // the next animated show starts from a transparent button.
        mPlayingOverlayView.animate().alpha(0.0f).setDuration(300);
        mBtnShare.setVisibility(GONE);
        mBtnShare.setAlpha(0.0f);
    }

    public void showPlaceholder()
    {
        mImageThumbnail.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
    }
}
