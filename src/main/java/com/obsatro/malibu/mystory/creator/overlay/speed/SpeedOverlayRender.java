/*
 * Draws a speed gauge onto the current OpenGL ES 2.0 frame at one of four fixed screen corners.
 * The gauge has two parts: a translucent rounded text bubble showing the current speed and its
 * unit, and a dial built from overlay, mask and needle bitmaps whose texture coordinates are
 * rotated in proportion to the speed. The constructor picks the quad geometry for the chosen
 * corner and copies it into direct float buffers. setup() then builds both shader programs, looks
 * up their handles and reserves four texture names. After that, drawOverlay() runs once per frame
 * and re-uploads every bitmap on each call.
 */
package com.obsatro.malibu.mystory.creator.overlay.speed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.obsatro.malibu.mystory.creator.overlay.UnitOverlayTextureRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The generic Double is the speed value that the data provider returns. Each instance is bound to
 * one corner, chosen at construction and never changed afterwards.
 */
public class SpeedOverlayRender extends UnitOverlayTextureRender<Double> {

    private static final String UNIT_KILOMETERS_PER_HOUR = " km/h";
    private static final String UNIT_MILES_PER_HOUR = " mph";

    /**
     * Size of the dial quad in clip-space units, where the screen spans 2 units on each axis. A
     * width of 0.46875 is therefore about 23% of the viewport width.
     */
    private static final float OVERLAY_NORMALIZED_WIDTH = 0.46875f;
    private static final float OVERLAY_NORMALIZED_HEIGHT = 0.53f;
    /**
     * Pixel size of the bitmap that the speed text is drawn into. It is stretched onto a quad of
     * TEXT_BUBBLE_NORMALIZED_WIDTH by TEXT_BUBBLE_NORMALIZED_HEIGHT clip-space units.
     */
    private static final int TEXT_BUBBLE_WIDTH = 400;
    private static final int TEXT_BUBBLE_HEIGHT = 96;
    private static final float TEXT_BUBBLE_NORMALIZED_WIDTH = 0.63f;
    private static final float TEXT_BUBBLE_NORMALIZED_HEIGHT = 0.27f;

    /**
     * Needle sweep in degrees when the speed equals the provider's maximum. The sweep is 0 degrees
     * at the provider's minimum.
     */
    private static final float MAX_ROTATION_ANGLE = 143;

    /**
     * Text sizes in bitmap pixels, relative to the 96 px tall bubble.
     */
    private static final float SPEED_VALUE_TEXT_SIZE = 54;
    private static final float SPEED_UNIT_TEXT_SIZE = 36;

    /**
     * Offset of the text bubble's bottom-left corner from the dial quad's bottom-left corner:
     * right by 0.08875 and down by 0.03 clip-space units.
     */
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.08875f;
    private static final float Y_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.03f;

    /**
     * Styling inputs are assigned by the setters and read during drawOverlay. The bitmaps are
     * uploaded again on every frame, so replacing one here takes effect on the next draw.
     */
    Bitmap mMaskBitmap;
    Bitmap mOverlayBitmap;
    Bitmap mNeedleBitmap;
    Typeface mSpeedValueTypeface;
    Typeface mSpeedUnitTypeface;
    int mSpeedValueColor;
    int mSpeedUnitColor;

    /**
     * Corner placement in clip space. The bottom-left dial spans x -0.96 to -0.49125 and y -0.9 to
     * -0.37. Adding RIGHT_X_COORD_OFFSET gives x 0.24 to 0.70875. Adding TOP_Y_COORD_OFFSET gives
     * y 0.4 to 0.93.
     */
    private static final float BOTTOM_Y_COORD = -0.9f;
    private static final float LEFT_X_COORD = -0.96f;
    private static final float RIGHT_X_COORD_OFFSET = 1.2f;
    private static final float TOP_Y_COORD_OFFSET = 1.3f;

    // @formatter:off
    private static final String VERTEX_SHADER_OVERLAY =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The mask is sampled with vTextureCoordFixed. With the identity MVP set in drawOverlay this
     * is the raw, unrotated coordinate, so the mask stays still. Overlay and needle use the
     * coordinate rotated by uSTMatrix. Where the mask alpha is 1 the overlay shows through, and
     * where it is 0 the mask color shows. The needle color is then added on top.
     */
    private static final String FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "uniform sampler2D overlayTexture;\n" +
            "uniform sampler2D maskTexture;\n" +
            "uniform sampler2D needleTexture;\n" +
            "void main() {\n" +
            " vec4 texOverlay = texture2D(overlayTexture, vTextureCoord);\n" +
            " vec4 texMask = texture2D(maskTexture, vTextureCoordFixed);\n" +
            " vec4 texNeedle = texture2D(needleTexture, vTextureCoord);\n" +
            " gl_FragColor = mix(texMask, texOverlay, texMask.a) + texNeedle;\n" +
            "}\n";

    /**
     * The text program has no texture matrix, so the bubble is never rotated. Its coordinates pass
     * through uMVPMatrix, which drawOverlay sets to identity.
     */
    private static final String TEXT_VERTEX_SHADER_OVERLAY =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The speedTextTexture sampler is never assigned, so it keeps its default of unit 0. This is
     * the unit drawOverlay binds the text texture to.
     */
    private static final String TEXT_FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "uniform sampler2D speedTextTexture;\n" +
            "void main() {\n" +
            " gl_FragColor = texture2D(speedTextTexture, vTextureCoordFixed);\n" +
            "}\n";
    // @formatter:on

    // @formatter:off
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            LEFT_X_COORD, BOTTOM_Y_COORD, 0, 0.21875f, 0.6f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0, 1, 0.6f,
            LEFT_X_COORD, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0, 0.21875f, 0.104166664f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT,
            0, 1, 0.104166664f };

    /**
     * Every dial array holds four vertices of five floats (X, Y, Z, U, V) in triangle-strip order:
     * bottom-left, bottom-right, top-left, top-right. The UVs select u 0.21875 to 1 and v
     * 0.104166664 to 0.6 of the dial bitmaps. The top vertices take the smaller v, so the bitmap's
     * top rows land at the top of the quad. This variant is shifted up by 1.3, giving y 0.4 to
     * 0.93.
     */
    private final float[] mOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0, 0.21875f, 0.6f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0, 1, 0.6f,
            LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0, 0.21875f, 0.104166664f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0, 1,
            0.104166664f };

    /**
     * The same quad shifted right by 1.2, giving x 0.24 to 0.70875 at the bottom of the screen.
     */
    private final float[] mOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD, 0, 0.21875f, 0.6f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0, 1, 0.6f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0, 0.21875f, 0.104166664f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0, 1, 0.104166664f };

    /**
     * Shifted both right and up, giving x 0.24 to 0.70875 and y 0.4 to 0.93.
     */
    private final float[] mOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0, 0.21875f, 0.6f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0, 1, 0.6f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0, 0.21875f, 0.104166664f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0, 1,
            0.104166664f };

    /**
     * Each text quad is built from elements 0 and 1 of its dial array, which are that dial's
     * bottom-left X and Y. Because of this, these arrays must stay declared after the dial arrays
     * they read. The UVs cover the whole bitmap, with v 1 at the bottom so the text appears
     * upright. For the bottom-left corner the bubble spans x -0.87125 to -0.24125 and y -0.93 to
     * -0.66.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 0, 1,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 1, 1,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE +TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 0, 0,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 1, 0 };

    /**
     * The top-left bubble spans x -0.87125 to -0.24125 and y 0.37 to 0.64, just below the lower
     * edge of its dial.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 0, 1,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 1, 1,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE +TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 0, 0,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 1, 0 };

    /**
     * The bottom-right bubble spans x 0.32875 to 0.95875 and y -0.93 to -0.66.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 0, 1,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 1, 1,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE +TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 0, 0,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 1, 0 };

    /**
     * The top-right bubble spans x 0.32875 to 0.95875 and y 0.37 to 0.64.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 0, 1,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0, 1, 1,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE, mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE +TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 0, 0,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH, mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0, 1, 0 };
    // @formatter:on

    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Float offsets into each 5-float vertex: XYZ starts at 0 and UV at 3. The 20-byte stride in
     * drawOverlay is these 5 floats times 4 bytes.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Direct buffers in native byte order, which glVertexAttribPointer needs when it reads
     * client-side arrays. The constructor fills them once and does not change them afterwards.
     */
    private FloatBuffer mOverlayTriangleVertices;
    private FloatBuffer mTextOverlayTriangleVertices;

    /**
     * The MVP matrix is reset to identity on each draw. The ST matrix is rebuilt on each draw as
     * the needle rotation.
     */
    private float[] mMVPMatrixOverlay = new float[16];
    private float[] mSTMatrixOverlay = new float[16];
    private int mOverlayProgram;
    private int mTextOverlayProgram;
    /**
     * These initial values are kept only until setup() overwrites all four IDs with names from
     * glGenTextures.
     */
    private int mOverlayTextureID = -12346;
    private int mMaskTextureID = -12347;
    private int mNeedleTextureID = -12348;
    private int mTextOverlayTextureID = -12346;
    /**
     * Attribute and uniform locations are filled by setup(). Each one is checked there against -1
     * before use.
     */
    private int mOverlayuMVPMatrixHandle;
    private int mTextOverlayuMVPMatrixHandle;
    private int mOverlayuSTMatrixHandle;
    private int mOverlayaPositionHandle;
    private int mTextOverlayaPositionHandle;
    private int mOverlayaTextureHandle;
    private int mTextOverlayaTextureHandle;
    private float[] mTextMVPMatrixOverlay = new float[16];

    /**
     * Delegates to the two-argument constructor with a null provider. drawOverlay calls
     * mOverlayDataProvider first on each frame, so a provider must be in that field before
     * drawing.
     */
    public SpeedOverlayRender(int overlayPosition) {
        this(null, overlayPosition);
    }

    /**
     * Chooses the dial and text geometry for the corner and copies both into direct buffers. The
     * vertex data is fixed from this point on. Only the matrices and textures change per frame.
     */
    public SpeedOverlayRender(SpeedOverlayDataProvider overlayDataProvider, int overlayPosition) {
        super(overlayDataProvider, overlayPosition);

        float[] triangleVerticesData;
        float[] textTriangleVerticesData;

        // 0: bottom left, 1: bottom right, 2: top left, 3: top right
        switch (overlayPosition) {
            // Any position other than 1, 2 or 3 falls through to the bottom-left quad. For
            // example, an overlayPosition of 5 draws bottom-left.
            case 0:
            default:
                triangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                textTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                break;
            case 1:
                triangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
                textTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomRight;
                break;
            case 2:
                triangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
                textTriangleVerticesData = mTextOverlayTriangleVerticesDataTopLeft;
                break;
            case 3:
                triangleVerticesData = mOverlayTriangleVerticesDataTopRight;
                textTriangleVerticesData = mTextOverlayTriangleVerticesDataTopRight;
                break;
        }

        // Allocates 4 bytes per float: 20 floats take 80 bytes. The position is rewound to 0 after
        // put, so GL reads from the first vertex. The cast keeps the call bound to
        // Buffer.position(int) rather than the FloatBuffer override declared by newer class
        // libraries.
        mOverlayTriangleVertices = ByteBuffer
                .allocateDirect(triangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayTriangleVertices.put(triangleVerticesData)).position(0);
        // Starts the ST matrix as identity. drawOverlay rebuilds it before every dial draw.
        Matrix.setIdentityM(mSTMatrixOverlay, 0);

        mTextOverlayTriangleVertices = ByteBuffer
                .allocateDirect(textTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTextOverlayTriangleVertices.put(textTriangleVerticesData)).position(0);
    }

    /**
     * Keeps the reference without copying. The bitmap is uploaded as the mask texture on every
     * frame.
     */
    public void setMaskBitmap(Bitmap pMaskBitmap) {
        mMaskBitmap = pMaskBitmap;
    }

    public void setOverlayBitmap(Bitmap pOverlayBitmap) {
        mOverlayBitmap = pOverlayBitmap;
    }

    public void setNeedleBitmap(Bitmap pNeedleBitmap) {
        mNeedleBitmap = pNeedleBitmap;
    }

    /**
     * Used for every speed-number bitmap built in getSpeedTextBitmap, which runs once per frame.
     */
    public void setSpeedValueTypeface(Typeface pSpeedValueTypeface) {
        mSpeedValueTypeface = pSpeedValueTypeface;
    }

    public void setSpeedUnitTypeface(Typeface pSpeedUnitTypeface) {
        mSpeedUnitTypeface = pSpeedUnitTypeface;
    }

    /**
     * Only the RGB part matters, because getSpeedTextBitmap forces the paint's alpha to 255 after
     * applying this color.
     */
    public void setSpeedValueColor(int pSpeedValueColor) {
        mSpeedValueColor = pSpeedValueColor;
    }

    public void setSpeedUnitColor(int pSpeedUnitColor) {
        mSpeedUnitColor = pSpeedUnitColor;
    }

    /**
     * Builds a new 400x96 ARGB bitmap on each call. It draws a translucent pill-shaped background,
     * then right-aligns the number followed by the unit, leaving a 48 px right margin. The two
     * strings share one baseline, chosen so the number's ink is centered vertically. Only the
     * measured ink bounds drive the layout, so the position depends on the glyphs actually drawn.
     */
    private Bitmap getSpeedTextBitmap(String pSpeedValueText, String pSpeedUnitText) {

        Paint lPaintSpeedNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
        lPaintSpeedNumber.setColor(mSpeedValueColor);
        // Must come after setColor, which would otherwise carry over the color's own alpha.
        lPaintSpeedNumber.setAlpha(255);
        lPaintSpeedNumber.setTextSize(SPEED_VALUE_TEXT_SIZE);
        lPaintSpeedNumber.setTypeface(mSpeedValueTypeface);
        lPaintSpeedNumber.setFakeBoldText(true);
        lPaintSpeedNumber.setStyle(Paint.Style.FILL);
        Rect rectSpeedNumberText = new Rect();
        // The measured number bounds feed both the baseline and the number's left edge below.
        lPaintSpeedNumber.getTextBounds(pSpeedValueText, 0, pSpeedValueText.length(), rectSpeedNumberText);

        Paint lPaintSpeedUnitText = new Paint(Paint.ANTI_ALIAS_FLAG);
        lPaintSpeedUnitText.setColor(mSpeedUnitColor);
        lPaintSpeedUnitText.setAlpha(255);
        lPaintSpeedUnitText.setTextSize(SPEED_UNIT_TEXT_SIZE);
        lPaintSpeedUnitText.setTypeface(mSpeedUnitTypeface);
        lPaintSpeedUnitText.setStyle(Paint.Style.FILL);
        Rect rectSpeedUnitText = new Rect();
        lPaintSpeedUnitText.getTextBounds(pSpeedUnitText, 0, pSpeedUnitText.length(), rectSpeedUnitText);

        final Bitmap output = Bitmap.createBitmap(TEXT_BUBBLE_WIDTH, TEXT_BUBBLE_HEIGHT, Bitmap.Config.ARGB_8888);
        final Rect rectText = new Rect(0, 0, TEXT_BUBBLE_WIDTH, TEXT_BUBBLE_HEIGHT);
        final RectF rectFText = new RectF(rectText);

        final Paint lPaintTextBubble = new Paint();
        lPaintTextBubble.setAntiAlias(true);
        // ARGB white with alpha 0x66, which is 102 of 255, or about 40% opacity.
        lPaintTextBubble.setColor(0x66FFFFFF);

        final Canvas lCanvasTextBubble = new Canvas(output);
        // Clears every pixel to transparent, so the corners outside the rounded rectangle carry
        // zero alpha when blended.
        lCanvasTextBubble.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // A radius of 48 is half of the 96 px height, which turns both ends into semicircles.
        lCanvasTextBubble.drawRoundRect(rectFText, 48, 48, lPaintTextBubble);

        // Baseline that centers the number's ink. For a bounds height of 40, y = (40 + 96) / 2 =
        // 68, so the ink spans roughly 28 to 68 inside the 96 px bitmap.
        final float y = (rectSpeedNumberText.height() + TEXT_BUBBLE_HEIGHT) / 2.0f;
        // Left edge of the unit text. For a unit width of 70, x = 400 - 48 - 70 = 282. A number
        // 100 px wide then starts at 182, ending where the unit begins.
        final float x = (TEXT_BUBBLE_WIDTH - 48) - rectSpeedUnitText.width();
        lCanvasTextBubble.drawText(pSpeedValueText, x - rectSpeedNumberText.width(), y, lPaintSpeedNumber);
        lCanvasTextBubble.drawText(pSpeedUnitText, x, y, lPaintSpeedUnitText);

        return output;
    }

    @Override
    public void drawOverlay(long pPresentationTimeMicroSeconds) {

        // A null value skips the whole frame, so neither the text nor the dial is drawn.
        final Double lSpeedValue = mOverlayDataProvider.getValue(pPresentationTimeMicroSeconds);

        if (lSpeedValue != null) {

            // Maps the provider's range linearly onto 0 to 143 degrees. With min 0 and max 200,
            // each unit is 0.715 degrees, so a speed of 100 turns 71.5 degrees. Values outside the
            // range are not clamped. Equal min and max give an infinite or NaN angle rather than
            // an exception, because this is double arithmetic.
            final double degreesPerUnit = MAX_ROTATION_ANGLE /
                    (mOverlayDataProvider.getMaxValue().doubleValue() - mOverlayDataProvider.getMinValue().doubleValue());
            final float rotationAngle = (float) ((lSpeedValue - mOverlayDataProvider.getMinValue().doubleValue()) *
                    degreesPerUnit);

            // Draw speed text
            GLES20.glUseProgram(mTextOverlayProgram);
            checkGlError("glUseProgram");

            // Text uses unit 0, matching the default value of the unassigned speedTextTexture
            // sampler.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextOverlayTextureID);
            // No mipmaps are uploaded. A non-mipmap minification filter is therefore needed for
            // the texture to be complete.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            // The 400x96 bitmap is not a power of two. OpenGL ES 2.0 samples such textures only
            // with CLAMP_TO_EDGE wrapping and a non-mipmap filter.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Re-renders and re-uploads the text each frame. The format rounds to one decimal, so
            // 87.46 becomes "87.5". It uses the default locale, so the decimal mark may be a
            // comma. isImperialUnit() selects only the unit label.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                               getSpeedTextBitmap(String.format("%.1f", lSpeedValue), isImperialUnit() ? UNIT_MILES_PER_HOUR : UNIT_KILOMETERS_PER_HOUR), 0);

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            // The buffer's current position sets where GL starts reading. Position 0 with a
            // 20-byte stride yields the X, Y, Z of each vertex.
            GLES20.glVertexAttribPointer(mTextOverlayaPositionHandle, 3, GLES20.GL_FLOAT, false,
                                         20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mTextOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            // Moving the position to float 3 makes the same 20-byte stride yield U, V. Each
            // position must be set just before its pointer call.
            GLES20.glVertexAttribPointer(mTextOverlayaTextureHandle, 2, GLES20.GL_FLOAT, false,
                                         20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mTextOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // An identity MVP means the vertex positions are used directly as clip-space
            // coordinates.
            Matrix.setIdentityM(mTextMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mTextOverlayuMVPMatrixHandle, 1, false, mTextMVPMatrixOverlay, 0);
            checkGlError("glUniformMatrix4fv");
            // A source factor of ONE with ONE_MINUS_SRC_ALPHA blends colors that are already
            // multiplied by their alpha. Blending is left enabled, so the dial draw below uses it
            // as well.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Four strip vertices form the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            // Draw speed overlay
            GLES20.glUseProgram(mOverlayProgram);
            // Each dial texture goes on its own unit, 0, 1 and 2, so the fragment shader can
            // sample all three at once. The sampler uniforms are pointed at those units.
            int lOverlayTexture = GLES20.glGetUniformLocation(mOverlayProgram, "overlayTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTextureID);
            GLES20.glUniform1i(lOverlayTexture, 0);
            // The same filter and wrap settings as the text texture. They are needed for
            // completeness, and for the case where the dial bitmap sizes are not powers of two.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Uploads the overlay bitmap on every frame. The stored bitmap must be non-null by the
            // time of drawing.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mOverlayBitmap, 0);
            checkGlError("glBindTexture external");

            int lMaskTexture = GLES20.glGetUniformLocation(mOverlayProgram, "maskTexture");
            // The mask goes on unit 1. Since it is sampled with unrotated coordinates, it stays
            // fixed while the overlay and needle turn.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTextureID);
            GLES20.glUniform1i(lMaskTexture, 1);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mMaskBitmap, 0);
            checkGlError("glBindTexture external");

            int lNeedleTexture = GLES20.glGetUniformLocation(mOverlayProgram, "needleTexture");
            // The needle goes on unit 2. Its color is added after the mask and overlay mix.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mNeedleTextureID);
            GLES20.glUniform1i(lNeedleTexture, 2);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mNeedleBitmap, 0);
            checkGlError("glBindTexture external");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            GLES20.glVertexAttribPointer(mOverlayaPositionHandle, 3, GLES20.GL_FLOAT, false,
                                         20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mOverlayaTextureHandle, 2, GLES20.GL_FLOAT, false,
                                         20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // Identity makes vTextureCoordFixed equal the raw UV, which keeps the mask unrotated.
            Matrix.setIdentityM(mMVPMatrixOverlay, 0);

            // Rotate the texture coordinates around the centre of the dial
            Matrix.setIdentityM(mSTMatrixOverlay, 0);
            Matrix.translateM(mSTMatrixOverlay, 0, 0.5f, 0.5f, 0f);
            Matrix.rotateM(mSTMatrixOverlay, 0, -rotationAngle, 0f, 0f, 1f);
            Matrix.translateM(mSTMatrixOverlay, 0, -0.5f, -0.5f, 0f);

            GLES20.glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false, mMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayuSTMatrixHandle, 1, false, mSTMatrixOverlay, 0);
            // Draws the dial quad with the three textures and both matrices bound above.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
    }

    /**
     * Must run with the GL context current, and before drawOverlay. It compiles the dial and text
     * programs and resolves every handle. Any failure throws a RuntimeException, so mIsSetupDone
     * is set only after everything succeeds.
     */
    @Override
    public void setup() {

        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
        // A return of 0 from createProgram is treated as a failed compile or link.
        if (mOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        mOverlayaPositionHandle = GLES20.glGetAttribLocation(mOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        // -1 means the name is not an active attribute of the linked program. An attribute left
        // unused in the shader source can become inactive and trigger this.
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
        // Only the dial program has uSTMatrix. The text program has no texture matrix to look up.
        mOverlayuSTMatrixHandle = GLES20.glGetUniformLocation(mOverlayProgram, "uSTMatrix");
        checkGlError("glGetUniformLocation uSTMatrix");
        if (mOverlayuSTMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        // The text program is built after the dial program, and its handles are looked up
        // separately because locations differ between programs.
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

        // Reserves all four names in one call. The array order fixes which ID serves the overlay,
        // mask, needle and text textures.
        int[] textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);
        mOverlayTextureID = textures[0];
        mMaskTextureID = textures[1];
        mNeedleTextureID = textures[2];
        mTextOverlayTextureID = textures[3];

        // Reached only if every step above succeeded, since each check throws first.
        mIsSetupDone = true;
    }

}
