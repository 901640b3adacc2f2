package com.obsatro.camera.preview;

/**
 * Informs the client about preview video events such as start, progress and end.
 */
public interface OnPreviewVideoListener {

    void onPreviewStarted(int file);

    /**
     * This and onPreviewTimeProgress report times in milliseconds.
     */
    void onTotalLengthSet(int millis);

    void onPreviewTimeProgress(int millis);

    void onEndReceived();
}
