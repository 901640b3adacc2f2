package com.obsatro.malibu.mediakit.transcoder;

/**
 * Common interface for video and audio transcoder.
 */
public interface TrackTranscoder {

    /**
     * Initialize and setup data.
     */
    void setup();

    /**
     * Perform a single step transcoding.
     */
    boolean stepPipeline();

    /**
     * The presentation time of written frame.
     *
     * @return time in microseconds.
     */
    long getWrittenPresentationTimeUs();

    /**
     * True if transcoder is finished working.
     *
     * @return TRUE if transcoder is finished working.
     */
    boolean isFinished();

    /**
     * Clean up.
     */
    void release();
}
