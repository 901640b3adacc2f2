package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Preview;

/**
 * Event fired when video preview starts.
 * <p/>
 */
public class PreviewStartedEvent extends AbstractCameraApiResponseEvent {

    /**
     * Package-private, so classes in this package can read or replace it directly, not only
     * through getPreview.
     */
    Preview mPreview;

    /**
     * Creates event with reference to instance of {@link Preview}.
     * 
     * @param preview instance of {@link Preview}.
     * @param state instance of {@link State}.
     * @param responseCode received response code.
     */
    public PreviewStartedEvent(Preview preview, State state, int responseCode) {
        super(state, responseCode);
        this.mPreview = preview;
    }

    /**
     * Returns reference to instance of {@link Preview}.
     * 
     * @return instance of {@link Preview}.
     */
    public Preview getPreview() {
        return mPreview;
    }

}
