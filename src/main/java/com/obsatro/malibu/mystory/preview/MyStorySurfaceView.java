package com.obsatro.malibu.mystory.preview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.util.HashMap;

public class MyStorySurfaceView extends AbstractVideoGLSurfaceView {

    private final Object mDecodeLock = new Object();

    public MyStorySurfaceView(Context context) {
        super(context);
    }

    public MyStorySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void createGLRenderer(Context context) {
        // This renderer draws the overlays in drawExtra on top of each frame.
        mGlRenderer = new MyStoryGLImageRenderer(context);
    }

    public void queueImage(final byte[] data, final int pts, final HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap) {
        // Null data is ignored and nothing is queued.
        if (data != null) {
            Runnable renderRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each frame is decoded on its own new thread at urgent display priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    synchronized (mDecodeLock) {
                    try {
                        // Decode the byte data.
                        mBitmapDrawObject = new MyStoryBitmapDrawObject(
                                BitmapFactory.decodeByteArray(data, 0, data.length, mOptions), pts, overlayRenderProviderMap);

                        // Queue the bitmap.
                        queueBitmapDrawObject(null);

                        // Reuse the bitmap if possible for optimization.
                        if (mOptions.inBitmap == null || mBitmapDrawObject.getBitmap() == null) {
                            // inBitmap is set only when it is still empty or the decode returned
                            // null. Once set, later decodes reuse that bitmap.
                            mOptions.inBitmap = mBitmapDrawObject.getBitmap();
                        }
                    } catch (Exception e) {
                        // For some reason we were not able to decode into a bitmap. Ensure this bitmap object is not reused again.
                        mOptions.inBitmap = null;
                        Logger.exception(new Throwable("Unable to decode into existing bitmap. Skipping this one. Exception: " + e.toString()));
                    }
                    }
                }
            };

            // TODO: this class should use a thread pool instead of creating a thread for every simple task...
            Thread renderThread = new Thread(renderRunnable);
            // One thread is started per queued image.
            renderThread.start();
        }
    }
}
