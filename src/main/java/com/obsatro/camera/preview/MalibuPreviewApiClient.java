/*
 * Turns a PreviewCommand into an event on the default EventBus: command code 0 posts a
 * StartPreviewCommand wrapping it, code 1 posts a StopPreviewCommand, and any other code is
 * dropped without posting anything. Whatever subscribes to those command types on the bus carries
 * them out, so this class never talks to the camera itself.
 */
package com.obsatro.camera.preview;

import com.obsatro.camera.api.command.StartPreviewCommand;
import com.obsatro.camera.api.command.StopPreviewCommand;

import de.greenrobot.event.EventBus;

public class MalibuPreviewApiClient implements AbstractPreviewVideo.PreviewApiClient {
    @Override
    public void executePreviewCommand(AbstractPreviewVideo.PreviewCommand previewCommand) {
        switch (previewCommand.command) {
            case 0:
                StartPreviewCommand startPreviewCommand = new StartPreviewCommand(previewCommand);
                EventBus.getDefault().post(startPreviewCommand);
                break;
            case 1:
                StopPreviewCommand stopPreviewCommand = new StopPreviewCommand(previewCommand);
                EventBus.getDefault().post(stopPreviewCommand);
                break;
            default:
                break;
        }
    }
}
