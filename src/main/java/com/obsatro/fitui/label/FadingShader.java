/*
 * Supplies a reusable paint that fades a label's edges with a vertical gradient placed through the
 * matrix. By default it erases the content, fully at the gradient start and less toward its end.
 * Once a fade color is set, it paints that color over the content instead.
 */
package com.obsatro.fitui.label;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Shader for the fading of the edges of a label.
 */
public class FadingShader {

    private int mFadingLength = 0;

    private float mFadingStrength = 0.0f;

    private Matrix mMatrix = null;

    private Shader mShader = null;

    private Paint mPaint = null;

    private int mLastColor = 0x00000000;

    public FadingShader(int fadingLength, float fadingStrength) {
        mFadingLength = fadingLength;
        mFadingStrength = fadingStrength;

        mMatrix = new Matrix();
        // The gradient runs from y 0 to 1, so callers scale it to the fade length.
        mShader = new LinearGradient(0, 0, 0, 1, 0xff000000, 0x00000000, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setShader(mShader);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public int getFadingLength() {
        return mFadingLength;
    }

    public void setFadingLength(int value) {
        mFadingLength = value;
    }

    public float getFadingStrength() {
        return mFadingStrength;
    }

    public void setFadingStrength(float value) {
        mFadingStrength = value;
    }

    public Matrix getMatrix() {
        // Reset on each call, so every caller gets an identity matrix but shares one instance.
        mMatrix.reset();
        return mMatrix;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Shader getShader() {
        return mShader;
    }

    public void setFadeColor(int color) {
        // Zero and repeated colors are skipped. For example, 0x80336699 gives a gradient from
        // 0xff336699 to 0x00336699.
        if (color != 0 && color != mLastColor) {
            mLastColor = color;
            color = color | 0xff000000;
            mShader = new LinearGradient(0, 0, 0, 1, (color | 0xff000000), (color & 0x00ffffff),
                    Shader.TileMode.CLAMP);
            mPaint.setShader(mShader);
            mPaint.setXfermode(null);
        }
    }
}
