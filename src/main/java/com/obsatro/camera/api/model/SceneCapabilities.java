/*
 * Wraps the list of scenes the camera offers; getSceneSettings returns that same list, not a copy.
 */
package com.obsatro.camera.api.model;

import java.util.List;

/**
 * The scenes the camera offers.
 */
public class SceneCapabilities {

    private final List<Scene> mScenes;

    public SceneCapabilities(List<Scene> scenes) {
        mScenes = scenes;
    }

    public List<Scene> getSceneSettings() {
        return mScenes;
    }
}
