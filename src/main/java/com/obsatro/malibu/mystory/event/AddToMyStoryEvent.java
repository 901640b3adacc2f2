package com.obsatro.malibu.mystory.event;

import com.obsatro.camera.api.model.Highlight;

import java.util.List;

/**
 * Carries highlights to be added to the MyStory session.
 */
public class AddToMyStoryEvent {
    private List<Highlight> mTags;

    public AddToMyStoryEvent(List<Highlight> tags) {
        // The list reference is kept as given, so later changes by the caller show through.
        mTags = tags;
    }

    public List<Highlight> getTags() {
        return mTags;
    }
}
