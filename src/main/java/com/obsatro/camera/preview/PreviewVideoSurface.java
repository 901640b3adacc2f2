package com.obsatro.camera.preview;

import com.obsatro.camera.video.VideoSurface;

/**
 * A video surface that draws the encoded images (JPEG) of a camera stream.
 */
public interface PreviewVideoSurface extends VideoSurface {

    /**
     * Decodes the image and draws it; may be called from any thread.
     */
    void queueImage(byte[] image);
}
