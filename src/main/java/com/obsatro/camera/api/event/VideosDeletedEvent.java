package com.obsatro.camera.api.event;

import java.util.List;

/**
 * Common event to encapsulate the responses of a delete videos request, one event per item.
 */
public class VideosDeletedEvent {

    private List<VideoDeletedEvent> mEvents;

    public VideosDeletedEvent(List<VideoDeletedEvent> events) {
        mEvents = events;
    }

    public List<VideoDeletedEvent> getEvents() {
        return mEvents;
    }
}
