// Stand-in for the phone's hardware codecs (android.media.MediaCodec), as a Robolectric shadow.
package standin.codec;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the phone's hardware codecs (MediaCodec), on top of Robolectric's codec, which
 * passes each input buffer through to an output buffer. What it adds is the surfaces: a decoder
 * that releases a buffer for rendering hands the frame to its output Surface's SurfaceTexture;
 * an encoder gives an input Surface whose swapped frames (see {@link EglStandIn}) become its
 * input buffers, and signalEndOfInputStream ends them. Like a device of AVC level 4.1, it refuses
 * to configure video above 8192 macroblocks a frame or 245760 a second (1080p30 and 720p60 fit,
 * 1080p60 and 720p120 don't). Buffers hold 512 bytes: clip samples must fit.
 */
@Implements(MediaCodec.class)
public class CodecStandIn extends ShadowMediaCodec {
    private static final int MAX_MACROBLOCKS = 8192;
    private static final int MAX_MACROBLOCKS_PER_SECOND = 245760;

    private static final Map<Surface, MediaCodec> sInputSurfaces = Collections.synchronizedMap(new WeakHashMap<Surface, MediaCodec>());

    @RealObject
    private MediaCodec mRealCodec;
    private Surface mOutputSurface;

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/")) {
            int macroblocks = ((format.getInteger(MediaFormat.KEY_WIDTH) + 15) / 16) * ((format.getInteger(MediaFormat.KEY_HEIGHT) + 15) / 16);
            int frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE, 0).intValue();
            if (macroblocks > MAX_MACROBLOCKS || macroblocks * frameRate > MAX_MACROBLOCKS_PER_SECOND) {
                throw new IllegalArgumentException("Format not supported by this codec: " + format);
            }
        }
        mOutputSurface = surface;
        reflector(CodecReflector.class, mRealCodec).configure(format, surface, crypto, flags);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        sInputSurfaces.put(surface, mRealCodec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueInput(new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render && mOutputSurface != null) {
            ByteBuffer output = getBuffers(false)[index].duplicate();
            byte[] frame = new byte[output.remaining()];
            output.get(frame);
            Object surface = Shadow.extract(mOutputSurface);
            SurfaceTexture surfaceTexture = surface instanceof ShadowSurface ? ((ShadowSurface) surface).getSurfaceTexture()
                    : SurfaceTextureStandIn.of(mOutputSurface);
            ((SurfaceTextureStandIn) Shadow.extract(surfaceTexture)).onFrameRendered(frame);
        }
        super.releaseOutputBuffer(index, render);
    }

    /**
     * A frame swapped on an encoder's input surface becomes that encoder's next input.
     */
    static void onFrameSwapped(Surface surface, byte[] frame, long presentationTimeUs) {
        MediaCodec encoder = sInputSurfaces.get(surface);
        if (encoder != null) {
            ((CodecStandIn) Shadow.extract(encoder)).queueInput(frame, presentationTimeUs, 0);
        }
    }

    private void queueInput(byte[] data, long presentationTimeUs, int flags) {
        int index = mRealCodec.dequeueInputBuffer(0);
        if (index < 0) {
            throw new IllegalStateException("The encoder has no free input buffer: its output is not drained");
        }
        ByteBuffer input = mRealCodec.getInputBuffers()[index];
        input.clear();
        input.put(data);
        mRealCodec.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
    }

    @ForType(MediaCodec.class)
    interface CodecReflector {
        @Direct
        void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);
    }
}
