package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Preview;

/**
 * Fired when preview is stopped.
 * <p/>
 */
public class PreviewStoppedEvent extends AbstractCameraApiResponseEvent {

    /**
     * It carries the same Preview type as PreviewStartedEvent; only the event class tells
     * receivers which one happened.
     */
    private Preview mPreview;

    /**
     * Creates stopped event.
     * 
     * @param preview instance of {@link Preview}.
     * @param state instance of {@link State}.
     * @param responseCode received response code.
     */
    public PreviewStoppedEvent(Preview preview, State state, int responseCode) {
        super(state, responseCode);
        this.mPreview = preview;
    }

    /**
     * Returns instance of {@link Preview}.
     * 
     * @return instance of {@link Preview}.
     */
    public Preview getPreview() {
        return mPreview;
    }
}
