package com.obsatro.camera.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obsatro.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a video surface: draws the bitmap of the last handed draw object as a textured quad
 * that keeps the bitmap's aspect ratio, then lets subclasses draw on top of it in drawExtra().
 *
 * @param <T> the draw object type the subclass reads in drawExtra()
 */
public abstract class AbstractGLImageRenderer<T extends BitmapDrawObject> implements GLSurfaceView.Renderer {

    private static final String TAG = "AbstractGLImageRenderer";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "uniform vec2 uScale;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition.xy * uScale, 0.0, 1.0);\n" +
            "  vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * X, Y, U, V of a triangle strip over the whole viewport; the bitmap's first row is at the top.
     */
    private static final float[] QUAD_VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f};
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int VERTEX_STRIDE_BYTES = 4 * FLOAT_SIZE_BYTES;

    /**
     * The object drawn in the current frame; only read on the GL thread.
     */
    protected T mBitmapDrawObject;

    /**
     * The object handed last, taken over by the next frame.
     */
    private volatile T mQueuedBitmapDrawObject;
    private volatile boolean mNewObjectQueued;

    private final FloatBuffer mQuadVertices;
    private int mProgram;
    private int mTextureId;
    private int mPositionHandle;
    private int mTextureCoordHandle;
    private int mScaleHandle;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public AbstractGLImageRenderer(Context context) {
        mQuadVertices = ByteBuffer.allocateDirect(QUAD_VERTICES.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuadVertices.put(QUAD_VERTICES).position(0);
    }

    /**
     * Hands the object to draw in the next frame; may be called from any thread.
     */
    public void setBitmapDrawObject(T bitmapDrawObject) {
        mQueuedBitmapDrawObject = bitmapDrawObject;
        mNewObjectQueued = true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        mProgram = createProgram();
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mScaleHandle = GLES20.glGetUniformLocation(mProgram, "uScale");

        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A new GL context has an empty texture, so the current bitmap is uploaded again.
        mNewObjectQueued = true;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        final boolean upload = mNewObjectQueued;
        if (upload) {
            mNewObjectQueued = false;
            mBitmapDrawObject = mQueuedBitmapDrawObject;
        }
        if (mBitmapDrawObject == null) {
            return;
        }
        final Bitmap bitmap = mBitmapDrawObject.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            if (upload) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            drawQuad(bitmap.getWidth(), bitmap.getHeight());
        }
        drawExtra();
    }

    /**
     * Draws in the same GL context after the frame; nothing by default.
     */
    protected void drawExtra() {
    }

    /**
     * Scales the quad down on one axis so that the bitmap keeps its aspect ratio in the surface.
     */
    private void drawQuad(int bitmapWidth, int bitmapHeight) {
        float scaleX = 1f;
        float scaleY = 1f;
        if (mSurfaceWidth > 0 && mSurfaceHeight > 0 && bitmapWidth > 0 && bitmapHeight > 0) {
            final float bitmapRatio = (float) bitmapWidth / bitmapHeight;
            final float surfaceRatio = (float) mSurfaceWidth / mSurfaceHeight;
            if (bitmapRatio > surfaceRatio) {
                scaleY = surfaceRatio / bitmapRatio;
            } else {
                scaleX = bitmapRatio / surfaceRatio;
            }
        }
        GLES20.glUniform2f(mScaleHandle, scaleX, scaleY);

        mQuadVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE_BYTES, mQuadVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        mQuadVertices.position(2);
        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE_BYTES, mQuadVertices);
        GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
    }

    private static int createProgram() {
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Logger.error(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.error(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
