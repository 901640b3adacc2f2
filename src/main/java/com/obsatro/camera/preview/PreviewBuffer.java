package com.obsatro.camera.preview;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The frames of a preview stream between the thread that receives them and the thread that plays
 * them. It holds a few seconds of frames: a full buffer holds the receiver back, and through it
 * the camera.
 */
public class PreviewBuffer {

    private static final int CAPACITY_FRAMES = 60;

    /**
     * One image, or the end of a stream (no image).
     */
    public static class Frame {
        /** The JPEG image, null at the end of a stream. */
        public final byte[] image;
        /** Milliseconds from the start of the original video. */
        public final int pts;
        /** Whether it is the first image of its stream. */
        public final boolean first;

        Frame(byte[] image, int pts, boolean first) {
            this.image = image;
            this.pts = pts;
            this.first = first;
        }

        public boolean isEnd() {
            return image == null;
        }
    }

    private final BlockingQueue<Frame> mFrames = new ArrayBlockingQueue<>(CAPACITY_FRAMES);

    /**
     * Adds an image, waiting while the buffer is full.
     */
    public void putImage(byte[] image, int pts, boolean first) throws InterruptedException {
        mFrames.put(new Frame(image, pts, first));
    }

    /**
     * Adds the end of a stream, waiting while the buffer is full.
     */
    public void putEnd(int pts) throws InterruptedException {
        mFrames.put(new Frame(null, pts, false));
    }

    /**
     * @return the oldest frame, waiting until there is one
     */
    public Frame take() throws InterruptedException {
        return mFrames.take();
    }
}
