/*
 * Adds an imperial-or-metric flag to an overlay render so that subclasses can choose which units
 * to draw; the flag stays false until setImperialUnit is called.
 */
package com.obsatro.malibu.mystory.creator.overlay;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

public abstract class UnitOverlayTextureRender<T> extends OverlayTextureRender<T> {

    private boolean mIsImperialUnit;


    /**
     * Starts with no data provider.
     */
    public UnitOverlayTextureRender(int overlayPosition) {
        this(null, overlayPosition);
    }

    public UnitOverlayTextureRender(OverlayDataProvider<T> overlayDataProvider, int overlayPosition) {
        super(overlayDataProvider, overlayPosition);
    }

    public boolean isImperialUnit() {
        return mIsImperialUnit;
    }

    public void setImperialUnit(boolean isImperialUnit) {
        this.mIsImperialUnit = isImperialUnit;
    }
}
