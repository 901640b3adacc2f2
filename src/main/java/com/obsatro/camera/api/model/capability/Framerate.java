package com.obsatro.camera.api.model.capability;

/**
 * A video frame rate. value() is its display name, also used in file names.
 */
public enum Framerate {
    FPS_15(15), FPS_25(25), FPS_30(30), FPS_50(50), FPS_60(60), FPS_100(100), FPS_120(120);

    private final int mFramesPerSecond;

    Framerate(int framesPerSecond) {
        mFramesPerSecond = framesPerSecond;
    }

    public String value() {
        return mFramesPerSecond + "fps";
    }

    public int intValue() {
        return mFramesPerSecond;
    }

    /**
     * @return the frame rate of this many frames per second, or null if there is none
     */
    public static Framerate fromInt(int framesPerSecond) {
        for (Framerate framerate : values()) {
            if (framerate.mFramesPerSecond == framesPerSecond) {
                return framerate;
            }
        }
        return null;
    }
}
