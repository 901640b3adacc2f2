package com.obsatro.camera.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * GL surface that shows the bitmaps of a video stream. Subclasses create the renderer and decode
 * the frames into mBitmapDrawObject (reusing bitmaps through mOptions), then queue it. The listener
 * hears the aspect ratio of the first frame after each resume and of every frame whose ratio
 * differs from the one before.
 */
public abstract class AbstractVideoGLSurfaceView extends GLSurfaceView implements VideoSurface {

    /**
     * Told on the UI thread when the shown video's aspect ratio (width / height) changes.
     */
    public interface OnViewfinderChangedListener {
        void onViewfinderResize(float newAspectRatio);
    }

    private static final int GL_ES_VERSION = 2;

    protected AbstractGLImageRenderer mGlRenderer;
    protected volatile BitmapDrawObject mBitmapDrawObject;
    protected BitmapFactory.Options mOptions;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile OnViewfinderChangedListener mOnViewfinderChangedListener;
    private volatile boolean mDrawing = true;
    private float mAspectRatio;

    public AbstractVideoGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public AbstractVideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mOptions = new BitmapFactory.Options();
        // Decoding into an existing bitmap requires a mutable one.
        mOptions.inMutable = true;
        setEGLContextClientVersion(GL_ES_VERSION);
        createGLRenderer(context);
        setRenderer(mGlRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Sets mGlRenderer; called once from the constructor.
     */
    public abstract void createGLRenderer(Context context);

    public void setOnViewFinderChangedListener(OnViewfinderChangedListener onViewfinderChangedListener) {
        mOnViewfinderChangedListener = onViewfinderChangedListener;
    }

    /**
     * Makes the given object the current one (null keeps mBitmapDrawObject, which the subclass has
     * just set) and draws it while drawing is on.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void queueBitmapDrawObject(BitmapDrawObject drawObject) {
        if (drawObject != null) {
            mBitmapDrawObject = drawObject;
        }
        final BitmapDrawObject current = mBitmapDrawObject;
        if (current == null || !mDrawing) {
            return;
        }
        notifyAspectRatio(current.getBitmap());
        mGlRenderer.setBitmapDrawObject(current);
        requestRender();
    }

    private synchronized void notifyAspectRatio(Bitmap bitmap) {
        if (bitmap == null || bitmap.getHeight() == 0) {
            return;
        }
        final float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final OnViewfinderChangedListener listener = mOnViewfinderChangedListener;
                    if (listener != null) {
                        listener.onViewfinderResize(aspectRatio);
                    }
                }
            });
        }
    }

    /**
     * Resumes the GL thread and the drawing; the next frame reports its aspect ratio again.
     */
    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            mAspectRatio = 0;
        }
        startDrawing();
    }

    /**
     * Draws the current object and every one queued after it.
     */
    @Override
    public void startDrawing() {
        mDrawing = true;
        queueBitmapDrawObject(null);
    }

    /**
     * Queued objects are kept but no longer drawn, until drawing starts again.
     */
    @Override
    public void stopDrawing() {
        mDrawing = false;
    }

    /**
     * Stops drawing and drops the current object and the bitmap kept for reuse.
     */
    @Override
    public void stop() {
        stopDrawing();
        mBitmapDrawObject = null;
        mOptions.inBitmap = null;
    }
}
