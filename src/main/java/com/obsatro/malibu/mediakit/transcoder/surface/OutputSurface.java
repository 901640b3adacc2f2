package com.obsatro.malibu.mediakit.transcoder.surface;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.BaseTextureRender;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The decoder's output: a Surface on a SurfaceTexture in the current GL context (the encoder's
 * {@link InputSurface}). awaitNewImage waits for the decoder's next frame, drawImage draws it,
 * and drawOverlay draws the clip's overlays over it.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OutputSurface";

    /**
     * How long awaitNewImage waits for a frame before it gives up.
     */
    private static final int FRAME_TIMEOUT_MS = 10000;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private FrameTextureRender mTextureRender;
    private final HashMap<OverlayTextureRender, OverlayDataProvider> mOverlayRenderProviderMap;
    /**
     * The overlay renders set up in this surface's context: each clip's transcode makes a new one,
     * while the story's renders are drawn in each, so their own mIsSetupDone can't be trusted here.
     */
    private final Set<OverlayTextureRender> mSetupOverlayRenders = new HashSet<>();
    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    /**
     * @param overlayRenderProviderMap the overlays to draw on each frame; it may be null, and
     *                                 pairs with a null render or provider are not drawn
     */
    public OutputSurface(HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap) {
        mOverlayRenderProviderMap = overlayRenderProviderMap;
        mTextureRender = new FrameTextureRender();
        mTextureRender.setup();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void release() {
        mSurface.release();
        mSurfaceTexture.release();
        mTextureRender = null;
        mSurface = null;
        mSurfaceTexture = null;
    }

    /**
     * Waits for the frame the decoder has just rendered and latches it into the texture.
     *
     * @throws RuntimeException when no frame comes in time
     */
    public void awaitNewImage() {
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    mFrameSyncObject.wait(FRAME_TIMEOUT_MS);
                    if (!mFrameAvailable) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
    }

    /**
     * Draws the latched frame on the current surface.
     */
    public void drawImage() {
        mTextureRender.drawFrame(mSurfaceTexture);
    }

    /**
     * Draws each overlay at the frame's time, setting it up first in this context.
     *
     * @param presentationTimeUs the decoder's time of the frame, in microseconds from the start
     *                           of the clip
     */
    public void drawOverlay(long presentationTimeUs) {
        if (mOverlayRenderProviderMap == null) {
            return;
        }
        try {
            for (Map.Entry<OverlayTextureRender, OverlayDataProvider> renderProviderEntry : mOverlayRenderProviderMap.entrySet()) {
                OverlayTextureRender overlayTextureRender = renderProviderEntry.getKey();
                OverlayDataProvider overlayDataProvider = renderProviderEntry.getValue();
                if (overlayTextureRender != null && overlayDataProvider != null) {
                    overlayTextureRender.setOverlayDataProvider(overlayDataProvider);
                    if (mSetupOverlayRenders.add(overlayTextureRender)) {
                        overlayTextureRender.setup();
                    }
                    overlayTextureRender.drawOverlay(presentationTimeUs);
                }
            }
        } catch (Exception e) {
            Logger.exception(new Throwable("Exception thrown in drawing overlay: " + e));
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * Draws the external texture that the SurfaceTexture fills, on a quad over the whole surface.
     */
    private static class FrameTextureRender extends BaseTextureRender {
        private static final int FLOAT_SIZE_BYTES = 4;
        private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
        private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
        private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
        private static final float[] TRIANGLE_VERTICES_DATA = {
                // X, Y, Z, U, V
                -1.0f, -1.0f, 0, 0.f, 0.f,
                1.0f, -1.0f, 0, 1.f, 0.f,
                -1.0f, 1.0f, 0, 0.f, 1.f,
                1.0f, 1.0f, 0, 1.f, 1.f,
        };

        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n"
                        + "uniform mat4 uSTMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTextureCoord;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = uMVPMatrix * aPosition;\n"
                        + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                        + "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                        + "}\n";

        private final FloatBuffer mTriangleVertices;
        private final float[] mMVPMatrix = new float[16];
        private final float[] mSTMatrix = new float[16];
        private int mProgram;
        private int mTextureID = -12345;
        private int muMVPMatrixHandle;
        private int muSTMatrixHandle;
        private int maPositionHandle;
        private int maTextureHandle;

        private FrameTextureRender() {
            mTriangleVertices = ByteBuffer.allocateDirect(TRIANGLE_VERTICES_DATA.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTriangleVertices.put(TRIANGLE_VERTICES_DATA).position(0);
            Matrix.setIdentityM(mSTMatrix, 0);
        }

        private int getTextureId() {
            return mTextureID;
        }

        private void drawFrame(SurfaceTexture surfaceTexture) {
            checkGlError("onDrawFrame start");
            surfaceTexture.getTransformMatrix(mSTMatrix);

            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(mProgram);
            checkGlError("glUseProgram");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            Matrix.setIdentityM(mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
            GLES20.glFinish();
        }

        @Override
        public void setup() {
            mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (mProgram == 0) {
                throw new RuntimeException("failed creating program");
            }
            maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            checkGlError("glGetAttribLocation aPosition");
            if (maPositionHandle == -1) {
                throw new RuntimeException("Could not get attrib location for aPosition");
            }
            maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            checkGlError("glGetAttribLocation aTextureCoord");
            if (maTextureHandle == -1) {
                throw new RuntimeException("Could not get attrib location for aTextureCoord");
            }
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            checkGlError("glGetUniformLocation uMVPMatrix");
            if (muMVPMatrixHandle == -1) {
                throw new RuntimeException("Could not get attrib location for uMVPMatrix");
            }
            muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
            checkGlError("glGetUniformLocation uSTMatrix");
            if (muSTMatrixHandle == -1) {
                throw new RuntimeException("Could not get attrib location for uSTMatrix");
            }

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
            checkGlError("glBindTexture mTextureID");
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameter");
            mIsSetupDone = true;
        }
    }
}
