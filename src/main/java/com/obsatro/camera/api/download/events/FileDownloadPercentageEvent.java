package com.obsatro.camera.api.download.events;

import com.obsatro.camera.api.model.CameraFile;

/**
 * Class contains information about the current percentage of CameraFile download.
 */
public class FileDownloadPercentageEvent {

    private CameraFile mCameraFile;
    private int mDownloadPercentage;
    private boolean mIsError;

    /**
     * Each event starts at 0 percent with no error, whatever the file's actual progress.
     */
    public FileDownloadPercentageEvent(CameraFile cameraFile) {
        mCameraFile = cameraFile;
        mDownloadPercentage = 0;
        mIsError = false;
    }

    /**
     * @return {@link CameraFile}.
     */
    public CameraFile getCameraFile() {
        return mCameraFile;
    }

    /**
     * Sets download percentage completion.
     * 
     * @param downloadPercentage
     *            value of percentage.
     */
    public void setDownloadPercentage(int downloadPercentage) {
        // The value is stored as given; nothing here clamps it to 0..100 or stops it from going
        // down.
        this.mDownloadPercentage = downloadPercentage;
    }

    /**
     * @return current percentage.
     */
    public int getDownloadPercentage() {
        return mDownloadPercentage;
    }

    /**
     * Sets error flag.
     * 
     * @param isError
     *            error flag.
     */
    public void setError(boolean isError) {
        mIsError = isError;
    }

    /**
     * @return error flag.
     */
    public boolean isError() {
        return mIsError;
    }
}
