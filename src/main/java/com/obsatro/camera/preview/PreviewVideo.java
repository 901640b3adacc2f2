package com.obsatro.camera.preview;

import android.graphics.Bitmap;

import com.obsatro.camera.api.model.Thumbnail;
import com.obsatro.camera.video.BitmapDrawObject;
import com.obsatro.camera.viewfinder.ViewfinderGLSurfaceView;

/**
 * Plays videos and highlights of the camera on a ViewfinderGLSurfaceView, and shows stills on it.
 */
public class PreviewVideo extends AbstractPreviewVideo<ViewfinderGLSurfaceView> {

    public PreviewVideo(PreviewApiClient previewApiClient, ViewfinderGLSurfaceView videoSurface, OnPreviewVideoListener onPreviewVideoListener) {
        super(previewApiClient, videoSurface, onPreviewVideoListener);
    }

    @Override
    public CameraPreviewStreamServer createPreviewStreamServer(PreviewBuffer previewBuffer) {
        return new CameraPreviewStreamServer(previewBuffer);
    }

    @Override
    public void processFrameData(byte[] frameData, int pts, boolean isFirstFrame) {
        mVideoSurface.queueImage(frameData);
    }

    /**
     * Draws a still of a video.
     */
    public void showImage(Thumbnail thumbnail) {
        showBitmap(thumbnail.getThumbBitmap());
    }

    /**
     * Draws a bitmap, e.g. a photo or a still.
     */
    public void showBitmap(Bitmap bitmap) {
        mVideoSurface.onResume();
        mVideoSurface.queueBitmapDrawObject(new BitmapDrawObject(bitmap));
        mVideoSurface.startDrawing();
    }
}
