/*
 * Shows one first-time-use page: a bold title, a message, and an image area that holds either a
 * still frame grabbed from a video or a drawable resource. The constructor inflates the item
 * layout into this view and caches the three children. setTitle and setMessage set the text and
 * then, once it has been laid out, resize their views and margins by how many lines it wrapped to.
 * setVideoFilePath pulls one frame through MediaMetadataRetriever and sets it as the overlay's
 * background, and setImage overwrites that same background, so whichever is called last wins.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;

public class FirstTimeUseItemView extends RelativeLayout
{
    private static final String TAG = "FTUItemView";
    private static final int TITLE_EXTRA_LINE_COUNT = 3;
    /**
     * Title layouts: up to 2 lines get the standard height and bottom margin, and exactly 3 (LIMIT
     * + 1) get the taller three-line height with no bottom margin.
     */
    private static final int TITLE_LINE_LIMIT = 2;
    private static final int MESSAGE_EXTRA_LINE_COUNT = 4;
    /**
     * Message layouts: fewer than 3 lines get the fixed height and top margin, exactly 4 (LIMIT +
     * 1) wrap content with no top margin, and exactly 3 is left alone.
     */
    private static final int MESSAGE_LINE_LIMIT = 3;

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mVideoViewOverlay;

    public FirstTimeUseItemView(Context context)
    {
        this(context, null);
    }

    public FirstTimeUseItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Inflating with this as root attaches the layout's children directly to this
        // RelativeLayout, so the findViewById calls below must come after it.
        View.inflate(context, R.layout.item_first_time_use, this);

        mTitle = (TextView) findViewById(R.id.ftu_title);
        mTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mMessage = (TextView) findViewById(R.id.ftu_message);
        mMessage.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mVideoViewOverlay = (ImageView) findViewById(R.id.ftu_video_overlay);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
        // getLineCount depends on the TextView's text layout, so the check is posted to run later
        // on the UI thread instead of straight after setText.
        mTitle.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: a 1- or 2-line title takes this branch and 3 lines take the next; 4 or
                // more match neither and keep whatever height and margins an earlier call left,
                // because the params are changed in place.
                if (mTitle.getLineCount() <= TITLE_LINE_LIMIT)
                {
                    if (mTitle.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        MarginLayoutParams tvParams = (MarginLayoutParams) mTitle.getLayoutParams();
                        // Only the bottom margin changes; left, top and right are copied from the
                        // current params.
                        tvParams.setMargins(tvParams.leftMargin, tvParams.topMargin, tvParams.rightMargin, getResources()
                            .getDimensionPixelSize(R.dimen.ftu_title_margin));
                        mTitle.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.ftu_title_height);
                        mTitle.requestLayout();
                    }
                    else
                    {
                        Logger.exception(new Exception("Can't cast Title layout params to VG.MarginLayoutParams"));
                    }
                }
                else if (mTitle.getLineCount() == TITLE_LINE_LIMIT + 1)
                {
                    if (mTitle.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        MarginLayoutParams tvParams = (MarginLayoutParams) mTitle.getLayoutParams();
                        tvParams.setMargins(tvParams.leftMargin, tvParams.topMargin, tvParams.rightMargin, 0);
                        mTitle.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.ftu_three_line_title_height);
                        mTitle.requestLayout();
                    }
                    else
                    {
                        Logger.exception(new Exception("Can't cast Title layout params to VG.MarginLayoutParams"));
                    }
                }
            }
        });
    }

    public void setMessage(String message)
    {
        mMessage.setText(message);
        // Posted for the same reason as in setTitle: the line count is only meaningful once the
        // new text has a layout.
        mMessage.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: 0 to 2 lines give the fixed height with a top margin; 4 lines give wrap
                // content with the top margin removed; exactly 3 or 5 and more lines match neither
                // branch and keep the previous settings.
                if (mMessage.getLineCount() < MESSAGE_LINE_LIMIT)
                {
                    if (mMessage.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        MarginLayoutParams tvParams = (MarginLayoutParams) mMessage.getLayoutParams();
                        tvParams.setMargins(tvParams.leftMargin, getResources().getDimensionPixelSize(R.dimen.ftu_message_top_margin),
                            tvParams.rightMargin, tvParams.bottomMargin);
                        mMessage.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.ftu_message_height);
                        mMessage.requestLayout();
                    }
                    else
                    {
                        Logger.exception(new Exception("Can't cast Title layout params to VG.MarginLayoutParams"));
                    }
                }
                else if (mMessage.getLineCount() == MESSAGE_LINE_LIMIT + 1)
                {
                    if (mMessage.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        MarginLayoutParams tvParams = (MarginLayoutParams) mMessage.getLayoutParams();
                        tvParams.setMargins(tvParams.leftMargin, 0, tvParams.rightMargin, tvParams.bottomMargin);
                        // WRAP_CONTENT lets a four-line message grow past the fixed message
                        // height.
                        mMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mMessage.requestLayout();
                    }
                    else
                    {
                        Logger.exception(new Exception("Can't cast Title layout params to VG.MarginLayoutParams"));
                    }
                }
            }
        });
    }

    public void setVideoFilePath(Uri videoUri)
    {
        // videoFrame returns null when reading the video fails, and that null is passed to the
        // BitmapDrawable as is.
        Bitmap bmp = videoFrame(videoUri, 100);
        mVideoViewOverlay.setBackground(new BitmapDrawable(bmp));
    }

    public void setImage(@DrawableRes int imageRes)
    {
        // Replaces the same background that setVideoFilePath sets.
        mVideoViewOverlay.setBackgroundResource(imageRes);
    }

    public void hideVideoFrame()
    {
        // INVISIBLE rather than GONE, so the overlay keeps its space in the layout.
        mVideoViewOverlay.setVisibility(INVISIBLE);
    }

    public void showVideoFrame()
    {
        mVideoViewOverlay.setVisibility(VISIBLE);
    }

    /**
     * Opens the URI through the view's context and returns the frame for the given position, or
     * null when setting the source or decoding fails; the exception is logged instead of thrown.
     */
    private Bitmap videoFrame(Uri videoUri, long positionMsec)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try
        {
            retriever.setDataSource(getContext(), videoUri);
            frame = retriever.getFrameAtTime(positionMsec);
        }
        catch (IllegalArgumentException ex)
        {
            Logger.exception(ex);
            return null;
        }
        catch (RuntimeException ex)
        {
            Logger.exception(ex);
            return null;
        }
        finally
        {
            // Runs on success and on both early returns, so the retriever is released every time;
            // a failure while releasing is only logged and does not change the frame or null
            // already chosen.
            try
            {
                retriever.release();
            }
            catch (Exception ex)
            {
                Logger.exception(ex);
            }
        }
        return frame;
    }

}
