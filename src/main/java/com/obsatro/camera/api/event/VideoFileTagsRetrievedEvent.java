/*
 * Pairs one video with the list of highlights read for it, plus the response state and code held
 * by the base class, for delivery to the application.
 */
package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;

import java.util.ArrayList;

/**
 * Notify the application about the highlights of a video on the camera.
 */
public class VideoFileTagsRetrievedEvent extends AbstractCameraApiResponseEvent {

    private Video mVideoFile;
    /**
     * Stored and returned as the same list, so a caller that changes it changes the event's list.
     */
    private ArrayList<Highlight> mTagList;

    public VideoFileTagsRetrievedEvent(Video videoFile, ArrayList<Highlight> tagList, State state, int responseCode) {
        super(state, responseCode);
        mVideoFile = videoFile;
        mTagList = tagList;
    }

    public Video getVideoFile() {
        return mVideoFile;
    }

    public ArrayList<Highlight> getTagList() {
        return mTagList;
    }
}
