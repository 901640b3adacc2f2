package com.obsatro.camera.discovery;

import com.obsatro.camera.model.Camera;

import java.util.Collection;

/**
 * Implemented by clients that want the cameras a discovery agent finds.
 */
public interface CameraDiscoveryCallback {

    /**
     * Informs the client about a camera list update.
     * 
     * @param camera The cameras discovered.
     */
    public void onCameraListChanged(final Collection<? extends Camera> camera);

}
