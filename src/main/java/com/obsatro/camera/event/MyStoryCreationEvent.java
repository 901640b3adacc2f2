/*
 * Describes the state of a story creation: the path constructor and the exception constructor both
 * mark it completed, with a video path or an error, and the no-argument constructor marks it in
 * progress.
 */
package com.obsatro.camera.event;

public class MyStoryCreationEvent {

    private String mPath;

    private Exception mException;

    private boolean mIsCompleted;

    private boolean mIsInProgress;

    private boolean mIsCancelled;

    public MyStoryCreationEvent(String path) {
        mPath = path;
        mIsCompleted = true;
    }

    public MyStoryCreationEvent(Exception e) {
        mException = e;
        mIsCompleted = true;
    }

    public MyStoryCreationEvent() {
        mIsInProgress = true;
    }

    public String getVideoPath() {
        return mPath;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isInProgress() {
        return mIsInProgress;
    }

    /**
     * Cancelling clears every other flag and result, so a cancelled event reports neither
     * completion, progress, a path nor an exception.
     */
    public void markCancelled() {
        mIsCancelled = true;
        mIsInProgress = false;
        mIsCompleted = false;
        mException = null;
        mPath = null;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

}
