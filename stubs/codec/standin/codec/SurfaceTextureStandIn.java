// Stand-in for the phone's SurfaceTexture (the GPU's image stream), as a Robolectric shadow.
package standin.codec;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's SurfaceTexture (the GPU's image stream): a frame that a decoder
 * renders to its Surface becomes available at once (onFrameAvailable is called on the rendering
 * thread), and updateTexImage latches it as the image that the current GL surface draws.
 */
@Implements(SurfaceTexture.class)
public class SurfaceTextureStandIn {
    @RealObject
    private SurfaceTexture mRealSurfaceTexture;
    private SurfaceTexture.OnFrameAvailableListener mListener;
    private byte[] mPendingFrame;
    /** The SurfaceTextures that something listens to, as long as they are in use. */
    private static final Map<SurfaceTexture, Boolean> sListened = Collections.synchronizedMap(new WeakHashMap<SurfaceTexture, Boolean>());

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        mListener = listener;
        sListened.put(mRealSurfaceTexture, Boolean.TRUE);
    }

    /**
     * The SurfaceTexture that a Surface was made from, among those listened to: a Surface keeps
     * no link to it under native graphics, only its name, which is the SurfaceTexture's toString.
     */
    static SurfaceTexture of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        synchronized (sListened) {
            for (SurfaceTexture surfaceTexture : sListened.keySet()) {
                if (surfaceTexture.toString().equals(name)) {
                    return surfaceTexture;
                }
            }
        }
        return null;
    }

    @Implementation
    protected void updateTexImage() {
        EglStandIn.draw(mPendingFrame);
    }

    void onFrameRendered(byte[] frame) {
        mPendingFrame = frame;
        if (mListener != null) {
            mListener.onFrameAvailable(mRealSurfaceTexture);
        }
    }
}
