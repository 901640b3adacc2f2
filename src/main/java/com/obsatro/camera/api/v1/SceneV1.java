package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Scene;

/**
 * A scene as camera API version 1 reads and writes it. Scenes of the same mode are equal.
 */
public class SceneV1 implements Scene {

    @SerializedName("mode")
    private Mode mMode;

    public SceneV1() {
    }

    /**
     * Copies any scene, to send it to the camera.
     */
    public SceneV1(Scene scene) {
        mMode = scene.getSceneMode();
    }

    @Override
    public Mode getSceneMode() {
        return mMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scene && mMode == ((Scene) o).getSceneMode();
    }

    @Override
    public int hashCode() {
        return mMode != null ? mMode.hashCode() : 0;
    }
}
