// Stand-in for the phone's EGL extensions (android.opengl.EGLExt), as a Robolectric shadow.
package standin.codec;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's EGL extensions (EGLExt): eglPresentationTimeANDROID stamps the next
 * frame that {@link EglStandIn} sends from the surface.
 */
@Implements(EGLExt.class)
public class EglExtStandIn {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        EglStandIn.setPresentationTime(surface, timeNs);
        return true;
    }
}
