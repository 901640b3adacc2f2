/*
 * Three commands a discovery agent can be given: start, stop, recreate.
 */
package com.obsatro.camera.discovery;

public enum CameraDiscoveryCommand{
    START, STOP, RECREATE;
}
