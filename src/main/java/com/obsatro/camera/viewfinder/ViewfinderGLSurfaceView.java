/*
 * Shows a live viewfinder by decoding encoded frames into bitmaps and handing them to the GL
 * surface for drawing. Each queued image is decoded on its own thread at display priority. A lock
 * makes sure only one decode uses the shared decode options and the current draw object at a time.
 * After the first good frame, its bitmap is kept as the decode target so later frames reuse its
 * memory. A failed decode drops that target so the next frame starts with a fresh bitmap.
 */
package com.obsatro.camera.viewfinder;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.util.AttributeSet;

import com.obsatro.camera.preview.PreviewVideoSurface;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.camera.video.BitmapDrawObject;
import com.obsatro.logger.Logger;

/**
 * Create the Surface for the viewfinder
 *
 * - Use this class from the app to create a viewfinder.
 * - Use queueImage to send encoded images and draw them to the viewfinder.
 *
 */
public class ViewfinderGLSurfaceView extends AbstractVideoGLSurfaceView implements PreviewVideoSurface {

    /**
     * Guards mOptions, including inBitmap, and mBitmapDrawObject across the per-image decode
     * threads.
     */
    private final Object mDecodeLock = new Object();

    @SuppressWarnings("unused")
    public ViewfinderGLSurfaceView(Context context) {
        super(context);
    }

    public ViewfinderGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void createGLRenderer(Context context) {
        // Builds the renderer only once, so repeated calls keep the existing one.
        if (mGlRenderer == null) {
            mGlRenderer = new ViewfinderGLImageRenderer(context);
        }
    }

    @Override
    public void queueImage(final byte[] image) {
        // A null image is ignored without logging.
        if (image != null) {
            Runnable r = new Runnable() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

                    // The lock only serialises decodes; it does not make frames from separate
                    // threads finish in arrival order.
                    synchronized (mDecodeLock) {
                    try {
                        mBitmapDrawObject = new BitmapDrawObject(BitmapFactory.decodeByteArray(image, 0, image.length, mOptions));
                        queueBitmapDrawObject(null);

                        // Reuse is set only when no target exists yet, so a frame decoded after a
                        // failure becomes the new shared bitmap.
                        if (mOptions.inBitmap == null || mBitmapDrawObject == null) {
                            mOptions.inBitmap = mBitmapDrawObject.getBitmap();    // reuse the bitmap for the next image.
                        }
                    } catch (Exception e) {
                        // Clearing the target makes the next decode allocate a new bitmap instead
                        // of retrying the one that failed.
                        mOptions.inBitmap = null;
                        Logger.exception(new Throwable("Unable to decode into existing bitmap. Skipping this one. Exception: " + e.getMessage()));
                    }
                    }
                }
            };

            new Thread(r).start();
        }
    }

}
