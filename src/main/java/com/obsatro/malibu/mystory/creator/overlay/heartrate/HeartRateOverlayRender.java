/*
 * Draws a heart-rate overlay into the current OpenGL ES 2.0 frame: first a translucent rounded
 * bubble holding the number and unit text, then an overlay image composited over it in one of four
 * screen corners. The constructor picks fixed clip-space quads for the chosen corner and copies
 * them into direct float buffers. setup() must run on the GL thread before drawing, because it
 * builds the two shader programs, looks up their handles and generates four texture names. Each
 * drawOverlay() call asks the inherited data provider for the value at a timestamp, paints Android
 * bitmaps with Canvas, uploads them as textures and draws each quad as a four-vertex triangle
 * strip.
 */
package com.obsatro.malibu.mystory.creator.overlay.heartrate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Simple opengl texture renderer.
 * This renderer puts the heart rate overlay and its bpm text bubble in one of the corners of the screen.
 */
public class HeartRateOverlayRender extends OverlayTextureRender<HeartRateOverlayData> {
    /**
     * Each vertex holds five interleaved floats (X, Y, Z, U, V), so position starts at float 0 and
     * UV at float 3 of each 20-byte vertex.
     */
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Both outputs come from the same UV: vTextureCoordFixed uses the MVP matrix, which
     * drawOverlay leaves at identity, so it is the raw UV, while vTextureCoord goes through
     * uSTMatrix so only the mask is scaled.
     */
    private static final String VERTEX_SHADER_OVERLAY =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uSTMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "varying vec2 vTextureCoordFixed;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n"
                    + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * mix(texMask, texOverlay, texMask.a) shows the overlay where the mask alpha is 1 and the mask
     * texel itself where it is 0, so the mask alpha cuts out the overlay; the bpm texture is then
     * added on top.
     */
    private static final String FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "varying vec2 vTextureCoordFixed;\n"
                    + "uniform sampler2D overlayTexture;\n"
                    + "uniform sampler2D maskTexture;\n"
                    + "uniform sampler2D bpmTexture;\n"
                    + "void main() {\n"
                    + " vec4 texOverlay = texture2D(overlayTexture, vTextureCoordFixed);\n"
                    + " vec4 texMask = texture2D(maskTexture, vTextureCoord);\n"
                    + " vec4 texBpm = texture2D(bpmTexture, vTextureCoordFixed);\n"
                    + " gl_FragColor = mix(texMask, texOverlay, texMask.a) + texBpm;\n"
                    + "}\n";

    /**
     * Only the bubble quad uses this pair; with an identity MVP the texture coordinate passes
     * through unchanged.
     */
    private static final String TEXT_VERTEX_SHADER_OVERLAY =
            "uniform mat4 uMVPMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoordFixed;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * This sampler is never assigned with glUniform1i, so it keeps the GL default of unit 0, which
     * is the unit the text texture is bound to in drawOverlay.
     */
    private static final String TEXT_FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoordFixed;\n"
                    + "uniform sampler2D gForceTextTexture;\n"
                    + "void main() {\n"
                    + " gl_FragColor = texture2D(gForceTextTexture, vTextureCoordFixed);\n"
                    + "}\n";

    /**
     * Text sizes in pixels of the bubble bitmap, not in clip space.
     */
    private static final float HEART_RATE_VALUE_TEXT_SIZE = 54f;
    private static final float HEART_RATE_UNIT_TEXT_SIZE = 24f;

    /**
     * Overlay position in bottom left corner.
     */
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            -0.90f, -0.90f, 0.0f, 0.f, 1.f,
            -0.90f + OVERLAY_NORMALIZED_WIDTH, -0.90f,
            0.0f, 1.f, 1.f,
            -0.90f,
            -0.90f + OVERLAY_NORMALIZED_HEIGHT, 0.0f,
            0.f, 0.f,
            -0.90f + OVERLAY_NORMALIZED_WIDTH, -0.90f + OVERLAY_NORMALIZED_HEIGHT, 0.0f,
            1.f, 0.f,};
    /**
     * Text overlay position in bottom left corner.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 0.f, 1.f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 1.f, 1.f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 1f, 0.f,};

    /**
     * Overlay position in top left corner.
     */
    private final float[] mOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            LEFT_X_COORD, (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD), 0.0f, 0.f, 1.f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD),
            0.0f, 1.f, 1.f,
            LEFT_X_COORD, (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD) + OVERLAY_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD) + OVERLAY_NORMALIZED_HEIGHT, 0.0f,
            1.f, 0.f,};
    /**
     * Text overlay position in top left corner.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 0.f, 1.f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 1.f, 1.f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 1f, 0.f,};

    /**
     * Overlay position in bottom right corner.
     */
    private final float[] mOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            (LEFT_X_COORD + RIGHT_X_COORD_OFFSET), BOTTOM_Y_COORD, 0.0f, 0.f, 1.f,
            (LEFT_X_COORD + RIGHT_X_COORD_OFFSET) + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0.0f, 1.f, 1.f,
            (LEFT_X_COORD + RIGHT_X_COORD_OFFSET), BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.0f,
            0.f, 0.f,
            (LEFT_X_COORD + RIGHT_X_COORD_OFFSET) + OVERLAY_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.0f, 1.f, 0.f,};
    /**
     * Text overlay position in bottom right corner.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 0.f, 1.f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 1.f, 1.f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 1f, 0.f,};

    /**
     * Overlay position in top right corner.
     */
    private final float[] mOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET,
            (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD), 0.0f, 0.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD), 0.0f,
            1.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET,
            (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD) + OVERLAY_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH,
            (TOP_Y_COORD_OFFSET + BOTTOM_Y_COORD) + OVERLAY_NORMALIZED_HEIGHT, 0.0f, 1.f, 0.f,};

    /**
     * Text overlay position in top right corner.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 0.f, 1.f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.0f, 1.f, 1.f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
                    mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 0.f, 0.f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
                    mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.0f, 1f, 0.f,};


    /**
     * Direct buffers holding the 20 floats of the chosen corner, read by glVertexAttribPointer on
     * every draw.
     */
    private FloatBuffer mOverlayTriangleVertices;
    private FloatBuffer mTextOverlayTriangleVertices;

    /**
     * Reused on every frame so drawOverlay allocates no new matrices; all three are reset before
     * use.
     */
    private float[] mMVPMatrixOverlay = new float[16];
    private float[] mSTMatrixOverlay = new float[16];
    private float[] mTextMVPMatrixOverlay = new float[16];

    /**
     * Program names from createProgram; zero means failure and makes setup() throw.
     */
    private int mOverlayProgram;
    private int mTextOverlayProgram;

    /**
     * Attribute and uniform locations of the overlay program, filled in setup(); setup() throws if
     * any is -1.
     */
    private int mOverlayuMVPMatrixHandle;
    private int mOverlayuSTMatrixHandle;
    private int mOverlayaPositionHandle;
    private int mOverlayaTextureHandle;

    /**
     * Locations of the text program, looked up the same way.
     */
    private int mTextOverlayuMVPMatrixHandle;
    private int mTextOverlayaPositionHandle;
    private int mTextOverlayaTextureHandle;

    /**
     * These values are overwritten with names from glGenTextures in setup(), so setup() must run
     * before drawOverlay.
     */
    private int mMaskTextureID = -12346;
    private int mOverlayTextureID = -12347;
    private int mBpmTextureID = -12348;
    private int mTextOverlayTextureID = -12346;

    /**
     * Source images for the overlay; drawOverlay reads the max, min, crop mask, mask and bpm
     * bitmaps with no null checks, so all must be set before the first frame that has data.
     */
    private Bitmap mOverlayMaxBitmap;
    private Bitmap mOverlayMinBitmap;
    private Bitmap mMaskBitmap;
    private Bitmap mCropMaskBitmap;
    private Bitmap mBpmBitmap;

    /**
     * Used when painting the bubble text; colors are ARGB ints passed to Paint.setColor.
     */
    private Typeface mHeartRateValueTypeface;
    private Typeface mHeartRateUnitTypeface;
    private int mHeartRateValueColor;
    private int mHeartRateUnitColor;

    /**
     * Passes null as the data provider to the superclass.
     */
    public HeartRateOverlayRender(int overlayPosition) {
        this(null, overlayPosition);
    }

    /**
     * Only the corner's vertex data is copied into buffers; the other corner arrays are kept as
     * fields but not used after construction.
     */
    public HeartRateOverlayRender(HeartRateOverlayDataProvider overlayDataProvider, int overlayPosition) {
        super(overlayDataProvider, overlayPosition);

        float[] overlayTriangleVerticesData;
        float[] textOverlayTriangleVerticesData;
        // 0 = bottom left, 1 = bottom right, 2 = top left, 3 = top right.
        switch (overlayPosition) {
            case 0: // bottom left
                overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                break;

            case 1: // bottom right
                overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomRight;
                break;

            case 2: // top left
                overlayTriangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopLeft;
                break;

            case 3: // top right
                overlayTriangleVerticesData = mOverlayTriangleVerticesDataTopRight;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopRight;
                break;

            // Any other value, negative included, falls back to the bottom-left quads.
            default:
                // Make bottom left as "default".
                overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                break;
        }

        // Four bytes per float, so 20 floats take 80 bytes; native byte order is needed because GL
        // reads the memory directly.
        mOverlayTriangleVertices = ByteBuffer.allocateDirect(overlayTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        ((Buffer) mOverlayTriangleVertices.put(overlayTriangleVerticesData)).position(0);

        mTextOverlayTriangleVertices = ByteBuffer.allocateDirect(textOverlayTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        ((Buffer) mTextOverlayTriangleVertices.put(textOverlayTriangleVerticesData)).position(0);
    }

    /**
     * Plain setters: each replaces a reference that the next drawOverlay call reads.
     */
    public void setOverlayMaxBitmap(Bitmap overlayMaxBitmap) {
        this.mOverlayMaxBitmap = overlayMaxBitmap;
    }

    public void setOverlayMinBitmap(Bitmap overlayMinBitmap) {
        this.mOverlayMinBitmap = overlayMinBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.mMaskBitmap = maskBitmap;
    }

    public void setBpmBitmap(Bitmap bpmBitmap) {
        this.mBpmBitmap = bpmBitmap;
    }

    /**
     * Drawn with DST_OUT over the composed overlay, so its opaque pixels erase the overlay beneath
     * them.
     */
    public void setCropMaskBitmap(Bitmap cropMaskBitmap) {
        this.mCropMaskBitmap = cropMaskBitmap;
    }

    public void setHeartRateValueTypeface(Typeface heartRateValueTypeface) {
        mHeartRateValueTypeface = heartRateValueTypeface;
    }

    public void setHeartRateUnitTypeface(Typeface heartRateUnitTypeface) {
        mHeartRateUnitTypeface = heartRateUnitTypeface;
    }

    public void setHeartRateValueColor(int heartRateValueColor) {
        mHeartRateValueColor = heartRateValueColor;
    }

    public void setHeartRateUnitColor(int heartRateUnitColor) {
        mHeartRateUnitColor = heartRateUnitColor;
    }

    /**
     * Paints the number and unit onto a new ARGB_8888 bitmap TEXT_BUBBLE_HEIGHT (96) pixels tall,
     * sized from the measured unit text plus a fixed space reserved for the number.
     */
    private Bitmap getHeartRateTextBitmap(String heartRateNumber, String heartRateUnit) {
        Paint paintHeartRateTextNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHeartRateTextNumber.setColor(mHeartRateValueColor);
        // setAlpha after setColor replaces the color's own alpha, so the number is always drawn
        // fully opaque.
        paintHeartRateTextNumber.setAlpha(255);
        paintHeartRateTextNumber.setTextSize(HEART_RATE_VALUE_TEXT_SIZE);
        paintHeartRateTextNumber.setTypeface(mHeartRateValueTypeface);
        // Fake bold thickens strokes when the typeface has no bold face.
        paintHeartRateTextNumber.setFakeBoldText(true);
        paintHeartRateTextNumber.setStyle(Paint.Style.FILL);

        Rect boundsHeartRateNumberText = new Rect();
        // getTextBounds fills the tight pixel box of the string; its width is used to right-align
        // the number and its height to center the baseline.
        paintHeartRateTextNumber.getTextBounds(heartRateNumber, 0, heartRateNumber.length(), boundsHeartRateNumberText);


        Paint paintHeartRateTextUnit = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHeartRateTextUnit.setColor(mHeartRateUnitColor);
        paintHeartRateTextUnit.setAlpha(255);
        paintHeartRateTextUnit.setTextSize(HEART_RATE_UNIT_TEXT_SIZE);
        paintHeartRateTextUnit.setTypeface(mHeartRateUnitTypeface);
        paintHeartRateTextUnit.setStyle(Paint.Style.FILL);

        Rect boundsHeartRateUnitText = new Rect();
        // Only the unit width affects the bitmap width; the number gets a fixed slot so the bubble
        // width does not change with the value.
        paintHeartRateTextUnit.getTextBounds(heartRateUnit, 0, heartRateUnit.length(), boundsHeartRateUnitText);

        // Example: a unit measured at 70 px gives 70 + 152 + 2 * 48 = 318 px width.
        int widthTextBubble = boundsHeartRateUnitText.width() + MAXIMUM_HEART_RATE_TEXT_WIDTH_VALUE + BUBBLE_MARGIN * 2;

        Bitmap textBitmap = Bitmap.createBitmap(widthTextBubble, TEXT_BUBBLE_HEIGHT, Bitmap.Config.ARGB_8888);

        Rect backgroundBounds = new Rect(0, 0, widthTextBubble, TEXT_BUBBLE_HEIGHT);
        RectF backgroundRectF = new RectF(backgroundBounds);
        Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        // White with alpha 0x66 (102 of 255), so the bubble is about 40% opaque.
        paintBackground.setColor(0x66FFFFFF);

        Canvas canvas = new Canvas(textBitmap);
        // Clears every pixel to transparent so the area outside the rounded rectangle stays empty.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // A corner radius of 48 is half the 96 px height, so both ends are fully rounded.
        canvas.drawRoundRect(backgroundRectF, BUBBLE_MARGIN, BUBBLE_MARGIN, paintBackground);

        // 152 + 48 = 200, the x where the unit text starts.
        int xCoordinateUnitText = MAXIMUM_HEART_RATE_TEXT_WIDTH_VALUE + BUBBLE_MARGIN;
        // Baseline that centers the number vertically: a 40 px tall number gives (40 + 96) / 2 =
        // 68, so the glyphs span about 28 to 68 around the middle at 48.
        float yTextCoordinate = (boundsHeartRateNumberText.height() + TEXT_BUBBLE_HEIGHT) / 2f;
        // The number is right-aligned in front of the unit text
        canvas.drawText(heartRateNumber, MAXIMUM_HEART_RATE_NUMBER_WIDTH - boundsHeartRateNumberText.width() + BUBBLE_MARGIN * 2,
                yTextCoordinate, paintHeartRateTextNumber);
        // The unit shares the number's baseline so both sit on one line; the leading space in "
        // bpm" adds a gap after the number.
        canvas.drawText(heartRateUnit, xCoordinateUnitText, yTextCoordinate, paintHeartRateTextUnit);

        return textBitmap;
    }

    /**
     * Draws nothing when the provider returns null for this time; otherwise draws the bubble first
     * and the overlay second, so the overlay lands on top where they overlap.
     */
    @Override
    public void drawOverlay(long presentationTimeUsec) {
        HeartRateOverlayData data = mOverlayDataProvider.getValue(presentationTimeUsec);

        if (data != null) {
            // Setup text bubble
            GLES20.glUseProgram(mTextOverlayProgram);
            checkGlError("glUseProgram");

            // Texture parameters are stored per texture object, so they are set again after each
            // bind of the text texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextOverlayTextureID);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);

            // The bubble bitmap is rebuilt and uploaded on every frame, so a changed value shows
            // at once.
            Bitmap textBitmap = getHeartRateTextBitmap(String.valueOf(data.getValue()), " bpm");
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textBitmap, 0);

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);

            // 3 position floats, vertex stride of 5 floats (20 bytes)
            GLES20.glVertexAttribPointer(
                    mTextOverlayaPositionHandle,
                    3,
                    GLES20.GL_FLOAT,
                    false,
                    20,
                    mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mTextOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mTextOverlayaTextureHandle, 2,
                    GLES20.GL_FLOAT, false,
                    20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mTextOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // Identity MVP keeps the quad at the clip-space coordinates stored in the vertex
            // array.
            Matrix.setIdentityM(mTextMVPMatrixOverlay, 0);

            GLES20.glUniformMatrix4fv(mTextOverlayuMVPMatrixHandle, 1, false, mTextMVPMatrixOverlay, 0);
            checkGlError("glUniformMatrix4fv");

            // GL_ONE for the source means colors are taken as already multiplied by alpha;
            // blending stays enabled for the overlay draw that follows.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Four vertices in the order bottom-left, bottom-right, top-left, top-right make one
            // quad as a strip of two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            // Setup Overlay

            GLES20.glUseProgram(mOverlayProgram);

            // The composed image takes the max bitmap's size; the min bitmap and the crop mask are
            // drawn at (0, 0) on it, so parts beyond that size are clipped.
            Bitmap overlayBitmap = Bitmap.createBitmap(mOverlayMaxBitmap.getWidth(), mOverlayMaxBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlayBitmap);
            Paint paint = new Paint();

            // Draw Min Bitmap of the heart
            canvas.drawBitmap(mOverlayMinBitmap, 0, 0, null);

            // Draw Max Bitmap of the heart
            paint.setAntiAlias(true);
            // The max bitmap is layered over the opaque min bitmap with the data's alpha: 0 shows
            // only the min image, 255 only the max image, values in between blend the two.
            paint.setAlpha(data.getAlpha());
            canvas.drawBitmap(mOverlayMaxBitmap, 0, 0, paint);
            // Reset so the crop-mask pass is not faded by the data alpha.
            paint.setAlpha(255);

            // Cut the top part
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // DST_OUT keeps the destination scaled by one minus the source alpha, removing the
            // overlay where the crop mask is opaque.
            canvas.drawBitmap(mCropMaskBitmap, 0, 0, paint);
            paint.setXfermode(null);

            int textureOverlayUniformLocation =
                    GLES20.glGetUniformLocation(mOverlayProgram, "overlayTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTextureID);
            // Ties the overlayTexture sampler to unit 0, which now holds the composed overlay
            // instead of the text texture.
            GLES20.glUniform1i(textureOverlayUniformLocation, 0);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);
            checkGlError("glBindTexture external");

            // Offsets that move the mask one pixel right and one pixel down in a bitmap one pixel
            // larger each way.
            int width = 1;
            int height = 1;

            // The added top row and left column stay transparent; with CLAMP_TO_EDGE, coordinates
            // past those two edges then sample transparent texels.
            Bitmap bitmap = Bitmap.createBitmap(mMaskBitmap.getWidth() + width, mMaskBitmap.getHeight() + height, Bitmap.Config.ARGB_8888);
            Canvas canvasFinal = new Canvas(bitmap);
            canvasFinal.drawBitmap(mMaskBitmap, width, height, null);

            int textureMaskUniformLocation =
                    GLES20.glGetUniformLocation(mOverlayProgram, "maskTexture");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTextureID);
            // The mask sampler reads unit 1; this texture is sampled with vTextureCoord, the only
            // coordinate scaled by the ST matrix.
            GLES20.glUniform1i(textureMaskUniformLocation, 1);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            checkGlError("glBindTexture external");

            int textureBpmUniformLocation =
                    GLES20.glGetUniformLocation(mOverlayProgram, "bpmTexture");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBpmTextureID);
            // The bpm texture goes to unit 2 and is added unscaled in the fragment shader.
            GLES20.glUniform1i(textureBpmUniformLocation, 2);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);

            // mBpmBitmap is uploaded as given on every frame; unlike the bubble text it is not
            // redrawn here.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBpmBitmap, 0);
            checkGlError("glBindTexture external");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            GLES20.glVertexAttribPointer(
                    mOverlayaPositionHandle,
                    3,
                    GLES20.GL_FLOAT,
                    false,
                    20,
                    mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mOverlayaTextureHandle, 2,
                    GLES20.GL_FLOAT, false,
                    20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // The overlay quad is also drawn at its stored clip-space position.
            Matrix.setIdentityM(mMVPMatrixOverlay, 0);
            Matrix.setIdentityM(mSTMatrixOverlay, 0);
            // The three calls build T(0.5) * S(1/s) * T(-0.5), which scales UV about the texture
            // center: with scale 2, UV 0..1 maps to 0.25..0.75, so the mask appears twice as
            // large.
            Matrix.translateM(mSTMatrixOverlay, 0, 0.5f, 0.5f, 0.0f);
            // With a scale below 1 the range grows past 0..1, so the mask shrinks and edge texels
            // are clamped around it.
            Matrix.scaleM(mSTMatrixOverlay, 0, 1f / data.getScale(), 1f / data.getScale(), 0.0f);
            Matrix.translateM(mSTMatrixOverlay, 0, -0.5f, -0.5f, 0.0f);
            GLES20.glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false, mMVPMatrixOverlay, 0);
            // The MVP matrix drives the position and unscaled UV, the ST matrix only the mask UV.
            GLES20.glUniformMatrix4fv(mOverlayuSTMatrixHandle, 1, false, mSTMatrixOverlay, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
    }

    /**
     * Must run on the thread that owns the GL context, before drawOverlay; every lookup failure
     * throws, so a partly set-up renderer is never marked done.
     */
    @Override
    public void setup() {
        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
        if (mOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        // A location of -1 means the linked program has no such active attribute or uniform, so
        // drawing could not work.
        mOverlayaPositionHandle = GLES20.glGetAttribLocation(mOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mOverlayaTextureHandle = GLES20.glGetAttribLocation(mOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        mOverlayuMVPMatrixHandle = GLES20.glGetUniformLocation(mOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }

        mOverlayuSTMatrixHandle = GLES20.glGetUniformLocation(mOverlayProgram, "uSTMatrix");
        checkGlError("glGetUniformLocation uSTMatrix");
        if (mOverlayuSTMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        // The text program is built and checked the same way, without an ST matrix.
        mTextOverlayProgram = createProgram(TEXT_VERTEX_SHADER_OVERLAY, TEXT_FRAGMENT_SHADER_OVERLAY);
        if (mTextOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        mTextOverlayaPositionHandle = GLES20.glGetAttribLocation(mTextOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mTextOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }

        mTextOverlayaTextureHandle = GLES20.glGetAttribLocation(mTextOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mTextOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        mTextOverlayuMVPMatrixHandle = GLES20.glGetUniformLocation(mTextOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mTextOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }

        // One call creates the four texture names: overlay, mask, bpm and bubble text.
        int[] textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);

        mOverlayTextureID = textures[0];
        mMaskTextureID = textures[1];
        mBpmTextureID = textures[2];
        mTextOverlayTextureID = textures[3];

        // Set last, so it becomes true only after both programs and all textures exist.
        mIsSetupDone = true;
    }

    /**
     * Clip space spans -1 to 1 on each axis, so these values are fractions of a 2-unit span.
     */
    private static final float BOTTOM_Y_COORD = -0.9f;
    /**
     * Top quads start at -0.9 + 1.25 = 0.35 and reach 0.35 + 0.63333 = 0.98333.
     */
    private static final float TOP_Y_COORD_OFFSET = 1.25f;
    private static final float LEFT_X_COORD = -0.9f;
    /**
     * Right quads start at -0.9 + 1.125 = 0.225 and end at 0.225 + 0.35625 = 0.58125.
     */
    private static final float RIGHT_X_COORD_OFFSET = 1.125f;
    /**
     * The bubble starts 0.175 right of the overlay's left edge and, being 0.5 wide, extends
     * 0.31875 past its right edge.
     */
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.175f;
    /**
     * Pixel margin around the bubble text, also used as the corner radius.
     */
    private static final int BUBBLE_MARGIN = 48;
    private static final int TEXT_BUBBLE_HEIGHT = 96;
    /**
     * Pixel width reserved in the bubble for the number and margins; the unit text starts at this
     * plus BUBBLE_MARGIN.
     */
    private static final int MAXIMUM_HEART_RATE_TEXT_WIDTH_VALUE = 152;
    /**
     * The number's right edge ends near this plus twice BUBBLE_MARGIN, that is 194 px, just before
     * the unit at 200 px.
     */
    private static final int MAXIMUM_HEART_RATE_NUMBER_WIDTH = 98;
    /**
     * 0.35625 of the 2-unit width is about 17.8% of the frame; 0.63333 of the height is about
     * 31.7%.
     */
    private static final float OVERLAY_NORMALIZED_WIDTH = 0.35625f;
    private static final float OVERLAY_NORMALIZED_HEIGHT = 0.63333f;
    /**
     * Negative, so subtracting it places the bubble 0.15 above the overlay's bottom edge: bottom
     * left spans y -0.75 to -0.485.
     */
    private static final float Y_COORD_DISTANCE_TO_TEXT_BUBBLE = -0.15f;
    /**
     * Bubble quad size in clip units; the 96 px bitmap is stretched to fit whatever its pixel
     * width is.
     */
    private static final float TEXT_BUBBLE_NORMALIZED_WIDTH = 0.5f;
    private static final float TEXT_BUBBLE_NORMALIZED_HEIGHT = 0.265f;
}
