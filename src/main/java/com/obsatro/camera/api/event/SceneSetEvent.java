package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Scene;

/**
 * Notify the application about the scene being set; it holds the scene sent to the camera.
 */
public class SceneSetEvent extends AbstractCameraApiResponseEvent {

    private Scene mScene;

    public SceneSetEvent(Scene scene, State state, int responseCode) {
        super(state, responseCode);
        mScene = scene;
    }

    public Scene getScene() {
        return mScene;
    }
}
