package com.obsatro.camera.api.model;

import android.graphics.Bitmap;

/**
 * A still of a video at an offset.
 */
public interface Thumbnail {

    float getOffsetSecs();

    String getVideoId();

    Bitmap getThumbBitmap();
}
