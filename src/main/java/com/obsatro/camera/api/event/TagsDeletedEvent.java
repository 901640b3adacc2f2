package com.obsatro.camera.api.event;

import java.util.List;

/**
 * Common event to encapsulate the responses of a delete highlights request, one event per item.
 */
public class TagsDeletedEvent {

    private List<HighlightDeletedEvent> mEvents;

    public TagsDeletedEvent(List<HighlightDeletedEvent> events) {
        mEvents = events;
    }

    public List<HighlightDeletedEvent> getEvents() {
        return mEvents;
    }
}
