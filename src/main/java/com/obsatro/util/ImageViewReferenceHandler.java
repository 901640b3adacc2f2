package com.obsatro.util;

import android.widget.ImageView;

/**
 * Implemented by a context that keeps track of the image views attached in it.
 */
public interface ImageViewReferenceHandler {

    void addImageViewReference(ImageView imageView);
}
