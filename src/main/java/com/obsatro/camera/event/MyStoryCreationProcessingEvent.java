/*
 * Reports progress while items are merged into a story. It holds either a current item number out
 * of a total, or an indeterminate flag, along with the camera file being handled. The no-argument
 * constructor leaves both counts at 0 and the flag false, so a caller that wants indeterminate
 * progress must call setIsIndeterminate.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.api.model.CameraFile;

public class MyStoryCreationProcessingEvent {

    private boolean mIsIndeterminate;

    private int mCurrentItemNumber;

    private int mTotalItemsToMerge;

    private CameraFile mCurrentCameraFile;

    public MyStoryCreationProcessingEvent() {
    }

    /**
     * The counts are stored as given, with no check that the current number stays within the
     * total.
     */
    public MyStoryCreationProcessingEvent(int currentVideoNumber, int totalVideosToMerge) {
        mCurrentItemNumber = currentVideoNumber;
        mTotalItemsToMerge = totalVideosToMerge;
    }

    public boolean isIsIndeterminate() {
        return mIsIndeterminate;
    }

    public void setIsIndeterminate(boolean isIndeterminate) {
        mIsIndeterminate = isIndeterminate;
    }

    public int getCurrentItemNumber() {
        return mCurrentItemNumber;
    }

    public void setCurrentItemNumber(int currentItemNumber) {
        mCurrentItemNumber = currentItemNumber;
    }

    public int getTotalItemsToMerge() {
        return mTotalItemsToMerge;
    }

    public void setTotalItemsToMerge(int totalVideosToMerge) {
        mTotalItemsToMerge = totalVideosToMerge;
    }

    public CameraFile getCurrentCameraFile() {
        return mCurrentCameraFile;
    }

    public void setCurrentCameraFile(CameraFile currentCameraFile) {
        mCurrentCameraFile = currentCameraFile;
    }
}
