package com.obsatro.malibu.analytics;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.camera.api.model.Highlight;

/**
 *
 * Event that is send to crashlytics when a highlight is edited.
 */
class HighlightEditedEvent extends CustomEvent {
    private static final String EVENT_NAME = "Highlight edited";
    private static final String KEY_TYPE = "Type";

    /**
     * Constructor for the HighlightEditedEvent.
     *
     * @param type the type of the highlight.
     */
    public HighlightEditedEvent(Highlight.Type type) {
        super(EVENT_NAME);
        // type must be non-null. BanditEventLogger skips the event when it is null.
        putCustomAttribute(KEY_TYPE, type.value());
    }
}
