/*
 * Holds one heart-rate overlay frame: the bpm to show, its alpha and its scale, all of which can
 * change after construction.
 */
package com.obsatro.malibu.mystory.creator.overlay.heartrate;

public class HeartRateOverlayData {

    private int mValue;
    private int mAlpha;
    private float mScale;

    public HeartRateOverlayData(int value, int alpha, float scale) {
        mValue = value;
        mAlpha = alpha;
        mScale = scale;
    }

    /**
     * Returns this, so it can be chained after the constructor or after another setter.
     */
    public HeartRateOverlayData setScale(float scale) {
        mScale = scale;
        return this;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public float getScale() {
        return mScale;
    }
}
