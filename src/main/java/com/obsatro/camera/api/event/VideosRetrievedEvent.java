/*
 * Delivers the camera's videos to the application along with the response state and code kept by
 * the base class.
 */
package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Video;

import java.util.Collection;

/**
 * Notify the application about the videos on the camera.
 */
public class VideosRetrievedEvent extends AbstractCameraApiResponseEvent {

    /**
     * The wildcard lets a collection of any Video subtype be passed in and held without copying.
     */
    private Collection<? extends Video> mVideos;

    public VideosRetrievedEvent(Collection<? extends Video> videos, State state, int responseCode) {
        super(state, responseCode);
        mVideos = videos;
    }

    public Collection<? extends Video> getVideos() {
        return mVideos;
    }
}
