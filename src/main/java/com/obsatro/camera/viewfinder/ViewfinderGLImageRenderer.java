/*
 * Renders viewfinder frames with the shared GL image renderer, adding nothing beyond a
 * constructor.
 */
package com.obsatro.camera.viewfinder;

import android.content.Context;

import com.obsatro.camera.video.AbstractGLImageRenderer;

/**
 * Render to the surface
 *
 */
public class ViewfinderGLImageRenderer extends AbstractGLImageRenderer {

    public ViewfinderGLImageRenderer(Context context) {
        super(context);
    }
}
