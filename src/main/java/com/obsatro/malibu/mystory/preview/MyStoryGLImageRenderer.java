package com.obsatro.malibu.mystory.preview;

import android.content.Context;

import com.obsatro.camera.video.AbstractGLImageRenderer;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyStoryGLImageRenderer extends AbstractGLImageRenderer<MyStoryBitmapDrawObject> {
    private static final long ONE_SECOND_MILLIS = 1000L;
    /**
     * The overlay renders set up in this surface's current GL context. A render's own mIsSetupDone
     * outlives that context (a new one is made each time the surface is created), so it can't be
     * trusted here.
     */
    private final Set<OverlayTextureRender> mSetupOverlayRenders = new HashSet<>();

    public MyStoryGLImageRenderer(Context context) {
        super(context);
    }

    /** A new GL context holds none of the overlays' GL objects. */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);
        mSetupOverlayRenders.clear();
    }

    /**
     * The catch surrounds the whole loop. An exception logs and skips the remaining overlays for
     * this frame, without propagating.
     */
    @Override
    protected void drawExtra() {
        try {
            if (mBitmapDrawObject.getRenderProviderMap() != null) {
                for (Map.Entry<OverlayTextureRender, OverlayDataProvider> renderProviderEntry : mBitmapDrawObject.getRenderProviderMap().entrySet()) {
                    OverlayTextureRender overlayTextureRender = renderProviderEntry.getKey();
                    OverlayDataProvider overlayDataProvider = renderProviderEntry.getValue();

                    if (overlayTextureRender != null && overlayDataProvider != null) {
                        // The provider is attached before setup and before drawing on every frame,
                        // because one render may be paired with different providers.
                        overlayTextureRender.setOverlayDataProvider(overlayDataProvider);

                        // Setup runs once per render object in this context.
                        if (mSetupOverlayRenders.add(overlayTextureRender)) {
                            overlayTextureRender.setup();
                        }

                        // The int pts times a long constant is computed as a long, so this cannot
                        // overflow int. For example, 7 becomes 7000 ms.
                        overlayTextureRender.drawOverlay(mBitmapDrawObject.getPts() * ONE_SECOND_MILLIS);
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(new Throwable("Exception thrown in drawing overlay: " + e));
        }
    }
}
