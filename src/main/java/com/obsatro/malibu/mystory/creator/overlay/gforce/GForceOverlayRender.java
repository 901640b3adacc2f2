/*
 * Draws a g-force reading onto video frames with OpenGL ES 2.0 as two textured quads placed in one
 * of four screen corners: a text bubble and a masked overlay image whose size follows the reading.
 * The constructor picks the vertex data for the chosen corner and copies it into direct buffers.
 * setup() must then run on the GL thread to build both shader programs, look up their handles and
 * create three texture names. The data provider, overlay bitmap and mask bitmap must be set before
 * drawOverlay() runs. On each frame it asks the provider for the reading at the given timestamp
 * and, when there is one, rebuilds and draws the text bubble, then uploads the padded overlay and
 * the mask and draws the overlay scaled by the reading relative to the provider's maximum.
 */
package com.obsatro.malibu.mystory.creator.overlay.gforce;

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

import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * G-force overlay render implementation class. Use it to get its texture working in offline
 * for overlay on pipeline.
 */
public class GForceOverlayRender extends OverlayTextureRender<Float> {
    /**
     * Quad size in normalized device coordinates, where the full frame spans 2 units on each axis,
     * so 0.45 wide is 22.5% of the frame width and 0.4 high is 20% of its height.
     */
    private static final float OVERLAY_NORMALIZED_WIDTH = 0.45f;
    private static final float OVERLAY_NORMALIZED_HEIGHT = 0.4f;
    /**
     * Range of the overlay image's scale factor: a reading of 0 shows the image at 0.4 of its full
     * size, and a reading equal to the provider's maximum shows it at 1.
     */
    private static final float MINIMUM_SCALE_SIZE = 0.4f;
    private static final float MAXIMUM_SCALE_SIZE = 1f;
    /**
     * Float offsets into each 5-float vertex: position starts at index 0 and texture coordinates
     * at index 3; drawOverlay() moves the buffer position to these before each
     * glVertexAttribPointer call.
     */
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Text sizes in pixels of the bubble bitmap, passed to Paint.setTextSize.
     */
    private static final float GFORCE_VALUE_TEXT_SIZE = 54F;
    private static final float GFORCE_UNIT_TEXT_SIZE = 36F;

    /**
     * Bubble bitmap height in pixels. BUBBLE_MARGIN is the dot centre on both axes and the corner
     * radius; 48 is half of 96, so the ends are fully round. Twice the margin is the x where the
     * value text starts.
     */
    private static final int TEXT_BUBBLE_HEIGHT = 96;
    private static final int BUBBLE_MARGIN = 48;
    /**
     * Text bubble quad size and its offset from the overlay quad's bottom-left corner, in
     * normalized device coordinates: the bubble sits 0.155 to the right and starts 0.14 below the
     * overlay quad's bottom.
     */
    private static final float TEXT_BUBBLE_NORMALIZED_WIDTH = OVERLAY_NORMALIZED_WIDTH;
    private static final float TEXT_BUBBLE_NORMALIZED_HEIGHT = 0.27f;
    private static final float Y_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.14f;
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.155f;

    /**
     * The dot radius in pixels runs from 6 at a reading of 0 up to 21 at the provider's maximum.
     */
    private static final int MINIMUM_DOT_RADIUS = 6;
    private static final int MAXIMUM_DOT_RADIUS = 21;
    /**
     * Fixed pixel width reserved for the value text, so the unit is drawn at the same x however
     * many digits the value has; a value wider than this runs into the unit.
     */
    private static final int MAXIMUM_GFORCE_TEXT_WIDTH_VALUE = 116;

    /**
     * Bottom-left corner of the bottom-left quad. The offsets move it right by 1.195 and up by
     * 1.3, giving x from -0.9 to -0.45 or 0.295 to 0.745, and y from -0.76 to -0.36 or 0.54 to
     * 0.94.
     */
    private static final float LEFT_X_COORD = -0.9f;
    private static final float BOTTOM_Y_COORD = -0.76f;
    private static final float RIGHT_X_COORD_OFFSET = 1.195f;
    private static final float TOP_Y_COORD_OFFSET = 1.3f;

    // Each vertex consists of:
    // - coordX, coordY, coordZ - vertex coordinates
    // - u, v - texture coordinates
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            LEFT_X_COORD, BOTTOM_Y_COORD, 0f, 0f, 0.5f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0f, 1f, 0.5f,
            LEFT_X_COORD, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0f, 0f, 0f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0f, 1f, 0f,
    };
    /**
     * Like the bottom-left array above, each array is one triangle-strip quad (bottom-left,
     * bottom-right, top-left, top-right) moved to its corner. V runs from 0.5 at the bottom to 0
     * at the top, so at scale 1 only the top half of the overlay and mask textures shows, and the
     * scale centre (0.5, 0.5) lies on the quad's bottom edge.
     */
    private final float[] mOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0f, 0f, 0.5f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0f, 1f, 0.5f,
            LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0f, 0f, 0f,
            LEFT_X_COORD + OVERLAY_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0f, 1f, 0f,
    };
    private final float[] mOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD, 0f, 0f, 0.5f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0f, 1f, 0.5f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0f, 0f, 0f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + OVERLAY_NORMALIZED_HEIGHT, 0f, 1f, 0f,
    };
    private final float[] mOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0f, 0f, 0.5f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0f, 1f, 0.5f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0f, 0f, 0f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + OVERLAY_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + OVERLAY_NORMALIZED_HEIGHT, 0f, 1f, 0f,
    };

    /**
     * Positions pass through uMVPMatrix, which drawOverlay() sets to identity, so the quad lands
     * exactly at its vertex coordinates. The mask coordinate also goes through that identity and
     * stays unchanged, while the overlay coordinate goes through uSTMatrix, which carries the
     * scale. The 2-component UV attribute is read as a vec4 with z 0 and w 1, so the translation
     * in uSTMatrix takes effect.
     */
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
     * mix(texMask, texOverlay, a) gives texMask * (1 - a) + texOverlay * a, with a being the
     * mask's alpha. Where the mask is opaque the overlay image shows, where its alpha is 0 the
     * output is the mask's own pixel, and partial alpha blends the two.
     */
    private static final String FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec2 vTextureCoordFixed;\n" +
                    "uniform sampler2D maskTexture;\n" +
                    "uniform sampler2D overlayTexture;\n" +
                    "void main() {\n" +
                    " vec4 texMask = texture2D(maskTexture, vTextureCoordFixed);\n" +
                    " vec4 texOverlay = texture2D(overlayTexture, vTextureCoord);\n" +
                    " gl_FragColor = mix(texMask, texOverlay, texMask.a);\n" +
                    "}\n";

    /**
     * Program and attribute/uniform locations for the overlay pass, filled by setup() and used by
     * drawOverlay() on the same GL context.
     */
    private int mOverlayProgram;
    private int mOverlayaPositionHandle;
    private int mOverlayaTextureHandle;
    private int mOverlayuMVPMatrixHandle;
    private int mOverlayuSTMatrixHandle;

    /**
     * Both are reset to identity on every draw and the ST matrix is rebuilt from the current
     * reading, so nothing carries over between frames.
     */
    private float[] mMVPMatrixOverlay = new float[16];
    private float[] mSTMatrixOverlay = new float[16];
    /**
     * setup() replaces these starting values with names from glGenTextures; drawOverlay() binds
     * them and so must follow setup().
     */
    private int mMaskTextureID = -12347;
    private int mOverlayTextureID = -12348;
    /**
     * Read on every frame with a reading; both must be non-null then, since their sizes and pixels
     * are used directly.
     */
    private Bitmap mMaskBitmap;
    private Bitmap mOverlayBitmap;
    /**
     * Direct, native-order copy of the vertex data chosen by the constructor's alignment, read by
     * glVertexAttribPointer.
     */
    private FloatBuffer mOverlayTriangleVertices;

    // Each vertex consists of:
    // - coordX, coordY, coordZ - vertex coordinates
    // - u, v - texture coordinates
    private final float[] mTextOverlayTriangleVerticesDataBottomLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 0.f, 1f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 1f, 1f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 0f, 0f,
            mOverlayTriangleVerticesDataBottomLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataBottomLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 1f, 0f,
    };
    /**
     * Like the bottom-left one above, these text arrays derive from the overlay arrays' first
     * vertex, x at index 0 and y at index 1. Java runs field initializers in declaration order, so
     * they must stay below the overlay arrays. For bottom-left the bubble spans x -0.745 to -0.295
     * and y -0.90 to -0.63, and V runs from 1 at the bottom to 0 at the top, so the whole bitmap
     * appears upright.
     */
    private final float[] mTextOverlayTriangleVerticesDataTopLeft = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 0.f, 1f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 1f, 1f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 0f, 0f,
            mOverlayTriangleVerticesDataTopLeft[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataTopLeft[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 1f, 0f,
    };
    private final float[] mTextOverlayTriangleVerticesDataBottomRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 0.f, 1f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 1f, 1f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 0f, 0f,
            mOverlayTriangleVerticesDataBottomRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataBottomRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 1f, 0f,
    };
    private final float[] mTextOverlayTriangleVerticesDataTopRight = {
            // X, Y, Z, U, V
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 0.f, 1f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0f, 1f, 1f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 0f, 0f,
            mOverlayTriangleVerticesDataTopRight[0] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mOverlayTriangleVerticesDataTopRight[1] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0f, 1f, 0f,
    };
    /**
     * With the identity uMVPMatrix the texture coordinate passes through unchanged, so the bubble
     * bitmap maps one to one onto its quad.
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
     * gForceTextTexture is never set with glUniform1i, so it keeps the GL default of 0 and reads
     * texture unit 0, where drawOverlay() binds the text texture.
     */
    private static final String TEXT_FRAGMENT_SHADER_OVERLAY =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoordFixed;\n" +
                    "uniform sampler2D gForceTextTexture;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(gForceTextTexture, vTextureCoordFixed);\n" +
                    "}\n";

    /**
     * Program and locations for the text pass, filled by setup().
     */
    private int mTextOverlayProgram;
    private int mTextOverlayaPositionHandle;
    private int mTextOverlayaTextureHandle;
    private int mTextOverlayuMVPMatrixHandle;

    private FloatBuffer mTextOverlayTriangleVertices;
    private float[] mTextMVPMatrixOverlay = new float[16];
    /**
     * Generated in setup(); its contents are replaced with a new bubble bitmap on every drawn
     * frame.
     */
    private int mTextOverlayTextureID = -12346;

    /**
     * ARGB colours and typefaces are read each time the bubble bitmap is built, so changes take
     * effect on the next frame. Unset colours stay 0: the text paints force alpha to 255, but the
     * dot uses the unit colour as is, so with no colour set the dot is invisible while the text is
     * opaque black.
     */
    private int mGForceValueColor;
    private int mGForceUnitColor;
    private Typeface mGForceValueTypeface;
    private Typeface mGForceUnitTypeface;

    /**
     * Constructor
     *
     * @param overlayDataProvider instance of the {@link GForceOverlayDataProvider} class.
     * @param overlayAlignment overlay alignment: 0 bottom left, 1 bottom right, 2 top left, 3 top right.
     */
    public GForceOverlayRender(GForceOverlayDataProvider overlayDataProvider, int overlayAlignment) {
        super(overlayDataProvider, overlayAlignment);

        float[] overlayTriangleVerticesData;
        float[] textOverlayTriangleVerticesData;
        // Alignments 0 to 3 map to bottom-left, bottom-right, top-left and top-right; any other
        // value falls back to bottom-left.
        switch (overlayAlignment) {
        case 0:
            overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
            textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
            break;

        case 1:
            overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
            textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomRight;
            break;

        case 2:
            overlayTriangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
            textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopLeft;
            break;

        case 3:
            overlayTriangleVerticesData = mOverlayTriangleVerticesDataTopRight;
            textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopRight;
            break;

        default:
            overlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
            textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
            break;
        }

        // Each array holds 4 vertices of 5 floats, which is 20 floats or 80 bytes, so the buffer
        // takes length * 4 bytes in the native byte order GL reads. put() leaves the position at
        // 20, so it is reset to 0. The cast to Buffer makes position() resolve to the Buffer
        // method present on every Java version.
        mOverlayTriangleVertices = ByteBuffer.allocateDirect(
                overlayTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayTriangleVertices.put(overlayTriangleVerticesData)).position(0);
        // Same layout and position reset for the text bubble quad.
        mTextOverlayTriangleVertices = ByteBuffer.allocateDirect(
                textOverlayTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTextOverlayTriangleVertices.put(textOverlayTriangleVerticesData)).position(0);
    }

    /**
     * Constructor
     *
     * @param overlayAlignment overlay alignment.
     */
    public GForceOverlayRender(int overlayAlignment) {
        // Leaves the provider null; setOverlayDataProvider() must be called before drawOverlay(),
        // which dereferences it on every frame.
        this(null, overlayAlignment);
    }

    /**
     * Set overlay data provider supplying the g-force values.
     *
     * @param overlayDataProvider instance of the {@link GForceOverlayDataProvider} class.
     */
    public void setOverlayDataProvider(GForceOverlayDataProvider overlayDataProvider) {
        // The next drawOverlay() call takes both the reading and the maximum that scales the dot
        // and the overlay from this provider.
        mOverlayDataProvider = overlayDataProvider;
    }

    /**
     * Set the bitmap mask to be used to shape the overlay.
     *
     * @param maskBitmap bitmap mask.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        // Uploaded as is to texture unit 1 on every drawn frame, so a change shows on the next
        // frame.
        mMaskBitmap = maskBitmap;
    }

    /**
     * Set the overlay bitmap.
     *
     * @param overlayBitmap overlay bitmap.
     */
    public void setOverlayBitmap(Bitmap overlayBitmap) {
        // Copied into a padded bitmap on every drawn frame rather than uploaded directly.
        mOverlayBitmap = overlayBitmap;
    }

    /**
     * Set G-force values typeface.
     *
     * @param typeface g-force values typeface to be used.
     */
    public void setGForceValueTypeface(Typeface typeface) {
        // Applied to the value text from the next bubble built; null leaves Paint on its default
        // typeface.
        mGForceValueTypeface = typeface;
    }

    /**
     * Set G-force unit typeface.
     *
     * @param typeface g-force unit typeface to be used.
     */
    public void setGForceUnitTypeface(Typeface typeface) {
        mGForceUnitTypeface = typeface;
    }

    /**
     * Set G-force values color.
     *
     * @param color g-force values color.
     */
    public void setGForceValueColor(int color) {
        mGForceValueColor = color;
    }

    /**
     * Set G-force unit color.
     *
     * @param color G-force unit color.
     */
    public void setGForceUnitColor(int color) {
        mGForceUnitColor = color;
    }

    /**
     * Create the text for the g force overlay.
     *
     * @param gForceValue g force value.
     * @param gForceUnit  g force unit.
     * @return the bitmap text to be loaded onto the gForceTextTexture var of the text fragment shader.
     */
    private Bitmap getGForceTextBitmap(String gForceValue, String gForceUnit) {
        // Builds a new bubble bitmap on each call: a translucent rounded rectangle holding a dot
        // sized by the reading, the value text and the unit text. The width depends only on the
        // unit's measured width, not the value's; for example, a unit 20 px wide gives 20 + 96 +
        // 116 + 48 = 280 px by 96 px.
        Paint textGForceValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textGForceValuePaint.setColor(mGForceValueColor);
        textGForceValuePaint.setAlpha(255);
        textGForceValuePaint.setTextSize(GFORCE_VALUE_TEXT_SIZE);
        textGForceValuePaint.setTypeface(mGForceValueTypeface);
        // Fake bold is applied to the value only; the unit paint leaves it off.
        textGForceValuePaint.setFakeBoldText(true);
        textGForceValuePaint.setStyle(Paint.Style.FILL);

        Rect boundsValue = new Rect();
        // Only the value's height is used, for the baseline below; its width is not, since the
        // value slot has a fixed width.
        textGForceValuePaint.getTextBounds(gForceValue, 0, gForceValue.length(), boundsValue);

        Paint textGForceUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textGForceUnitPaint.setColor(mGForceUnitColor);
        textGForceUnitPaint.setAlpha(255);
        textGForceUnitPaint.setTextSize(GFORCE_UNIT_TEXT_SIZE);
        textGForceUnitPaint.setTypeface(mGForceUnitTypeface);
        textGForceUnitPaint.setStyle(Paint.Style.FILL);

        Rect boundsUnit = new Rect();
        textGForceUnitPaint.getTextBounds(gForceUnit, 0, gForceUnit.length(), boundsUnit);

        int maximumBubbleWidth = boundsUnit.width()
                + BUBBLE_MARGIN * 2
                + MAXIMUM_GFORCE_TEXT_WIDTH_VALUE
                + BUBBLE_MARGIN;

        Bitmap output = Bitmap.createBitmap(maximumBubbleWidth, TEXT_BUBBLE_HEIGHT, Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, maximumBubbleWidth, TEXT_BUBBLE_HEIGHT);
        RectF rectF = new RectF(rect);

        // White at alpha 0x66 (102 of 255) for the bubble background.
        final int color = 0x66FFFFFF;
        final Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(color);

        final Paint paintForeground = new Paint();
        paintForeground.setStyle(Paint.Style.FILL);
        paintForeground.setColor(mGForceUnitColor);
        paintForeground.setAntiAlias(true);

        Canvas canvas = new Canvas(output);
        // Clears every pixel to alpha 0 so the corners outside the rounded rectangle stay
        // transparent once blended.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawRoundRect(rectF, BUBBLE_MARGIN, BUBBLE_MARGIN, paintBackground);
        // The baseline centres the value's measured height in the 96 px bubble when its glyphs
        // rest on the baseline: a height of 40 gives (40 + 96) / 2 = 68, so the text spans 28 to
        // 68. The unit shares this baseline.
        float yTextCoordinate = (boundsValue.height() + TEXT_BUBBLE_HEIGHT) / 2.0f;
        // The value string is parsed back to a float; drawOverlay() builds it with
        // String.valueOf(Float), whose output Float.valueOf accepts.
        float gForceFloat = Float.valueOf(gForceValue);
        // Linear map from the reading to the radius: with a maximum of 2 and a reading of 1 the
        // radius is 15 / 2 * 1 + 6 = 13.5; readings above the maximum give more than 21.
        float dotRadius = ((MAXIMUM_DOT_RADIUS - MINIMUM_DOT_RADIUS)
                / mOverlayDataProvider.getMaxValue().floatValue()) * gForceFloat + MINIMUM_DOT_RADIUS;
        // The dot is centred at (48, 48), mid-height in the bubble and at the centre of its round
        // left end.
        canvas.drawCircle(BUBBLE_MARGIN, BUBBLE_MARGIN, dotRadius, paintForeground);
        // The value text starts at x 96 and the unit at x 212, keeping 116 px for the value.
        canvas.drawText(gForceValue, BUBBLE_MARGIN * 2, yTextCoordinate, textGForceValuePaint);
        canvas.drawText(gForceUnit,
                BUBBLE_MARGIN * 2 + MAXIMUM_GFORCE_TEXT_WIDTH_VALUE,
                yTextCoordinate, textGForceUnitPaint);

        // drawOverlay() uploads the returned bitmap and keeps no reference to it.
        return output;
    }

    /**
     * Draws one frame's overlay for the given presentation time; it needs setup() to have run and
     * a current GL context. When the provider has no reading for that time, nothing is drawn and
     * no GL state changes. Otherwise the text bubble is drawn first and the masked overlay second,
     * each with its own program, so the overlay covers the bubble where the two quads overlap.
     */
    @Override
    public void drawOverlay(long currentPresentationTimeUs) {
        Float gForce = mOverlayDataProvider.getValue(currentPresentationTimeUs);
        if (gForce != null) {
            // The text pass uses texture unit 0, which the text shader's sampler reads by default.
            GLES20.glUseProgram(mTextOverlayProgram);
            checkGlError("glUseProgram");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextOverlayTextureID);
            // These parameters apply to the bound text texture. CLAMP_TO_EDGE with a non-mipmap
            // minification filter keeps a non-power-of-two bitmap usable in ES 2.0.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads a freshly built bubble every frame; a reading of 1.25, for example, shows as
            // "1.25" followed by " g".
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getGForceTextBitmap(String.valueOf(gForce), " g"), 0);

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            // A stride of 20 bytes is one 5-float vertex; the buffer position picks the first
            // float of each attribute, 0 for position and 3 for UV.
            GLES20.glVertexAttribPointer(mTextOverlayaPositionHandle, 3, GLES20.GL_FLOAT,
                    false, 20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mTextOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mTextOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mTextOverlayaTextureHandle, 2, GLES20.GL_FLOAT,
                    false, 20, mTextOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mTextOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // Identity matrix, so the bubble quad is drawn at its vertex coordinates.
            Matrix.setIdentityM(mTextMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mTextOverlayuMVPMatrixHandle, 1, false,
                    mTextMVPMatrixOverlay, 0);
            checkGlError("glUniformMatrix4fv");

            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA composites premultiplied colour, which is how
            // Android bitmaps hold ARGB_8888 pixels. Blending stays enabled, so the overlay pass
            // below blends the same way.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Four vertices as a triangle strip form the rectangle from two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            // glUniform1i applies to the program in use, so switching programs must come before
            // the sampler assignments.
            GLES20.glUseProgram(mOverlayProgram);
            // overlayTexture reads unit 0 and maskTexture reads unit 1, matching the
            // glActiveTexture call before each bind.
            int samplerLocation = GLES20.glGetUniformLocation(mOverlayProgram, "overlayTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTextureID);
            GLES20.glUniform1i(samplerLocation, 0);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // One pixel of padding around the overlay bitmap
            Bitmap overlayBitmapWithPadding = Bitmap.createBitmap(
                    mOverlayBitmap.getWidth() + 2,
                    mOverlayBitmap.getHeight() + 2,
                    Bitmap.Config.ARGB_8888);
            // The padded copy is created every frame and is 2 px larger on each axis, so a 200 x
            // 200 overlay becomes 202 x 202. UV 0 and 1 then fall on the padding, and the image
            // sits 1 texel in from each edge.
            Canvas canvas = new Canvas(overlayBitmapWithPadding);
            // The bitmap is drawn at (1, 1), leaving a transparent column and row on every side.
            // With CLAMP_TO_EDGE, UVs pushed past any edge by the scale repeat that transparent
            // pixel instead of the image's border.
            canvas.drawBitmap(mOverlayBitmap, 1, 1, null);

            // Bitmap overlay source
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmapWithPadding, 0);

            checkGlError("glBindTexture external");

            // The mask goes to unit 1 so it does not replace the overlay bound on unit 0.
            samplerLocation = GLES20.glGetUniformLocation(mOverlayProgram, "maskTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTextureID);
            GLES20.glUniform1i(samplerLocation, 1);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Bitmap mask source
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mMaskBitmap, 0);

            checkGlError("glBindTexture external");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            // Same 20-byte stride and 0/3 float offsets as the text pass, now on the overlay quad
            // and the overlay program's locations.
            GLES20.glVertexAttribPointer(mOverlayaPositionHandle, 3, GLES20.GL_FLOAT,
                    false, 20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            ((Buffer) mOverlayTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(mOverlayaTextureHandle, 2, GLES20.GL_FLOAT,
                    false, 20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // Both matrices start from identity each frame. MVP stays identity, so the mask is
            // sampled with the quad's raw UV and keeps its shape while the overlay image scales.
            Matrix.setIdentityM(mMVPMatrixOverlay, 0);
            Matrix.setIdentityM(mSTMatrixOverlay, 0);

            // The scale grows linearly with the reading from 0.4 to 1: with a maximum of 2 and a
            // reading of 1, overlayScale is 0.6 / 2 = 0.3 and scaleStep is 0.3 * 1 + 0.4 = 0.7.
            float overlayScale = (MAXIMUM_SCALE_SIZE - MINIMUM_SCALE_SIZE)
                    / mOverlayDataProvider.getMaxValue().floatValue();

            float scaleStep = overlayScale * gForce + MINIMUM_SCALE_SIZE;

            // Together these map uv to (uv - 0.5) / scaleStep + 0.5, scaling about texture point
            // (0.5, 0.5). Dividing widens the sampled range, so the image looks smaller: at 0.7, u
            // 0..1 becomes -0.214..1.214 and v 0..0.5 becomes -0.214..0.5. The bottom edge stays
            // on the texture's middle row, and coordinates outside 0..1 clamp to the transparent
            // padding.
            Matrix.translateM(mSTMatrixOverlay, 0, 0.5f, 0.5f, 0);
            Matrix.scaleM(mSTMatrixOverlay, 0, 1 / scaleStep, 1 / scaleStep, 0);
            Matrix.translateM(mSTMatrixOverlay, 0, -0.5f, -0.5f, 0);

            // Both uniforms are set while mOverlayProgram is in use, which the glUseProgram call
            // above ensures.
            GLES20.glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false,
                    mMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayuSTMatrixHandle, 1, false,
                    mSTMatrixOverlay, 0);

            // Draws the overlay quad on top of the bubble drawn above.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
    }

    /**
     * Builds both programs and the texture names on the current GL context and must run before
     * drawOverlay(). Any failed program or location throws a RuntimeException before mIsSetupDone
     * is set.
     */
    @Override
    public void setup() {
        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
        // createProgram returns 0 on failure; a location of -1 below means the name is not an
        // active variable in the linked program.
        if (mOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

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

        // The text program has no uSTMatrix, so only three locations are looked up for it.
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

        // Three names in a fixed order: overlay image, mask, text bubble. Each texture receives
        // its pixels in drawOverlay().
        int[] textures = new int[3];
        GLES20.glGenTextures(3, textures, 0);
        mOverlayTextureID = textures[0];
        mMaskTextureID = textures[1];
        mTextOverlayTextureID = textures[2];
        // Set last, so it is true only after every step above succeeded.
        mIsSetupDone = true;
    }
}
