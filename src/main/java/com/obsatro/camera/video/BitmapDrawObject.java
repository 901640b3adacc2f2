package com.obsatro.camera.video;

import android.graphics.Bitmap;

/**
 * Contains the bitmap needed for a rendering pass
 *
 */
public class BitmapDrawObject {
	/**
	 * Not null-checked; setBitmap may replace it at any time.
	 */
	private Bitmap mBitmap;

	public BitmapDrawObject(Bitmap theBitmap) {
		mBitmap = theBitmap;
	}

	public void setBitmap(Bitmap theBitmap) {
		mBitmap = theBitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
