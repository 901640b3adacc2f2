/*
 * Draws an altitude gauge into an OpenGL ES 2.0 frame at one of four screen corners. The gauge has
 * two parts: a rounded text pill showing the current altitude as a whole number with a metre or
 * foot unit, and beside it a gauge image filled from the bottom in proportion to where the
 * altitude sits between the provider's minimum and maximum. The constructor picks the corner quads
 * and copies them into native-order float buffers. setup, which needs a current GL context,
 * compiles both shader programs, resolves their locations and creates three texture names.
 * drawOverlay then, each frame, fetches the value for a presentation time, rebuilds both bitmaps
 * on the CPU, uploads them and draws two triangle strips, the pill first.
 */
package com.obsatro.malibu.mystory.creator.overlay.altitude;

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

import com.obsatro.malibu.mystory.creator.overlay.UnitOverlayTextureRender;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Altitude samples are Floats; a null sample for a timestamp makes drawOverlay draw nothing for
 * that frame.
 */
public class AltitudeOverlayRender extends UnitOverlayTextureRender<Float> {

    /**
     * Pixel text sizes on the 254x96 pill bitmap; the number is drawn larger than the unit.
     */
    private static final float ALTITUDE_VALUE_TEXT_SIZE = 54f;
    private static final float ALTITUDE_UNIT_TEXT_SIZE = 36f;
    private static final String UNIT_METER = "m";
    private static final String UNIT_FEET = "ft";
    /**
     * Pill size in normalized device coordinates, where the viewport spans 2 units on each axis.
     */
    private static final float TEXT_BUBBLE_NORMALIZED_WIDTH = 0.365f;
    private static final float TEXT_BUBBLE_NORMALIZED_HEIGHT = 0.26f;
    /**
     * With a gauge starting at x = -0.9, the pill runs from -0.665 to -0.3, overlapping the gauge
     * (which ends at -0.6) by 0.065.
     */
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.235f;
    /**
     * Zero, so each pill's bottom edge lines up with its gauge's bottom edge.
     */
    private static final float Y_COORD_DISTANCE_TO_TEXT_BUBBLE = 0f;
    /**
     * Pixel size of the pill bitmap. Half the height (48) is used as the corner radius, which
     * gives the pill semicircular ends.
     */
    private static final int TEXT_BUBBLE_WIDTH = 254;
    private static final int TEXT_BUBBLE_HEIGHT = 96;
    /**
     * drawOverlay loads identity into both matrices, so vTextureCoord and vTextureCoordFixed both
     * reduce to aTextureCoord.xy and the mask lines up pixel for pixel with the gauge image.
     */
    private final static String VERTEX_SHADER_OVERLAY =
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
     * mix returns mask*(1-a) + gauge*a with a = mask alpha. Mask alpha 1 shows the gauge pixel, 0
     * shows the mask pixel, and 0.25 gives 75% mask and 25% gauge.
     */
    private final static String FRAGMENT_SHADER_OVERLAY =
        "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "uniform sampler2D overlayTexture;\n" +
            "uniform sampler2D maskTexture;\n" +
            "void main() {\n" +
            " vec4 texOverlay = texture2D(overlayTexture, vTextureCoord);\n" +
            " vec4 texMask = texture2D(maskTexture, vTextureCoordFixed);\n" +
            " gl_FragColor = mix(texMask, texOverlay, texMask.a);\n" +
            "}\n";
    /**
     * Pill program: position and texture coordinate only, with no texture-transform matrix.
     */
    private final static String TEXT_VERTEX_SHADER_OVERLAY =
        "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * speedTextTexture is never set with glUniform1i, so it keeps the GL default of 0 and samples
     * texture unit 0, where drawOverlay binds the pill texture.
     */
    private final static String TEXT_FRAGMENT_SHADER_OVERLAY =
        "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoordFixed;\n" +
            "uniform sampler2D speedTextTexture;\n" +
            "void main() {\n" +
            " gl_FragColor = texture2D(speedTextTexture, vTextureCoordFixed);\n" +
            "}\n";
    /**
     * Gauge placement: the bottom-left quad starts at (-0.9, -0.9). The top variants add 1.3 to y
     * and the right variants add 1.2 to x, so the top-right gauge spans x 0.3..0.6 and y
     * 0.4..0.93.
     */
    private static final float BOTTOM_Y_COORD = -0.9f;
    private static final float LEFT_X_COORD = -0.9f;
    private static final float TOP_Y_COORD_OFFSET = 1.3f;
    private static final float RIGHT_X_COORD_OFFSET = 1.2f;
    /**
     * Gauge size; the bottom-left quad spans x -0.9..-0.6 and y -0.9..-0.37.
     */
    private static final float OVERLAY_NORMALIZED_WIDTH = 0.3f;
    private static final float OVERLAY_NORMALIZED_HEIGHT = 0.53f;
    /**
     * Float offsets inside each 5-float vertex. drawOverlay moves the buffer position to these
     * before each glVertexAttribPointer call, because the pointer starts at the buffer's current
     * position.
     */
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Triangle coordinates, position (x, y, z) followed by texture coordinates (u,v).
     */
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
        LEFT_X_COORD, BOTTOM_Y_COORD, 0.f, 0.f, 1f,
        LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0.f, 1f, 1f,
        LEFT_X_COORD, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.f, 0f, 0f,
        LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.f, 1f, 0f};
    /**
     * Bottom vertices carry v = 1 and top vertices v = 0, so bitmap row 0 (uploaded as t = 0)
     * appears at the top. The vertex order bottom-left, bottom-right, top-left, top-right forms
     * two triangles when drawn as GL_TRIANGLE_STRIP.
     */
    private final float[] mOverlayTriangleVerticesDataTopLeft = {
        LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 0.f, 1f,
        LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 1f, 1f,
        LEFT_X_COORD, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT + TOP_Y_COORD_OFFSET, 0.f, 0f, 0f,
        LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT + TOP_Y_COORD_OFFSET, 0.f, 1f, 0f};
    /**
     * Bottom-left quad shifted right by RIGHT_X_COORD_OFFSET: x 0.3..0.6, y -0.9..-0.37.
     */
    private final float[] mOverlayTriangleVerticesDataBottomRight = {
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD, 0.f, 0.f, 1f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0.f, 1f, 1f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.f, 0f, 0f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0.f, 1f, 0f};
    /**
     * Shifted both right and up: x 0.3..0.6, y 0.4..0.93.
     */
    private final float[] mOverlayTriangleVerticesDataTopRight = {
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 0.f, 1f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 1f, 1f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT + TOP_Y_COORD_OFFSET, 0.f, 0f, 0f,
        LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT + TOP_Y_COORD_OFFSET, 0.f, 1f, 0f};
    /**
     * Direct native-order buffers chosen by the constructor. GL reads vertices straight from them
     * on every draw, so they must stay referenced.
     */
    private FloatBuffer mOverlayTriangleVertices;
    private FloatBuffer mTextOverlayTriangleVertices;
    /**
     * Reset to identity before each use in drawOverlay.
     */
    private float[] mMVPMatrixOverlay = new float[16];
    private float[] mSTMatrixOverlay = new float[16];
    private int mOverlayProgram;
    private int mTextOverlayProgram;
    /**
     * Placeholders until setup overwrites them with names from glGenTextures.
     */
    private int mOverlayTextureID = -12346;
    private int mMaskTextureID = -12347;
    /**
     * Resolved in setup; setup throws if any resolves to -1.
     */
    private int mOverlayuMVPMatrixHandle;
    private int mOverlayuSTMatrixHandle;
    private int mOverlayaPositionHandle;
    private int mOverlayaTextureHandle;
    /**
     * The overlay bitmap's height is the pixel scale that altitude is mapped onto, and getHeight
     * is read without a null check, so it must be set before drawing.
     */
    Bitmap mOverlayBitmap;
    Bitmap mMaskBitmap;
    Typeface mAltitudeUnitTypeface;
    Typeface mAltitudeValueTypeface;
    /**
     * Unset colours stay 0; getAltitudeTextBitmap forces alpha to 255, so 0 renders as opaque
     * black.
     */
    int mAltitudeValueColor;
    int mAltitudeUnitColor;
    private int mTextOverlayuMVPMatrixHandle;
    private int mTextOverlayaPositionHandle;
    private int mTextOverlayaTextureHandle;

    /**
     * Each pill quad is derived from the x and y of the first (bottom-left) vertex of its gauge
     * quad. Field initializers run in declaration order, so the gauge arrays above are already
     * filled here; moving these arrays above them would throw NullPointerException at
     * construction.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomLeft = {
        mOverlayTriangleVerticesDataBottomLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataBottomLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
        0.f, 0.f, 1f,
        mOverlayTriangleVerticesDataBottomLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataBottomLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f, 1f, 1f,
        mOverlayTriangleVerticesDataBottomLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataBottomLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 0f, 0f,
        mOverlayTriangleVerticesDataBottomLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataBottomLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 1f, 0f};
    /**
     * Top-left pill: x -0.665..-0.3, y 0.4..0.66.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopLeft = {
        mOverlayTriangleVerticesDataTopLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataTopLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
        0.f, 0.f, 1f,
        mOverlayTriangleVerticesDataTopLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataTopLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f, 1f, 1f,
        mOverlayTriangleVerticesDataTopLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataTopLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 0f, 0f,
        mOverlayTriangleVerticesDataTopLeft[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataTopLeft[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 1f, 0f};
    /**
     * Bottom-right pill: x 0.535..0.9, y -0.9..-0.64.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomRight = {
        mOverlayTriangleVerticesDataBottomRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataBottomRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
        0.f, 0.f, 1f,
        mOverlayTriangleVerticesDataBottomRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataBottomRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f, 1f, 1f,
        mOverlayTriangleVerticesDataBottomRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataBottomRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 0f, 0f,
        mOverlayTriangleVerticesDataBottomRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataBottomRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 1f, 0f};
    /**
     * Top-right pill: x 0.535..0.9, y 0.4..0.66.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopRight = {
        mOverlayTriangleVerticesDataTopRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataTopRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
        0.f, 0.f, 1f,
        mOverlayTriangleVerticesDataTopRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataTopRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f, 1f, 1f,
        mOverlayTriangleVerticesDataTopRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
        mOverlayTriangleVerticesDataTopRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 0f, 0f,
        mOverlayTriangleVerticesDataTopRight[0 + TRIANGLE_VERTICES_DATA_POS_OFFSET] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
        mOverlayTriangleVerticesDataTopRight[1 + TRIANGLE_VERTICES_DATA_POS_OFFSET] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
        0.f, 1f, 0f};
    /**
     * Identity each draw, so pill vertices are used as given in clip space.
     */
    private float[] mTextMVPMatrixOverlay = new float[16];
    private int mTextOverlayTextureID = -12346;

    /**
     * Makes no GL calls, only CPU-side vertex buffers, so it can run before a GL context exists;
     * setup must still run before drawOverlay.
     */
    public AltitudeOverlayRender(AltitudeOverlayDataProvider provider, int position) {
        super(provider, position);

        float[] triangleVerticesData;
        float[] triangleTextVerticesData;
        // 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right; any other value falls back to
        // bottom-left. The gauge and pill arrays are always picked as a pair from the same corner.
        switch(position) {
            case 0:
                triangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                triangleTextVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                break;
            case 1:
                triangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
                triangleTextVerticesData = mTextOverlayTriangleVerticesDataBottomRight;
                break;
            case 2:
                triangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
                triangleTextVerticesData = mTextOverlayTriangleVerticesDataTopLeft;
                break;
            case 3:
                triangleVerticesData = mOverlayTriangleVerticesDataTopRight;
                triangleTextVerticesData = mTextOverlayTriangleVerticesDataTopRight;
                break;
            default:
                triangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                triangleTextVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                break;
        }
        // 4 bytes per float
        mOverlayTriangleVertices = ByteBuffer.allocateDirect(
            triangleVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayTriangleVertices.put(triangleVerticesData)).position(0);

        // Identity texture transform; drawOverlay resets it again before each use.
        Matrix.setIdentityM(mSTMatrixOverlay, 0);

        // Same 5-float layout and 4-byte sizing as the gauge buffer. The cast to Buffer calls
        // position on the base class, which keeps the call signature the same whichever Java
        // runtime supplies FloatBuffer.
        mTextOverlayTriangleVertices = ByteBuffer.allocateDirect(
            triangleTextVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTextOverlayTriangleVertices.put(triangleTextVerticesData)).position(0);
    }

    /**
     * Passes a null provider to the superclass, while drawOverlay calls mOverlayDataProvider
     * methods directly.
     */
    public AltitudeOverlayRender(int position) {
        this(null, position);
    }

    /**
     * Mask alpha decides where the gauge shows (see the fragment shader). It is re-uploaded on
     * every draw, so a new bitmap takes effect on the next frame.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        mMaskBitmap = maskBitmap;
    }

    /**
     * Cropped from scratch each frame, so this bitmap itself is never modified.
     */
    public void setOverlayBitmap(Bitmap overlayBitmap) {
        mOverlayBitmap = overlayBitmap;
    }

    /**
     * Passed to Paint.setTypeface, which falls back to the default typeface when given null.
     */
    public void setAltitudeValueTypeface(Typeface altitudeValueTypeface) {
        mAltitudeValueTypeface = altitudeValueTypeface;
    }

    public void setAltitudeUnitTypeface(Typeface altitudeUnitTypeface) {
        mAltitudeUnitTypeface = altitudeUnitTypeface;
    }

    /**
     * Only the RGB part matters, because setAlpha(255) overrides this colour's alpha byte.
     */
    public void setAltitudeValueColor(int altitudeValueColor) {
        mAltitudeValueColor = altitudeValueColor;
    }

    public void setAltitudeUnitColor(int altitudeUnitColor) {
        mAltitudeUnitColor = altitudeUnitColor;
    }

    /**
     * Builds a new 254x96 ARGB bitmap each call. It draws the translucent pill, then the unit
     * ending 48 px (the corner radius) from the right edge, and the number right-aligned 4 px to
     * its left. Both texts share one baseline.
     */
    private Bitmap getAltitudeTextBitmap(String altitudeNumber, String altitudeUnit) {
        Paint altitudeNumberText = new Paint(Paint.ANTI_ALIAS_FLAG);
        altitudeNumberText.setColor(mAltitudeValueColor);
        altitudeNumberText.setAlpha(255);
        altitudeNumberText.setTextSize(ALTITUDE_VALUE_TEXT_SIZE);
        altitudeNumberText.setTypeface(mAltitudeValueTypeface);
        // Fake bold is applied to the number only, not the unit.
        altitudeNumberText.setFakeBoldText(true);
        altitudeNumberText.setStyle(Paint.Style.FILL);
        Rect altitudeNumberRectText = new Rect();
        // Tight glyph bounds, used for centring and right alignment.
        altitudeNumberText.getTextBounds(altitudeNumber, 0, altitudeNumber.length(), altitudeNumberRectText);
        Paint altitudeUnitText = new Paint(Paint.ANTI_ALIAS_FLAG);
        altitudeUnitText.setColor(mAltitudeUnitColor);
        altitudeUnitText.setAlpha(255);
        altitudeUnitText.setTextSize(ALTITUDE_UNIT_TEXT_SIZE);
        altitudeUnitText.setTypeface(mAltitudeUnitTypeface);
        altitudeUnitText.setStyle(Paint.Style.FILL);
        Rect altitudeUnitRectText = new Rect();
        altitudeUnitText.getTextBounds(altitudeUnit, 0, altitudeUnit.length(), altitudeUnitRectText);

        // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners can stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(TEXT_BUBBLE_WIDTH, TEXT_BUBBLE_HEIGHT,
            Bitmap.Config.ARGB_8888);
        final Rect rect = new Rect(0, 0, TEXT_BUBBLE_WIDTH, TEXT_BUBBLE_HEIGHT);
        final RectF rectF = new RectF(rect);
        // Integer division 96/2 = 48, exact here, then widened to float.
        final float roundPx = TEXT_BUBBLE_HEIGHT/2;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // ARGB value whose alpha byte 0x66 (102 of 255) makes the pill translucent.
        paint.setColor(0x66_FF_FF_FF);
        Canvas canvas = new Canvas(output);
        // Clears every pixel to transparent before drawing the pill.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // Centres the number's glyph height vertically. With a height of 40, the baseline is (40 +
        // 96) / 2 = 68, so the glyph spans y 28..68, centred on 48.
        float yTextCoordinate = (altitudeNumberRectText.height() + TEXT_BUBBLE_HEIGHT) / 2f;
        // If the unit is 28 px wide, it starts at 254 - 48 - 28 = 178.
        float xUnitTextCoordinate = TEXT_BUBBLE_WIDTH - roundPx - altitudeUnitRectText.width();
        // Continuing the example, a 90 px wide number starts at 178 - 90 - 4 = 84. A number wider
        // than the space left of the unit starts at a negative x and its left part falls outside
        // the bitmap.
        canvas.drawText(altitudeNumber, xUnitTextCoordinate - altitudeNumberRectText.width() - 4, yTextCoordinate, altitudeNumberText);
        // The unit shares the number's baseline, so the smaller unit text sits bottom-aligned with
        // the number.
        canvas.drawText(altitudeUnit, xUnitTextCoordinate, yTextCoordinate, altitudeUnitText);
        return output;
    }

    /**
     * Returns a full-size copy of the overlay bitmap in which only the bottom startHeight rows
     * keep their pixels. Everything above them is cleared to transparent, so the gauge looks
     * filled from the bottom.
     */
    private Bitmap getCroppedOverlayBitmap(float startHeight) {
        Bitmap bmpOverlay = Bitmap.createBitmap(mOverlayBitmap.getWidth(), mOverlayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Canvas c = new Canvas(bmpOverlay);
        c.drawBitmap(mOverlayBitmap, 0, 0, null);
        // For a 200 px tall bitmap and startHeight 50, rows 0..150 are cleared. A startHeight of
        // 200 or more gives an empty rect and clears nothing; a negative one clears the whole
        // bitmap.
        c.drawRect(0, 0, mOverlayBitmap.getWidth(), mOverlayBitmap.getHeight() - startHeight, p);
        return bmpOverlay;
    }

    @Override
    public void drawOverlay(long presentationTimeMicroseconds) {
        // Value for this presentation time; null skips both passes.
        Float altitude = mOverlayDataProvider.getValue(presentationTimeMicroseconds);
        if(altitude != null) {
            // Maps altitude linearly onto the overlay bitmap height. For height 200, min 100, max
            // 500 and altitude 300, the result is 200 / 400 * 200 = 100 px. When max equals min,
            // the float division yields Infinity, or NaN if altitude equals min, rather than
            // throwing.
            float overlayHeight = (float) mOverlayBitmap.getHeight()/(mOverlayDataProvider.getMaxValue() - mOverlayDataProvider.getMinValue()) *
                (altitude - mOverlayDataProvider.getMinValue());
            // Pass one: the pill, drawn with the text program.
            GLES20.glUseProgram(mTextOverlayProgram);
            checkGlError("glUseProgram");
            // The pill texture goes on unit 0, which the text sampler reads by default.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextOverlayTextureID);
            // A NEAREST minification filter needs no mipmaps, so uploading only level 0 leaves the
            // texture complete. CLAMP_TO_EDGE is required for non-power-of-two sizes such as
            // 254x96 in GLES 2.0. The same settings are repeated for each texture below.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // intValue truncates toward zero, so 123.9 shows as "123" and -5.7 as "-5".
            // BigDecimal.valueOf throws NumberFormatException for NaN or infinite values.
            // isImperialUnit picks "ft", otherwise "m"; only the label changes, and the number is
            // not converted here.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getAltitudeTextBitmap(String.valueOf(BigDecimal.valueOf(altitude).intValue()),
            isImperialUnit() ? UNIT_FEET : UNIT_METER), 0);
            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            // stride: 5 floats of 4 bytes per vertex
            GLES20.glVertexAttribPointer(mTextOverlayaPositionHandle, 3, GLES20.GL_FLOAT, false,
                20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mTextOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");
            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mTextOverlayaTextureHandle, 2, GLES20.GL_FLOAT, false,
                20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mTextOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            // Identity MVP keeps the pill at its clip-space coordinates.
            Matrix.setIdentityM(mTextMVPMatrixOverlay, 0);

            GLES20.glUniformMatrix4fv(mTextOverlayuMVPMatrixHandle, 1, false, mTextMVPMatrixOverlay, 0);
            // Blending uses ONE and ONE_MINUS_SRC_ALPHA, which suits premultiplied-alpha bitmaps
            // as uploaded by GLUtils. Blending is not disabled afterwards, so it also applies to
            // the gauge pass.
            checkGlError("glUniformMatrix4fv");	GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Four vertices make the two-triangle strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            // Pass two: the gauge, drawn after the pill, so the gauge covers the pill where the
            // two quads overlap.
            GLES20.glUseProgram(mOverlayProgram);
            // Looked up each frame by name; the sampler is pointed at unit 0.
            int overlayTextureLocation = GLES20.glGetUniformLocation(mOverlayProgram, "overlayTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTextureID);
            GLES20.glUniform1i(overlayTextureLocation, 0);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads the cropped gauge for the current altitude, reallocating the texture's
            // storage every frame.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getCroppedOverlayBitmap(overlayHeight), 0);
            checkGlError("glBindTexture external");

            int maskTextureLocation = GLES20.glGetUniformLocation(mOverlayProgram, "maskTexture");
            // The mask uses unit 1, so both samplers can be bound at once.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTextureID);
            GLES20.glUniform1i(maskTextureLocation, 1);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The mask is re-uploaded every frame even when it has not changed.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mMaskBitmap, 0);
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

            // Both matrices are identity, so the gauge quad is drawn at its clip-space position
            // and the mask and gauge share texture coordinates.
            Matrix.setIdentityM(mMVPMatrixOverlay, 0);
            Matrix.setIdentityM(mSTMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false, mMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayuSTMatrixHandle, 1, false, mSTMatrixOverlay, 0);
            // Draws the gauge strip using the blend state left on by the pill pass.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
    }

    /**
     * Must run on the thread with the current GL context and before drawOverlay. It throws
     * RuntimeException on any failed program or location lookup.
     */
    @Override
    public void setup() {
        // createProgram returns 0 on failure, which is checked here.
        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
        if (mOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        // A -1 location means the name is absent or inactive in the linked program; each lookup
        // below fails fast in that case.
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

        // The text program has no uSTMatrix, so only three locations are resolved for it.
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
        // One name each for the gauge, mask and pill textures; drawOverlay uploads their contents
        // each frame.
        int[] textures = new int[3];
        GLES20.glGenTextures(3, textures, 0);
        mOverlayTextureID = textures[0];
        mMaskTextureID = textures[1];
        mTextOverlayTextureID = textures[2];
        // Flag inherited from the superclass, set only after every lookup has succeeded.
        mIsSetupDone = true;
    }
}
