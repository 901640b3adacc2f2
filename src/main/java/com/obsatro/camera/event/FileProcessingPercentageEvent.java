/*
 * Reports progress for one camera file. The file is fixed at construction, while the percentage,
 * starting at 0, and an error flag, starting false, can be updated later through setters.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.api.model.CameraFile;

public class FileProcessingPercentageEvent {

    private CameraFile mCameraFile;
    
    private boolean mIsError;
    
    private int mProcessingPercentage;
    
    public FileProcessingPercentageEvent(CameraFile cameraFile) {
        mCameraFile = cameraFile;
        mProcessingPercentage = 0;
        mIsError = false;
    }
    
    public CameraFile getCameraFile() {
        return mCameraFile;
    }
    
    /**
     * There is no range check, so values outside 0 to 100 are stored as given.
     */
    public void setProcessingPercentage(int percentage) {
        mProcessingPercentage = percentage;
    }
    
    public int getProcessingPercentage() {
        return mProcessingPercentage;
    }
    
    public void setError(boolean isError) {
        mIsError = isError;
    }
    
    public boolean isError() {
        return mIsError;
    }
}
