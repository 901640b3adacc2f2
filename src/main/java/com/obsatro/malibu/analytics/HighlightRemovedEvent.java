package com.obsatro.malibu.analytics;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.camera.api.model.Highlight;

/**
 *
 * Event that is send to crashlytics when a highlight is removed from MyStory.
 */
class HighlightRemovedEvent extends CustomEvent {
    private static final String EVENT_NAME = "Highlight removed from story";
    private static final String KEY_SOURCE = "Source";
    private static final String KEY_TYPE = "Type";

    /**
     * Constructor for the HighlightRemovedEvent.
     *
     * @param source where the highlight was removed from.
     * @param type the type of the highlight.
     */
    public HighlightRemovedEvent(String source, Highlight.Type type) {
        super(EVENT_NAME);
        putCustomAttribute(KEY_SOURCE, source);
        // type must be non-null. source is sent as given and is expected to be a
        // HighlightRemovedFrom constant.
        putCustomAttribute(KEY_TYPE, type.value());
    }
}
