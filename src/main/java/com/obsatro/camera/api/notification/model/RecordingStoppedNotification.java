package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.notification.BackchannelNotification;

import java.util.ArrayList;

/**
 * This notification is transmitted when video recording has stopped and the recorded videos are available.
 */
public interface RecordingStoppedNotification extends BackchannelNotification
{
    /**
     * Returns an {@link java.util.ArrayList} of {@link com.obsatro.camera.api.model.Video} which has been recorded.
     * @return Videos
     */
    ArrayList<? extends Video> getVideos();
}
