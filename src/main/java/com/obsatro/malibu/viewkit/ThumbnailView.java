/*
 * Base thumbnail layout that holds an image view, an optional caption and a URL. It sizes
 * thumbnails from the screen width so that a fixed number fit across a row. Video sizes use a 16:9
 * ratio and photo sizes are square, with the count per row depending on tablet detection and
 * orientation. The image and caption views are not created in this class, so they must be assigned
 * before the methods that use them are called.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.util.DeviceUtil;

import java.util.Random;

/**
 * Layout of thumbnail.
 */
public class ThumbnailView extends RelativeLayout {
  private static final String TAG = ThumbnailView.class.getSimpleName();

  /**
   * Video items per row: phones fit 2 in portrait and 3 in landscape, tablets 3 in portrait and 6
   * in landscape.
   */
  protected static final int NUMBER_OF_VIDEO_ITEMS_PORTRAIT = 2;
  protected static final int NUMBER_OF_VIDEO_ITEMS_LAND = 3;
  protected static final int NUMBER_OF_VIDEO_ITEMS_TABLET = 3;

  protected static final int NUMBER_OF_VIDEO_ITEMS_TABLET_LAND = 6;

  /**
   * Photo items per row: phones fit 3 in portrait and 4 in landscape, and tablets 4 in either
   * orientation.
   */
  protected static final int NUMBER_OF_PHOTO_ITEMS_PORTRAIT = 3;
  protected static final int NUMBER_OF_PHOTO_ITEMS_LAND = 4;

  protected static final int NUMBER_OF_PHOTO_ITEMS_TABLET = 4;

  /**
   * Seven colour resource ids, so any index into the array must lie in 0..6.
   */
  protected static final int[] PLACEHOLDER_COLORS = {
      R.color.tomtom_green,
      R.color.peridot,
      R.color.pacific,
      R.color.turqoise,
      R.color.cobalt,
      R.color.amethyst,
      R.color.rose
  };

  protected String mBitmapUrl;

  protected ImageView mImageThumbnail;
  private TextView mAdditionalThumbnailText;

  protected Random mRandom = new Random();

  public ThumbnailView(Context context) {
    super(context);
  }

  public ThumbnailView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Null is accepted and skips the font, but the caption setters below then throw because they use
   * the field without a null check.
   */
  protected void setAdditionalThumbnailTextView(TextView textView) {
    mAdditionalThumbnailText = textView;
    if (mAdditionalThumbnailText != null) {
      mAdditionalThumbnailText.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
    }
  }

  /**
   * Returns a fixed 1; subclasses may override it.
   */
  protected int getWeight() {
    return 1;
  }

  /**
   * Any other orientation value, including undefined, is sized as landscape by the methods below.
   */
  private boolean isPortraitOrientation() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Returns thumbnail image-view.
   */
  public ImageView getThumbnailImageView() {
    return mImageThumbnail;
  }

  /**
   * mImageThumbnail must have been assigned before this call.
   */
  public void setThumbnailImage(Bitmap thumbnailBitmap) {
    mImageThumbnail.setImageBitmap(thumbnailBitmap);
  }

  /**
   * Only stored; nothing in this class loads an image from it.
   */
  public void setThumbnailUrl(String bitmapUrl) {
    mBitmapUrl = bitmapUrl;
  }

  public String getThumbnailUrl() {
    return mBitmapUrl;
  }

  public void setAdditionalThumbnailText(String additionalThumbnailText) {
    mAdditionalThumbnailText.setText(additionalThumbnailText);
  }

  protected void setAdditionalThumbnailTextVisibility(final boolean isVisible) {
    mAdditionalThumbnailText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * Width is the screen width from DeviceUtil divided by the items per row, using integer
   * division. Height is that width times 0.5625 (9/16), truncated. Example: a 1080 px phone in
   * portrait gives 540 x 303, and a 1920 px tablet in landscape gives 320 x 180.
   */
  protected int[] getVideoThumbnailDimensions() {
    int width;
    int height;
    if (!DeviceUtil.isTabletDevice(getContext())) {
      if (isPortraitOrientation()) {
        // equally distribute the items over the available width
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_VIDEO_ITEMS_PORTRAIT;

        // 16:9 aspect ratio
        height = (int) (width * 0.5625f);
      } else {
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_VIDEO_ITEMS_LAND;
        height = (int) (width * 0.5625f);
      }
    } else {
      if (isPortraitOrientation()) {
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_VIDEO_ITEMS_TABLET;
        height = (int) (width * 0.5625f);
      } else {
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_VIDEO_ITEMS_TABLET_LAND;
        height = (int) (width * 0.5625f);
      }
    }
    return new int[]{width, height};
  }

  /**
   * Cells are square: a 1080 px phone in portrait gives 360 x 360. Tablets always use four per
   * row, in either orientation.
   */
  protected int[] getPhotoThumbnailDimensions() {
    int width;
    int height;
    if (!DeviceUtil.isTabletDevice(getContext())) {
      if (isPortraitOrientation()) {
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_PORTRAIT;
        height = width;
      } else {
        width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_LAND;
        height = width;
      }
    } else {
      width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_TABLET;
      height = width;
    }
    return new int[]{width, height};
  }

  /**
   * Returns a new {width, height} array on each call; subclasses can override it to use video
   * sizing.
   */
  public int[] getThumbnailImageDimens() {
    // by default use photo thumbnail dimensions
    return getPhotoThumbnailDimensions();
  }

}
