package com.obsatro.camera.api.download.events;

import com.obsatro.camera.api.download.CameraDownloadManager;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;

/**
 * Event which should be sent from the application when we want to download camera files.
 */
public class DownloadCameraFilesEvent {

    /**
     * The array is kept as passed, not copied, so later changes by the caller show through
     * getCameraFiles. A call with no arguments gives an empty array.
     */
    private CameraFile[] mCameraFiles;
    private Resolution mRequestedResolution;
    private String mDownloadFolderPath; // If not set default value is used.
    private Framerate mRequestedFrameRate;

    /**
     * Creates a new instance of this event.
     * 
     * @param cameraFiles
     *            array of {@link CameraFile} instances.
     */
    public DownloadCameraFilesEvent(CameraFile... cameraFiles) {
        // The folder starts at CameraDownloadManager.CAMERA_FILES_FOLDER_NAME, so it is null only
        // if setDownloadFolderPath is given null.
        mDownloadFolderPath = CameraDownloadManager.CAMERA_FILES_FOLDER_NAME;
        this.mCameraFiles = cameraFiles;
    }

    /**
     * @return Array of instances of {@link CameraFile}.
     */
    public CameraFile[] getCameraFiles() {
        return mCameraFiles;
    }

    /**
     * Sets requested video resolution.
     * 
     * @param resolution
     */
    public void setRequestedResolution(Resolution resolution) {
        // Resolution and framerate stay null until their setters are called.
        mRequestedResolution = resolution;
    }

    /**
     * @return Requested video resolution.
     */
    public Resolution getRequestedResolution() {
        return mRequestedResolution;
    }

    /**
     * Sets requested framerate.
     * 
     * @param framerate
     */
    public void setRequestedFramerate(Framerate framerate) {
        mRequestedFrameRate = framerate;
    }

    /**
     * @return Requested framerate.
     */
    public Framerate getRequestedFrameRate() {
        return mRequestedFrameRate;
    }

    /**
     * Sets download folder path where downloaded files are stored. Default value:
     * CameraDownloadManager.CAMERA_FILES_FOLDER_NAME
     */
    public void setDownloadFolderPath(String downloadFolderPath) {
        // The path is stored unchecked; null or empty values are kept as given.
        this.mDownloadFolderPath = downloadFolderPath;
    }

    /**
     * @return Folder path where downloaded files are currently saved to.
     */
    public String getDownloadFolderPath() {
        return mDownloadFolderPath;
    }
}
