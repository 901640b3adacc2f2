/*
 * Pairs a decoded frame bitmap with its presentation time and with the overlay renders to draw
 * over it, each keyed to the provider that feeds it data.
 */
package com.obsatro.malibu.mystory.preview;

import android.graphics.Bitmap;

import com.obsatro.camera.video.BitmapDrawObject;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.util.HashMap;

public class MyStoryBitmapDrawObject extends BitmapDrawObject {
    /**
     * The preview renderer multiplies this by 1000 before passing it to drawOverlay.
     */
    private int mPts;
    /**
     * May be null; the renderer then draws no overlays.
     */
    private HashMap<OverlayTextureRender, OverlayDataProvider> mRenderProviderMap;

    public MyStoryBitmapDrawObject(Bitmap bitmap, int pts, HashMap<OverlayTextureRender, OverlayDataProvider> renderProviderMap) {
        super(bitmap);
        mPts = pts;
        mRenderProviderMap = renderProviderMap;
    }

    public int getPts() {
        return mPts;
    }

    public HashMap<OverlayTextureRender, OverlayDataProvider> getRenderProviderMap() {
        return mRenderProviderMap;
    }
}
