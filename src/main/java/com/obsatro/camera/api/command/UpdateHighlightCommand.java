/*
 * Sends an update for one highlight to the camera through the REST executor and broadcasts the
 * outcome on the default EventBus. The command passes itself as the callback. Its success, error
 * and failure methods each post a HighlightUpdatedEvent for the same highlight, with state OK,
 * ERROR or FAILED.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.HighlightUpdatedEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.logger.Logger;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

public class UpdateHighlightCommand extends AbstractCameraCommand<Void> {

    private static final String TAG = "UpdateTagCommand"; //NON-NLS

    Highlight mHighlight;

    public UpdateHighlightCommand(Highlight highlight) {
        mHighlight = highlight;
    }

    @Override
    protected void execute(CameraRestExecutor cameraRestExecutor) {
        // The highlight and its id are both needed to address the update. If either is null, only
        // an error is logged and no request is made, so nothing here posts an event.
        if (mHighlight == null || mHighlight.getId() == null) {
            Logger.error(TAG, "Tag is incomplete, can't update"); //NON-NLS
        } else {
            // The file identifier and the id together locate the highlight on the camera. The
            // highlight itself is sent as the new content.
            cameraRestExecutor.updateHighlight(mHighlight.getFileIdentifier(), mHighlight.getId(), mHighlight, this);
        }
    }

    @Override
    public void success(Void aVoid) {
        Logger.debug(TAG, "Tag successfully updated"); //NON-NLS
        HighlightUpdatedEvent event = new HighlightUpdatedEvent(mHighlight, AbstractCameraApiResponseEvent.State.OK, HttpURLConnection.HTTP_OK);
        EventBus.getDefault().post(event);
    }

    @Override
    public void error(int httpCode) {
        Logger.debug(TAG, "Tag update error. Code: " + httpCode); //NON-NLS
        HighlightUpdatedEvent event = new HighlightUpdatedEvent(mHighlight, AbstractCameraApiResponseEvent.State.ERROR, httpCode);
        EventBus.getDefault().post(event);
    }

    @Override
    public void failure(Throwable throwable) {
        super.failure(throwable);
        // A failure has no HTTP status, so the event is given -1 as its code, after the base class
        // has handled the throwable.
        HighlightUpdatedEvent event = new HighlightUpdatedEvent(mHighlight, AbstractCameraApiResponseEvent.State.FAILED, -1);
        EventBus.getDefault().post(event);
    }
}
