package standin.codec;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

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

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        mListener = listener;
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
