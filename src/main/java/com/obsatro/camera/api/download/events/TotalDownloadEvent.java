package com.obsatro.camera.api.download.events;

import com.obsatro.camera.api.model.CameraFile;

/**
 * Class contains information about the current downloaded file and overall download progress.
 */
public class TotalDownloadEvent {

    /**
     * Neither constructor sets this, so it is null until setCameraFile is called.
     */
    private CameraFile mCameraFile;
    private int mCurrentItemNumber;
    private int mTotalItemsToDownload;

    /**
     * Both counts stay 0 until their setters are called.
     */
    public TotalDownloadEvent() {
    }

    /**
     * Counts are stored unchecked; nothing here keeps currentNumber within itemsToDownload or
     * either value above zero.
     */
    public TotalDownloadEvent(int currentNumber, int itemsToDownload) {
        this.mCurrentItemNumber = currentNumber;
        this.mTotalItemsToDownload = itemsToDownload;
    }

    /**
     * Sets current number of item which is being downloaded.
     * 
     * @param currentItemNumber
     *            current item download number.
     */
    public void setCurrentItemNumber(int currentItemNumber) {
        this.mCurrentItemNumber = currentItemNumber;
    }

    /**
     * Returns current item number being downloaded.
     */
    public int getCurrentItemNumber() {
        return mCurrentItemNumber;
    }

    /**
     * Sets total number of the items being downloaded.
     * 
     * @param totalItemsToDownload
     *            total items which are being downloaded.
     */
    public void setTotalItemsToDownload(int totalItemsToDownload) {
        this.mTotalItemsToDownload = totalItemsToDownload;
    }

    /**
     * Returns total number of items to download.
     */
    public int getTotalItemsToDownload() {
        return mTotalItemsToDownload;
    }

    /**
     * Returns current {@link CameraFile}.
     * @return Instance of {@link CameraFile}
     */
    public CameraFile getCameraFile() {
        return mCameraFile;
    }

    /**
     * Sets currently downloaded {@link CameraFile}.
     * @param camFile Instance of {@link CameraFile} to set.
     */
    public void setCameraFile(CameraFile camFile) {
        this.mCameraFile = camFile;
    }
}
