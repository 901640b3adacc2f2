package com.obsatro.camera.preview;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The frames of a preview stream between the thread that receives them and the thread that plays
 * them. It holds a few seconds of frames: a full buffer holds the receiver back, and through it
 * the camera.
 */
public class PreviewBuffer {

    private static final int CAPACITY_FRAMES = 300;

    /**
     * One image, one AAC frame of the sound, or the end of a stream (neither).
     */
    public static class Frame {
        /** The JPEG image, else null. */
        public final byte[] image;
        /** The AAC frame, else null. */
        public final byte[] audio;
        /** Milliseconds from the start of the original video. */
        public final int pts;
        /** Whether it is the first image of its stream. */
        public final boolean first;

        Frame(byte[] image, byte[] audio, int pts, boolean first) {
            this.image = image;
            this.audio = audio;
            this.pts = pts;
            this.first = first;
        }

        public boolean isEnd() {
            return image == null && audio == null;
        }
    }

    private final BlockingQueue<Frame> mFrames = new ArrayBlockingQueue<>(CAPACITY_FRAMES);

    /**
     * Adds an image, waiting while the buffer is full.
     */
    public void putImage(byte[] image, int pts, boolean first) throws InterruptedException {
        mFrames.put(new Frame(image, null, pts, first));
    }

    /**
     * Adds an AAC frame, waiting while the buffer is full.
     */
    public void putAudio(byte[] audio, int pts) throws InterruptedException {
        mFrames.put(new Frame(null, audio, pts, false));
    }

    /**
     * Adds the end of a stream, waiting while the buffer is full.
     */
    public void putEnd(int pts) throws InterruptedException {
        mFrames.put(new Frame(null, null, pts, false));
    }

    /**
     * @return the oldest frame, waiting until there is one
     */
    public Frame take() throws InterruptedException {
        return mFrames.take();
    }
}
