/*
 * Holds one three-axis G Force sample; the coordinates are set only by the constructor and read
 * through getters, with no setters.
 */
package com.obsatro.malibu.mystory.creator.overlay.gfroce3d;

public class GForce3DOverlayData {

    private float mCoordinateX;
    private float mCoordinateY;
    private float mCoordinateZ;

    public GForce3DOverlayData(float x, float y, float z) {
        mCoordinateX = x;
        mCoordinateY = y;
        mCoordinateZ = z;
    }

    public float getCoordinateX() {
        return mCoordinateX;
    }

    public float getCoordinateY() {
        return mCoordinateY;
    }

    public float getCoordinateZ() {
        return mCoordinateZ;
    }
}
