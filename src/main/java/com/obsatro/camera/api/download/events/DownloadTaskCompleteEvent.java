package com.obsatro.camera.api.download.events;

/**
 * Outcome of a download task: success and cancel flags plus the paths of the downloaded files.
 */
public class DownloadTaskCompleteEvent {

    boolean mIsSuccess;
    boolean mIsCancelled;
    String[] mDownloadedFilePaths;

    /**
     * Both flags start false and mDownloadedFilePaths stays null until set.
     */
    public DownloadTaskCompleteEvent() {
        mIsSuccess = false;
        mIsCancelled = false;
    }

    /**
     * @param isSuccess
     */
    public DownloadTaskCompleteEvent(boolean isSuccess, boolean isCanceled, String[] downloadedFilePaths) {
        // The two flags are independent; nothing here stops both from being true.
        mIsSuccess = isSuccess;
        mIsCancelled = isCanceled;
        mDownloadedFilePaths = downloadedFilePaths;
    }

    /**
     * Sets cancellation status of the event.
     */
    public void setIsCancelled(boolean isCancelled) {
        this.mIsCancelled = isCancelled;
    }

    /**
     * @return cancellation status.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Sets Download task done event status.
     * 
     * @param isSuccess
     *            success flag.
     */
    public void setIsSuccess(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }

    /**
     * @return event state.
     */
    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * Sets downloaded file paths.
     * 
     * @param downloadedFilePaths
     *            downloaded file paths.
     */
    public void setDownloadedFilePaths(String[] downloadedFilePaths) {
        // The array is stored as passed, not copied.
        this.mDownloadedFilePaths = downloadedFilePaths;
    }

    /**
     * @return downloaded file paths.
     */
    public String[] getDownloadedFilePaths() {
        return mDownloadedFilePaths;
    }
}
