package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent when a highlight is created.
 */
public interface HighlightCreatedNotification extends BackchannelNotification
{
    /**
     * Retrieves the created highlight.
     * @return created {@link Highlight}
     */
    Highlight getCreatedHighlight();
}
