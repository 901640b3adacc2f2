/*
 * An ImageView that, when its context implements ImageViewReferenceHandler, hands itself to that
 * handler each time it is attached to a window.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obsatro.util.ImageViewReferenceHandler;

/**
 * Extension of ImageView that registers itself with the context's ImageViewReferenceHandler when attached
 */
public class RecyclableImageView extends ImageView {


  /**
   * Stays null when the context is not a handler, and then attaching does nothing extra.
   */
  private ImageViewReferenceHandler mImageViewReferenceHandler;

  public RecyclableImageView(Context context) {
    super(context);
    setImageViewReferenceHandler(context);
  }

  public RecyclableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setImageViewReferenceHandler(context);
  }

  public RecyclableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setImageViewReferenceHandler(context);
  }

  private void setImageViewReferenceHandler(Context context) {
    if (context instanceof ImageViewReferenceHandler) {
      mImageViewReferenceHandler = (ImageViewReferenceHandler) context;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs on every attach, so a view that is detached and reattached is reported again.
    if (mImageViewReferenceHandler != null) {
      //Notify the handler that this ImageView was attached
      mImageViewReferenceHandler.addImageViewReference(this);
    }
  }
}
