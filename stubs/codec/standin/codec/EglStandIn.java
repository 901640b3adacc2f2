// Stand-in for the phone's GPU (android.opengl.EGL14), as a Robolectric shadow.
package standin.codec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stands in for the phone's GPU (EGL14), on top of Robolectric's EGL: a window surface made on an
 * encoder's input Surface sends the image drawn on the calling thread (the one latched last by
 * {@link SurfaceTextureStandIn}) to that encoder on each eglSwapBuffers, stamped with the time
 * given through eglPresentationTimeANDROID ({@link EglExtStandIn}). GL drawing itself is not
 * done: the latched image is what is drawn.
 */
@Implements(EGL14.class)
public class EglStandIn extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> sWindowSurfaces = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Surface>());
    private static final Map<EGLSurface, Long> sPresentationTimesNs = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Long>());
    private static final ThreadLocal<byte[]> sDrawnImage = new ThreadLocal<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        if (window instanceof Surface) {
            sWindowSurfaces.put(surface, (Surface) window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = sWindowSurfaces.get(surface);
        byte[] image = sDrawnImage.get();
        if (window != null && image != null) {
            Long timeNs = sPresentationTimesNs.get(surface);
            CodecStandIn.onFrameSwapped(window, image, timeNs == null ? 0 : timeNs / 1000);
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        sWindowSurfaces.remove(surface);
        sPresentationTimesNs.remove(surface);
        return true;
    }

    static void setPresentationTime(EGLSurface surface, long timeNs) {
        sPresentationTimesNs.put(surface, timeNs);
    }

    static void draw(byte[] image) {
        sDrawnImage.set(image);
    }
}
