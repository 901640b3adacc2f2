/*
 * Base class for renderers that draw an overlay on top of video frames. It holds the overlay's
 * corner position and a swappable provider of overlay data of type T. Subclasses do the drawing in
 * drawOverlay, which receives a frame's presentation time.
 */
package com.obsatro.malibu.mediakit.transcoder.render;

import android.support.annotation.IntDef;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class OverlayTextureRender<T> extends BaseTextureRender {

    /**
     * SOURCE retention means the allowed values are only checked by lint at compile time. Any int
     * is accepted at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT})
    public @interface OverlayPosition {
    }

    public static final int BOTTOM_LEFT = 0;
    public static final int BOTTOM_RIGHT = 1;
    public static final int TOP_LEFT = 2;
    public static final int TOP_RIGHT = 3;

    /**
     * Offsets, in floats, into interleaved vertex data: three position values come first, then the
     * texture coordinates.
     */
    protected static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    protected static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Full HD reference size, kept as floats for use in scaling arithmetic.
     */
    protected static final float FULL_HD_WIDTH = 1920.f;
    protected static final float FULL_HD_HEIGHT = 1080.f;

    protected OverlayDataProvider<T> mOverlayDataProvider;
    protected @OverlayPosition int mOverlayPosition;

    public OverlayTextureRender(OverlayDataProvider<T> overlayDataProvider, int overlayPosition) {
        super();
        mOverlayPosition = overlayPosition;
        mOverlayDataProvider = overlayDataProvider;
    }

    public OverlayDataProvider<T> getOverlayDataProvider() {
        return mOverlayDataProvider;
    }

    public void setOverlayDataProvider(OverlayDataProvider<T> overlayDataProvider) {
        this.mOverlayDataProvider = overlayDataProvider;
    }

    public abstract void drawOverlay(long presentationTimeStampUs);
}
