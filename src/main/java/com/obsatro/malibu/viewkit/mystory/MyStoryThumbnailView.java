/*
 * A thumbnail card built on ThumbnailView. It adds a mute badge, an overlay-off badge, a type icon
 * and a gradient layer behind them. The gradient layer's background is recomputed from both badges
 * and the edit-mode flag whenever any of them changes, so the setters can be called in any order.
 * Until an image is set, the thumbnail shows a placeholder color picked at random.
 */
package com.obsatro.malibu.viewkit.mystory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.ThumbnailView;

public class MyStoryThumbnailView extends ThumbnailView {

    private ImageView mImageThumbnailType;
    private ImageView mImageMute;
    private ImageView mImageOverlayOff;
    private View mGradientLayer;
    private boolean mEditMode = false;


    public MyStoryThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public MyStoryThumbnailView(final Context context) {
        this(context, null);
    }


    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.mystory_thumbnail, this);

        // Zero width with weight 1 from getWeight lets the card share width with its siblings in a
        // horizontal LinearLayout.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, getWeight());
        setLayoutParams(params);

        mGradientLayer = findViewById(R.id.layout_linear_gradient);
        mImageMute = (ImageView) findViewById(R.id.image_mute);
        mImageOverlayOff = (ImageView) findViewById(R.id.image_overlay_off);
        mImageThumbnail = (ImageView) findViewById(R.id.img_item_thumbnail);
        mImageThumbnailType = (ImageView) findViewById(R.id.img_thumbnail_type);
        setAdditionalThumbnailTextView((TextView) findViewById(R.id.txt_video_duration));

        // nextInt returns an index from 0 to length minus 1, so any placeholder entry can be
        // chosen.
        final int random = mRandom.nextInt(PLACEHOLDER_COLORS.length);
        mImageThumbnail.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[random]));
    }


    @Override
    protected int getWeight() {
        return 1;
    }


    public void showMuted(final boolean visible) {
        mImageMute.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleGradient();
    }


    public void showOverlayActive(final boolean isActive) {
        // Inverted on purpose: the badge marks an overlay that is off, so it shows only when
        // isActive is false.
        mImageOverlayOff.setVisibility(isActive ? View.GONE : View.VISIBLE);
        toggleGradient();
    }


    public void setThumbnailTypeImage(final Bitmap thumbnailBitmap) {
        // Unlike the Drawable overload, this leaves the type icon's visibility unchanged.
        mImageThumbnailType.setImageBitmap(thumbnailBitmap);
    }

    public void setThumbnailTypeImage(final Drawable thumbnailDrawable) {
        mImageThumbnailType.setVisibility(View.VISIBLE);
        mImageThumbnailType.setImageDrawable(thumbnailDrawable);
    }


    public boolean isEditMode() {
        return mEditMode;
    }


    public void setEditMode(final boolean editMode) {
        mEditMode = editMode;
        toggleGradient();
    }


    private void toggleGradient() {

        // Badges take priority over edit mode. For example, edit mode on with only the overlay-off
        // badge visible gives the top-and-bottom gradient; edit mode on with no badge gives the
        // bottom gradient alone; neither gives no background.
        if(mImageMute.getVisibility() == View.VISIBLE || mImageOverlayOff.getVisibility() == View.VISIBLE) {
            addTopBottomGradient();
        } else if (mEditMode) {
            addBottomGradient();
        } else {
            removeGradient();
        }
    }


    private void addTopBottomGradient() {
        mGradientLayer.setBackground(getResources().getDrawable(R.drawable.thumbnail_gradient_top_bottom));
    }


    private void addBottomGradient() {
        mGradientLayer.setBackground(getResources().getDrawable(R.drawable.thumbnail_gradient_bottom));
    }


    private void removeGradient() {
        mGradientLayer.setBackground(null);
    }
}
