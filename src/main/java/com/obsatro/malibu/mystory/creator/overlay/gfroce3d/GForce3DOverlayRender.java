/*
 * Draws a four-part acceleration overlay onto each video frame with OpenGL ES 2.0: a translucent
 * text bubble with the combined g value, a background image, a mask-and-fill band that grows up or
 * down from a middle line with the Z reading, and a blue dot that moves and grows with the X/Y
 * reading. The constructor picks one of four fixed corner layouts and fills direct vertex buffers.
 * setup must then run with a current GL context to build four shader programs and five texture
 * names. drawOverlay runs per frame: it asks the provider for the sample and its min/max values,
 * re-uploads bitmaps as textures and issues one triangle-strip draw per part.
 */
package com.obsatro.malibu.mystory.creator.overlay.gfroce3d;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE1;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexParameteri;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.obsatro.malibu.R;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mystory.creator.overlay.gforce.AccelerometerUtil;
import com.obsatro.malibu.mystory.creator.overlay.util.OverlayUtil;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders the 3D gforce overlay: background, gforce value text bubble, 3D history quad and circle.
 *
 * @see com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender
 */
public class GForce3DOverlayRender extends OverlayTextureRender<GForce3DOverlayData> {

    /**
     * Lowest clip-space y the mask band reaches. It is also reused as the layout's bottom y and
     * left x, so all bottom-left geometry starts at (-0.9, -0.9). The band's bottom edge lands
     * here when Z equals the provider's minimum Z.
     */
    private static final float MAXIMUM_OVERLAY_DOWN = -0.9f;

    /**
     * Equals BOTTOM_Y_COORD + BACKGROUND_NORMALIZED_HEIGHT, the top of the bottom-row background.
     * This is where the band's top edge lands when Z equals the provider's maximum Z.
     */
    private static final float MAXIMUM_OVERLAY_UP = -0.366667f;

    /**
     * Resting y of the collapsed band in the bottom row: -0.9 + 0.2666665. drawOverlay uses
     * |MAXIMUM_OVERLAY_DOWN| - |MIDDLE_OVERLAY| = 0.2666665 as the band's full travel in either
     * direction.
     */
    private static final float MIDDLE_OVERLAY = -0.6333335f;

    /**
     * Pixel width reserved for the number in the bubble bitmap. Together with two margins it fixes
     * the unit's x at 2 * 48 + 60 = 156, whatever the number's real width.
     */
    private static final int MAXIMUM_GFORCE_TEXT_WIDTH_VALUE_PX = 60;

    /**
     * Clip-space height of one pixel on a 1080-high frame (2 / 1080); RADIUS_Y is 125 of these.
     */
    private static final float FULL_HD_HIGHT_POINT = 0.0018518518f;

    /**
     * RADIUS_X is 125 of these, so RADIUS_X / FULL_HD_WIDTH_POINT = 125. drawOverlay depends on
     * that ratio when it turns circle pixels back into accelerometer units.
     */
    private static final float FULL_HD_WIDTH_POINT = 0.0010416667f;

    /**
     * Added to every bottom-row y to get the top-row layouts. The background then spans 0.4 to
     * about 0.9333 instead of -0.9 to about -0.3667.
     */
    private static final float TOP_Y_COORD_OFFSET = 1.3f;

    /**
     * Offset from the background's left x to the circle quad's left x. For the left layouts the
     * resting circle starts at -0.7734375.
     */
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE = 0.1265625f;

    /**
     * Negative and subtracted from the background's bottom y, so the resting circle quad starts
     * 0.233333 above it: at about -0.666667 in the bottom row.
     */
    private static final float Y_COORD_DISTANCE_TO_CIRCLE = -0.233333f;

    private static final float BOTTOM_Y_COORD = MAXIMUM_OVERLAY_DOWN;

    private static final float LEFT_X_COORD = MAXIMUM_OVERLAY_DOWN;

    /**
     * Added to every left-column x to get the right-column layouts, which puts the background at
     * about 0.1742 to 0.5304.
     */
    private static final float RIGHT_X_COORD_OFFSET = 1.0741667f;

    /**
     * Clip-space size of the bubble quad. It is fixed, while the bubble bitmap's width depends on
     * the unit text, so the texture is stretched or squeezed to fit.
     */
    private static final float TEXT_BUBBLE_NORMALIZED_WIDTH = 0.356f;

    private static final float TEXT_BUBBLE_NORMALIZED_HEIGHT = 0.27f;

    /**
     * Same as BACKGROUND_NORMALIZED_WIDTH, so the band spans the full background width.
     */
    private static final float MASK_NORMALIZED_WIDTH = 0.35625f;

    /**
     * 0.046865 * 960 and 0.0833334 * 540 both come to about 45. On a 1920x1080 frame the circle
     * quad is therefore a 45 px square, the same size as the circle bitmap.
     */
    private static final float CIRCLE_NORMALIZED_WIDTH = 0.046865f;

    private static final float CIRCLE_NORMALIZED_HEIGHT = 0.0833334f;

    /**
     * Larger than the background width (0.35625), so the bubble sits just right of the background
     * with a gap of about 0.01358.
     */
    private static final float LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.36983332f;

    /**
     * Zero, so the bubble's bottom is level with the background's bottom.
     */
    private static final float Y_COORD_DISTANCE_TO_TEXT_BUBBLE = 0.0f;

    /**
     * Negative and subtracted from the background's bottom y, so the collapsed band sits 0.2666665
     * above it, halfway up the 0.533333-high background.
     */
    private static final float Y_COORD_DISTANCE_TO_MASK = -0.2666665f;

    private static final float DRAWN_CIRCLE_SIZE = 125.0f;

    /**
     * Float indices into the 20-float vertex arrays. Each vertex is x, y, z, u, v, stored in strip
     * order: bottom-left, bottom-right, top-left, top-right. Vertex n therefore starts at 5n; X*
     * names its x (offset 0), Y* its y (offset 1) and V* its v texture coordinate (offset 4).
     */
    private static final int VBL = 4;

    private static final int VBR = 9;

    private static final int VTL = 14;

    private static final int VTR = 19;

    private static final int XBL = 0;

    private static final int XBR = 5;

    private static final int XTL = 10;

    private static final int XTR = 15;

    private static final int YBL = 1;

    private static final int YBR = 6;

    private static final int YTL = 11;

    private static final int YTR = 16;

    /**
     * Samples the background bitmap as-is. The sampler uniform is never assigned in code, so it
     * keeps its default value 0 and reads texture unit 0.
     */
    private static final String BACKGROUND_FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "uniform sampler2D backgroundTexture;\n"
            + "void main() {\n"
            + "gl_FragColor = texture2D(backgroundTexture, vTextureCoordFixed);\n"
            + "}\n";

    /**
     * Multiplies both position and texture coordinate by uMVPMatrix. drawOverlay sets it to
     * identity each frame; any other matrix would move the texture lookup as well as the quad. The
     * vec4 attributes are fed two or three floats, so GL fills the rest with z = 0, w = 1.
     */
    private static final String BACKGROUND_VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "void main() {\n  "
            + "gl_Position = uMVPMatrix * aPosition;\n" + "  vTextureCoordFixed = (uMVPMatrix"
            + " * aTextureCoord).xy;\n" + "}\n";

    /**
     * Samples the circle texture at coordinates the vertex shader has already passed through
     * uSTMatrix.
     */
    private static final String CIRCLE_FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D circleTexture;\n"
            + "void main() {\n"
            + "gl_FragColor = texture2D(circleTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Position goes through uMVPMatrix (identity). Texture coordinates go through uSTMatrix, which
     * drawOverlay sets to a per-frame scale that changes the dot's apparent size.
     */
    private static final String CIRCLE_VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Samples mask and fill at the same coordinates. mix(mask, fill, mask.a) gives mask * (1 - a)
     * + fill * a, so the fill image shows where the mask is opaque and fades out as the mask's
     * alpha drops.
     */
    private static final String FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform sampler2D fillTexture;\n"
            + "void main() {\n"
            + " vec4 texMask = texture2D(maskTexture, vTextureCoordFixed);\n"
            + " vec4 texFill = texture2D(fillTexture, vTextureCoordFixed);\n"
            + " gl_FragColor = mix(texMask, texFill, texMask.a);\n"
            + "}\n";

    /**
     * Samples the bubble bitmap. Like the background shader, its sampler is left at unit 0.
     */
    private static final String TEXT_FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "uniform sampler2D gForceTextTexture;\n"
            + "void main() {\n "
            + "gl_FragColor = texture2D(gForceTextTexture, vTextureCoordFixed);\n"
            + "}\n";

    private static final String TEXT_VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "void main() {\n  "
            + "gl_Position = uMVPMatrix * aPosition;\n" + "  vTextureCoordFixed = (uMVPMatrix"
            + " * aTextureCoord).xy;\n" + "}\n";

    /**
     * Used by the band. With the identity matrix, vTextureCoordFixed equals the vertex's u, v,
     * which drawOverlay edits per frame.
     */
    private static final String VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "varying vec2 vTextureCoordFixed;\n"
            + "void main() {\n  "
            + "gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoordFixed = (uMVPMatrix * aTextureCoord).xy;\n"
            + "  vTextureCoord = (aTextureCoord).xy;\n" + "}\n";

    /**
     * Dead-zone in accelerometer units. X or Y within ±50 is zeroed before the circle is placed.
     * The band moves only when the provider's extreme Z on the reading's side exceeds 50 in
     * magnitude.
     */
    private static final int COORDINATE_VARIANCE = 50;

    /**
     * The circle is copied at this offset into a bitmap one pixel larger each way, leaving a clear
     * first row and column.
     */
    private static final int CIRCLE_BITMAP_PADDING = 1;

    /**
     * The height 0.533333 is twice the band's travel of 0.2666665, so the band's middle line is at
     * the background's vertical centre.
     */
    private static final float BACKGROUND_NORMALIZED_WIDTH = 0.35625f;

    private static final float BACKGROUND_NORMALIZED_HEIGHT = 0.533333f;

    /**
     * Radius range in pixels. A reading at the origin gives 27, one at distance maximumXY gives
     * 45, and distances in between step linearly. The radius is computed before the clamp in
     * drawOverlay, so larger distances give more than 45.
     */
    private static final int MINIMUM_CIRCLE_RADIUS_PX = 27;

    /**
     * Also the side of the circle bitmap. There, integer division gives a centre of (22, 22) and a
     * drawn radius of 22.
     */
    private static final int MAXIMUM_CIRCLE_RADIUS_PX = 45;

    /**
     * Text sizes in bubble-bitmap pixels; the bitmap is TEXT_BUBBLE_HEIGHT_PX (96) tall.
     */
    private static final float GFORCE_VALUE_TEXT_SIZE_PX = 54;

    private static final float GFORCE_UNIT_TEXT_SIZE_PX = 36;

    /**
     * Applied after setColor, so the alpha of any colour passed to the setters is ignored. An
     * unset colour (0) draws as opaque black.
     */
    private static final int TEXT_ALPHA = 255;

    /**
     * Bubble fill: white with alpha 0x66, that is 102 of 255.
     */
    private static final int COLOR_TRANSPARENT_WHITE = 0x66FFFFFF;

    /**
     * Bubble side margin, also used as the corner radius. 48 is half of TEXT_BUBBLE_HEIGHT_PX, so
     * both ends of the bubble are full semicircles.
     */
    private static final int BUBBLE_MARGIN_PX = 48;

    private static final int TEXT_BUBBLE_HEIGHT_PX = 96;

    /**
     * Fill colour of the circle bitmap.
     */
    private static final int TOMTOM_BLUE_LIGHT = Color.rgb(60, 177, 201);

    /**
     * Clip-space shift of the circle for a reading equal to maximumXY: 125 times
     * FULL_HD_WIDTH_POINT horizontally, and RADIUS_Y is 125 times FULL_HD_HIGHT_POINT vertically.
     */
    private static final float RADIUS_X = 0.13020834f;

    private static final float RADIUS_Y = 0.23148148f;

    /**
     * Background quad for the bottom-left layout. v is 1 at the bottom and 0 at the top because
     * bitmap row 0 is uploaded as t = 0; this keeps the image upright in y-up clip space. The
     * other three layouts add TOP_Y_COORD_OFFSET and/or RIGHT_X_COORD_OFFSET to these values.
     */
    private final float[] mBackgroundOverlayTriangleVerticesDataBottomLeft = {
            LEFT_X_COORD, BOTTOM_Y_COORD, 0.f, 0.f, 1.f,
            LEFT_X_COORD + BACKGROUND_NORMALIZED_WIDTH, BOTTOM_Y_COORD, 0.f, 1.f, 1.f,
            LEFT_X_COORD,
            BOTTOM_Y_COORD + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            LEFT_X_COORD + BACKGROUND_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mBackgroundOverlayTriangleVerticesDataTopLeft = {
            LEFT_X_COORD, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 0.f, 1.f,
            LEFT_X_COORD + BACKGROUND_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 1.f, 1.f,
            LEFT_X_COORD,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            LEFT_X_COORD + BACKGROUND_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mBackgroundOverlayTriangleVerticesDataBottomRight = {
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD, 0.f, 0.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + BACKGROUND_NORMALIZED_WIDTH, BOTTOM_Y_COORD,
            0.f, 1.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET,
            BOTTOM_Y_COORD + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + BACKGROUND_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mBackgroundOverlayTriangleVerticesDataTopRight = {
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET, 0.f, 0.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + BACKGROUND_NORMALIZED_WIDTH, BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET,
            0.f, 1.f, 1.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            LEFT_X_COORD + RIGHT_X_COORD_OFFSET + BACKGROUND_NORMALIZED_WIDTH,
            BOTTOM_Y_COORD + TOP_Y_COORD_OFFSET + BACKGROUND_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private float[] mBackgroundMVPMatrixOverlay = new float[16];

    private int mBackgroundOverlayProgram;

    /**
     * All five texture id fields are overwritten in setup from one glGenTextures call, so setup
     * must run before drawOverlay binds any of them.
     */
    private int mBackgroundOverlayTextureID = -12350;

    private int mBackgroundOverlayaPositionHandle;

    private int mBackgroundOverlayaTextureHandle;

    private int mBackgroundOverlayuMVPMatrixHandle;

    private int mCircleOverlayProgram;

    private int mCircleOverlayTextureID = -12349;

    private int mCircleOverlayaPositionHandle;

    private int mCircleOverlayaTextureHandle;

    private int mCircleOverlayuMVPMatrixHandle;

    private int mCircleOverlayuSTMatrixHandle;

    /**
     * Collapsed band for the bottom-left layout. All four vertices share one y (background bottom
     * + 0.2666665) and v = 0.5, so the quad has zero height and draws nothing until drawOverlay
     * moves an edge. These initializers read the background arrays, and instance initializers run
     * in source order, so those arrays must stay declared above.
     */
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL],
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            0.f,
            0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            1.f,
            0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL],
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            0.f,
            0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            1.f,
            0.5f
    };

    private final float[] mOverlayTriangleVerticesDataTopLeft = {
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL],
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 0.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 1.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopLeft[XBL],
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 0.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 1.f,
            0.5f
    };

    private final float[] mOverlayTriangleVerticesDataBottomRight = {
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL],
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            0.f, 0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            1.f, 0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL],
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            0.f, 0.5f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f,
            1.f, 0.5f
    };

    private final float[] mOverlayTriangleVerticesDataTopRight = {
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL],
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 0.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 1.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopRight[XBL],
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 0.f,
            0.5f, mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + MASK_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_MASK, 0.f, 1.f,
            0.5f
    };

    private float[] mMVPMatrixOverlay = new float[16];

    private float[] mSTMatrixOverlay = new float[16];

    private int mMaskTextureID = -12347;

    private int mFillTextureID = -12348;

    /**
     * Bubble quad for the bottom-left layout: left x at background x + 0.36983332, bottom level
     * with the background, size 0.356 by 0.27. v runs from 1 at the bottom to 0 at the top, as in
     * the background.
     */
    private final float[] mTextOverlayTriangleVerticesDataBottomLeft = {
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f,
            1.f,
            1.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mTextOverlayTriangleVerticesDataTopLeft = {
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f, 1.f,
            1.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mTextOverlayTriangleVerticesDataBottomRight = {
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
            0.f, 0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE,
            0.f, 1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT,
            0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private final float[] mTextOverlayTriangleVerticesDataTopRight = {
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE, 0.f,
            1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL] + LEFT_CORNER_X_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_TEXT_BUBBLE
                    + TEXT_BUBBLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f
    };

    private int mOverlayProgram;

    private int mOverlayaPositionHandle;

    private int mOverlayaTextureHandle;

    private int mOverlayuMVPMatrixHandle;

    private int mTextOverlayProgram;

    private int mTextOverlayTextureID = -12346;

    private int mTextOverlayaPositionHandle;

    private int mTextOverlayaTextureHandle;

    private int mTextOverlayuMVPMatrixHandle;

    private float[] mTextMVPMatrixOverlay = new float[16];

    /**
     * Filled once in the constructor; drawOverlay only moves its read position.
     */
    private FloatBuffer mTextOverlayTriangleVertices;

    /**
     * Only sized in the constructor. It is refilled from mCircleOverlayTriangleVerticesData each
     * frame, because drawOverlay shifts its x and y in place.
     */
    private FloatBuffer mCircleOverlayTriangleVertices;

    private float[] mCircleMVPMatrixOverlay = new float[16];

    private float[] mCircleSTMatrixOverlay = new float[16];

    /**
     * Resting circle quad for the bottom-left layout, inside the background. drawOverlay shifts
     * only the buffer copy, never these arrays.
     */
    private final float[] mCircleOverlayTriangleVerticesDataBottomLeft = {
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f,
    };

    private final float[] mCircleOverlayTriangleVerticesDataTopLeft = {
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataTopLeft[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopLeft[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f,
    };

    private final float[] mCircleOverlayTriangleVerticesDataBottomRight = {
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE,
            0.f, 0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE,
            0.f, 1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT,
            0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataBottomRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataBottomRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f,
    };

    private final float[] mCircleOverlayTriangleVerticesDataTopRight = {
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            0.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE, 0.f,
            1.f, 1.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 0.f, 0.f,
            mBackgroundOverlayTriangleVerticesDataTopRight[XBL]
                    + LEFT_CORNER_X_COORD_DISTANCE_TO_CIRCLE + CIRCLE_NORMALIZED_WIDTH,
            mBackgroundOverlayTriangleVerticesDataTopRight[YBL] - Y_COORD_DISTANCE_TO_CIRCLE
                    + CIRCLE_NORMALIZED_HEIGHT, 0.f, 1.f, 0.f,
    };

    /**
     * Per-layout source arrays chosen in the constructor. Each frame copies them into the direct
     * buffers before editing, so every frame starts from resting geometry.
     */
    private final float[] mOverlayTriangleVerticesData;

    private final float[] mCircleOverlayTriangleVerticesData;

    private FloatBuffer mBackgroundOverlayTriangleVertices;

    /**
     * Rebuilt from mOverlayTriangleVerticesData each frame; then its top or bottom edge is moved
     * by Z.
     */
    private FloatBuffer mOverlayTriangleVertices;

    /**
     * Mask for the band, uploaded to unit 0 every frame. drawOverlay reads it without a null
     * check, so it must be set before the first frame.
     */
    private Bitmap mMaskBitmap;

    /**
     * Background image, uploaded every frame without a null check, so it must be set before the
     * first frame.
     */
    private Bitmap mOverlayBitmap;

    private Bitmap mCircleBitmap;

    /**
     * Fill for the band, decoded from a drawable in the constructor and uploaded to unit 1 every
     * frame.
     */
    private Bitmap mBarFillBitmap;

    private Paint mTextBubblePaint;

    private Typeface mGForceValueTypeface;

    private Typeface mGForceUnitTypeface;

    private int mGForceValueColor;

    private int mGForceUnitColor;

    /**
     * Reused across frames. getGForceTextBitmap reapplies colour, alpha, size and typeface on each
     * call, so setter changes appear from the next frame.
     */
    private Paint mGForceValueTextPaint;

    private Paint mGForceUnitTextPaint;

    /**
     * Constructor takes position of 3D gforce overlay which defines which vertices have to be
     * used.
     *
     * @param position of 3D gforce overlay
     */
    public GForce3DOverlayRender(final int position, final Context context) {
        // With a null provider, setOverlayDataProvider must be called before drawOverlay, which
        // uses the provider without a check.
        this(null, position, context);
    }

    /**
     * @param gForceOverlayDataProvider provider of the gforce values to draw
     * @param position                  of 3D gforce overlay
     */
    public GForce3DOverlayRender(final GForce3DOverlayDataProvider gForceOverlayDataProvider, final int position,
                                 final Context context) {
        super(gForceOverlayDataProvider, position);
        float[] textOverlayTriangleVerticesData;
        float[] backgroundTriangleVerticesData;
        // Positions 0 to 3 select bottom-left, bottom-right, top-left and top-right. Any other
        // value falls back to bottom-left.
        switch (position) {

            case 0: // bottom left
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                mCircleOverlayTriangleVerticesData = mCircleOverlayTriangleVerticesDataBottomLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                backgroundTriangleVerticesData = mBackgroundOverlayTriangleVerticesDataBottomLeft;
                break;
            case 1: // bottom right
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
                mCircleOverlayTriangleVerticesData = mCircleOverlayTriangleVerticesDataBottomRight;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomRight;
                backgroundTriangleVerticesData = mBackgroundOverlayTriangleVerticesDataBottomRight;
                break;
            case 2: // top left
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
                mCircleOverlayTriangleVerticesData = mCircleOverlayTriangleVerticesDataTopLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopLeft;
                backgroundTriangleVerticesData = mBackgroundOverlayTriangleVerticesDataTopLeft;
                break;
            case 3: // top right
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataTopRight;
                mCircleOverlayTriangleVerticesData = mCircleOverlayTriangleVerticesDataTopRight;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataTopRight;
                backgroundTriangleVerticesData = mBackgroundOverlayTriangleVerticesDataTopRight;
                break;
            default:
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                mCircleOverlayTriangleVerticesData = mCircleOverlayTriangleVerticesDataBottomLeft;
                textOverlayTriangleVerticesData = mTextOverlayTriangleVerticesDataBottomLeft;
                backgroundTriangleVerticesData = mBackgroundOverlayTriangleVerticesDataBottomLeft;
                break;
        }
        // Direct buffers in native byte order, 4 bytes per float, as glVertexAttribPointer needs
        // for client-side arrays. The text and background buffers are filled once here; the band
        // and circle buffers are only sized here and filled in drawOverlay.
        mTextOverlayTriangleVertices = ByteBuffer.allocateDirect(textOverlayTriangleVerticesData.length
                * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextOverlayTriangleVertices.put(textOverlayTriangleVerticesData).position(0);
        mCircleOverlayTriangleVertices = ByteBuffer.allocateDirect(mCircleOverlayTriangleVerticesData.length
                * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBackgroundOverlayTriangleVertices = ByteBuffer.allocateDirect(backgroundTriangleVerticesData.length
                * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBackgroundOverlayTriangleVertices.put(backgroundTriangleVerticesData).position(0);
        mOverlayTriangleVertices = ByteBuffer.allocateDirect(mOverlayTriangleVerticesData.length
                * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The circle is drawn once here; drawOverlay copies it into a padded bitmap each frame.
        mCircleBitmap = createCircleBitmap();
        mBarFillBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_3dgforce_bar_fill);
        mTextBubblePaint = new Paint();
        mTextBubblePaint.setAntiAlias(true);
        mTextBubblePaint.setColor(COLOR_TRANSPARENT_WHITE);
        mGForceValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGForceUnitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Replaces the provider that drawOverlay reads; the field is inherited from
     * OverlayTextureRender.
     */
    public void setOverlayDataProvider(final GForce3DOverlayDataProvider gForceOverlayDataProvider) {
        mOverlayDataProvider = gForceOverlayDataProvider;
    }

    public void setMaskBitmap(final Bitmap mask) {
        mMaskBitmap = mask;
    }

    public void setOverlayBitmap(final Bitmap overlay) {
        mOverlayBitmap = overlay;
    }

    public void setGForceValueTypeface(final Typeface typeface) {
        mGForceValueTypeface = typeface;
    }

    public void setGForceUnitTypeface(final Typeface typeface) {
        mGForceUnitTypeface = typeface;
    }

    public void setGForceValueColor(final int gForceValueColor) {
        mGForceValueColor = gForceValueColor;
    }

    public void setGForceUnitColor(final int gForceUnitColor) {
        mGForceUnitColor = gForceUnitColor;
    }

    /**
     * Builds a new ARGB bitmap on each call: a translucent white pill with the number at x = 42
     * and the unit at x = 156 on one baseline. The height is always 96 px and the width is the
     * unit's width + 204. For example, a unit 40 px wide gives 40 + 156 + 48 = 244 px.
     */
    private Bitmap getGForceTextBitmap(final String gForceNumber, final String gForceUnit) {
        mGForceValueTextPaint.setColor(mGForceValueColor);
        mGForceValueTextPaint.setAlpha(TEXT_ALPHA);
        mGForceValueTextPaint.setTextSize(GFORCE_VALUE_TEXT_SIZE_PX);
        mGForceValueTextPaint.setTypeface(mGForceValueTypeface);
        mGForceValueTextPaint.setFakeBoldText(true);
        mGForceValueTextPaint.setStyle(Paint.Style.FILL);

        // Only the number's height is used, to set the shared baseline. Its width does not affect
        // the layout, since the unit's x is fixed.
        final Rect gForceNumberRectText = new Rect();
        mGForceValueTextPaint
                .getTextBounds(gForceNumber, 0, gForceNumber.length(), gForceNumberRectText);

        mGForceUnitTextPaint.setColor(mGForceUnitColor);
        mGForceUnitTextPaint.setAlpha(TEXT_ALPHA);
        mGForceUnitTextPaint.setTextSize(GFORCE_UNIT_TEXT_SIZE_PX);
        mGForceUnitTextPaint.setTypeface(mGForceUnitTypeface);
        mGForceUnitTextPaint.setStyle(Paint.Style.FILL);

        // The unit's width sets the bitmap width; its height is not used.
        final Rect gForceUnitRectText = new Rect();
        mGForceUnitTextPaint.getTextBounds(gForceUnit, 0, gForceUnit.length(), gForceUnitRectText);

        /*-
         * Text bubble holds the gforce value in a fixed-width slot, followed by the gforce unit
         * and a margin.
         */
        final int unitTextX = 2 * BUBBLE_MARGIN_PX + MAXIMUM_GFORCE_TEXT_WIDTH_VALUE_PX;
        final int bubbleWidth = gForceUnitRectText.width() + unitTextX + BUBBLE_MARGIN_PX;
        // This baseline centres the number's bounds vertically when those bounds end at the
        // baseline. A 40 px tall number gives (40 + 96) / 2 = 68, leaving 28 px above and below.
        // The unit shares this baseline rather than being centred on its own.
        final float yTextCoordinate = (gForceNumberRectText.height() + TEXT_BUBBLE_HEIGHT_PX) / 2.0f;

        final Bitmap output = Bitmap.createBitmap(bubbleWidth, TEXT_BUBBLE_HEIGHT_PX,
                Bitmap.Config.ARGB_8888);
        final Rect rect = new Rect(0, 0, bubbleWidth, TEXT_BUBBLE_HEIGHT_PX);
        final RectF rectF = new RectF(rect);
        final float roundPx = BUBBLE_MARGIN_PX;

        final Canvas canvas = new Canvas(output);

        // Guarantees the area outside the rounded rect is fully transparent, which the
        // premultiplied blend in drawOverlay treats as no contribution.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawRoundRect(rectF, roundPx, roundPx, mTextBubblePaint);
        canvas.drawText(gForceNumber, 42, yTextCoordinate, mGForceValueTextPaint);
        canvas.drawText(gForceUnit, unitTextX, yTextCoordinate, mGForceUnitTextPaint);
        return output;
    }

    /**
     * Draws a filled, anti-aliased circle in a 45 x 45 bitmap. With centre (22, 22) and radius 22,
     * the circle touches the left and top edges and leaves the last column and row clear.
     */
    private Bitmap createCircleBitmap() {
        final Bitmap circleBitmap = Bitmap
                .createBitmap(MAXIMUM_CIRCLE_RADIUS_PX, MAXIMUM_CIRCLE_RADIUS_PX,
                        Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(circleBitmap);
        final Paint paint = new Paint();
        paint.setColor(TOMTOM_BLUE_LIGHT);
        paint.setAntiAlias(true);
        canvas.drawCircle(MAXIMUM_CIRCLE_RADIUS_PX / 2, MAXIMUM_CIRCLE_RADIUS_PX / 2,
                MAXIMUM_CIRCLE_RADIUS_PX / 2, paint);
        return circleBitmap;
    }

    /**
     * Draws the overlay for the frame with the given timestamp.
     *
     * @param presentationTimeMicroseconds timestamp in microseconds of frame that should be
     *                                     drawn.
     */
    @Override
    public void drawOverlay(final long presentationTimeMicroseconds) {
        // Returns without drawing anything when the provider has no sample for this time. Parts
        // are drawn as bubble, background, band, then circle. The bubble and background do not
        // overlap, the band lies over the background, and the circle is drawn last, on top.
        final GForce3DOverlayData gForce3DOverlayData =
                mOverlayDataProvider.getValue(presentationTimeMicroseconds);
        if (gForce3DOverlayData == null) {
            return;
        }
        // Resets the band to its collapsed geometry before the Z step below. clear() restores
        // position and limit so all 20 floats fit again.
        mOverlayTriangleVertices.clear();
        mOverlayTriangleVertices.put(mOverlayTriangleVerticesData)
                .position(0);
        // X and Y are mutable copies because the circle step later zeroes small values and clamps
        // them. The g text below is computed before that, from the raw readings.
        float coordinateX = gForce3DOverlayData.getCoordinateX();
        float coordinateY = gForce3DOverlayData.getCoordinateY();
        final float coordinateZ = gForce3DOverlayData.getCoordinateZ();

        /*
         * Drawing G-Force text in bubble:
         */
        glUseProgram(mTextOverlayProgram);
        checkGlError("glUseProgram");
        // The text program's sampler is never assigned and reads unit 0, so unit 0 must be active
        // when the bubble texture is bound.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, mTextOverlayTextureID);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // A non-mipmap min filter is required because only level 0 is ever uploaded; the default
        // mipmapping filter would leave the texture incomplete. Each part sets these parameters
        // again on every frame.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        final double gForceInEachAxis = AccelerometerUtil
                .getGForceFromAccelerometerData(coordinateX, coordinateY, coordinateZ);
        // A new bubble bitmap is built and uploaded every frame, replacing level 0 of the text
        // texture.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0,
                getGForceTextBitmap(String.valueOf(OverlayUtil.roundGForce(gForceInEachAxis)),
                        " g"), 0);
        // Attribute pointers start at the buffer's current position: position 0 for x, y, z and
        // position 3 for u, v. The stride is 20 bytes, five floats per vertex.
        mTextOverlayTriangleVertices.position(0);
        glVertexAttribPointer(mTextOverlayaPositionHandle, 3, GL_FLOAT, false, 20,
                mTextOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maPosition");
        glEnableVertexAttribArray(mTextOverlayaPositionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        mTextOverlayTriangleVertices.position(3);
        glVertexAttribPointer(mTextOverlayaTextureHandle, 2, GL_FLOAT, false, 20,
                mTextOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maTextureHandle");
        glEnableVertexAttribArray(mTextOverlayaTextureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        // With the identity matrix, the quad's clip-space vertices are drawn as given and texture
        // coordinates pass through unchanged.
        Matrix.setIdentityM(mTextMVPMatrixOverlay, 0);
        glUniformMatrix4fv(mTextOverlayuMVPMatrixHandle, 1, false, mTextMVPMatrixOverlay, 0);
        checkGlError("glUniformMatrix4fv");
        // Source factor ONE expects premultiplied-alpha colours, which is how Android bitmaps
        // store them.
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        // Four vertices in strip order BL, BR, TL, TR form two triangles covering the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        /*
         * Drawing background overlay:
         */
        glUseProgram(mBackgroundOverlayProgram);
        checkGlError("glUseProgram");
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, mBackgroundOverlayTextureID);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // The background bitmap supplied by the caller is re-uploaded every frame.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, mOverlayBitmap, 0);
        mBackgroundOverlayTriangleVertices.position(0);
        glVertexAttribPointer(mBackgroundOverlayaPositionHandle, 3, GL_FLOAT, false, 20,
                mBackgroundOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maPosition");
        glEnableVertexAttribArray(mBackgroundOverlayaPositionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        mBackgroundOverlayTriangleVertices.position(3);
        glVertexAttribPointer(mBackgroundOverlayaTextureHandle, 2, GL_FLOAT, false, 20,
                mBackgroundOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maTextureHandle");
        glEnableVertexAttribArray(mBackgroundOverlayaTextureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        Matrix.setIdentityM(mBackgroundMVPMatrixOverlay, 0);
        glUniformMatrix4fv(mBackgroundOverlayuMVPMatrixHandle, 1, false, mBackgroundMVPMatrixOverlay,
                0);
        checkGlError("glUniformMatrix4fv");
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        /*-
         * Calculating ratio between max value of x or y and distance between left/right corners of
         * 3D gforce.
         */
        float maximumXY = getMaximumXY(mOverlayDataProvider.getMaxValue().getCoordinateX(),
                mOverlayDataProvider.getMaxValue().getCoordinateY());
        final float radiusRatioX = RADIUS_X / maximumXY;
        final float radiusRatioY = RADIUS_Y / maximumXY;

        /*-
         * If value from accelerometer on axis z is greater/smaller than some factor, mask is moved
         * up/down along its center.
         */
        if (coordinateZ < 0 && Math
                .abs(mOverlayDataProvider.getMinValue().getCoordinateZ()) > COORDINATE_VARIANCE) {
            final float maxCoordinateZ = mOverlayDataProvider.getMinValue().getCoordinateZ();
            final float ratioDown =
                    (Math.abs(MAXIMUM_OVERLAY_DOWN) - Math.abs(MIDDLE_OVERLAY)) / maxCoordinateZ;
            final float ratioDownV = 0.5f / maxCoordinateZ;
            mOverlayTriangleVertices.put(YBL, mOverlayTriangleVertices.get(YBL) - coordinateZ * ratioDown);
            mOverlayTriangleVertices.put(YBR, mOverlayTriangleVertices.get(YBR) - coordinateZ * ratioDown);
            mOverlayTriangleVertices.put(VBL, mOverlayTriangleVertices.get(VBL) + coordinateZ * ratioDownV);
            mOverlayTriangleVertices.put(VBR, mOverlayTriangleVertices.get(VBR) + coordinateZ * ratioDownV);
        }
        // Mirror of the branch above, using the provider's maximum Z: maximum 400 and Z 200 give a
        // top y of about -0.5 and v 0.25 in the bottom row. The top values build on the bottom
        // ones, which are still at rest because only one branch can run. At Z = 0 neither runs and
        // the band stays invisible.
        if (coordinateZ > 0 && Math
                .abs(mOverlayDataProvider.getMaxValue().getCoordinateZ()) > COORDINATE_VARIANCE) {
            final float maxCoordinateZ = mOverlayDataProvider.getMaxValue().getCoordinateZ();
            final float ratioUp =
                    (Math.abs(MAXIMUM_OVERLAY_DOWN) - Math.abs(MIDDLE_OVERLAY)) / maxCoordinateZ;
            final float ratioUpV = 0.5f / maxCoordinateZ;
            mOverlayTriangleVertices
                    .put(YTL, mOverlayTriangleVertices.get(YBL) + coordinateZ * ratioUp);
            mOverlayTriangleVertices
                    .put(YTR, mOverlayTriangleVertices.get(YBR) + coordinateZ * ratioUp);
            mOverlayTriangleVertices
                    .put(VTL, mOverlayTriangleVertices.get(VBL) - coordinateZ * ratioUpV);
            mOverlayTriangleVertices
                    .put(VTR, mOverlayTriangleVertices.get(VBR) - coordinateZ * ratioUpV);
        }

        /*
         * G-Force 3D history drawing:
         */
        glUseProgram(mOverlayProgram);
        final int maskTextureLocation = glGetUniformLocation(mOverlayProgram, "maskTexture");
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, mMaskTextureID);
        glUniform1i(maskTextureLocation, 0);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // Both the mask and the fill bitmap are re-uploaded every frame.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, mMaskBitmap, 0);
        checkGlError("glBindTexture external");

        final int fillTextureLocation = glGetUniformLocation(mOverlayProgram, "fillTexture");
        // Unit 1 is left active after this draw, which is why the circle draw switches back to
        // unit 0 before binding.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, mFillTextureID);
        glUniform1i(fillTextureLocation, 1);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, mBarFillBitmap, 0);
        checkGlError("glBindTexture external");
        mOverlayTriangleVertices.position(0);
        glVertexAttribPointer(mOverlayaPositionHandle, 3, GL_FLOAT, false, 20,
                mOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maPosition");
        glEnableVertexAttribArray(mOverlayaPositionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        mOverlayTriangleVertices.position(3);
        glVertexAttribPointer(mOverlayaTextureHandle, 2, GL_FLOAT, false, 20,
                mOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maTextureHandle");
        glEnableVertexAttribArray(mOverlayaTextureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        Matrix.setIdentityM(mMVPMatrixOverlay, 0);
        Matrix.setIdentityM(mSTMatrixOverlay, 0);
        // Blending is not enabled here; it is still on from the bubble and background draws
        // earlier in this frame.
        glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false, mMVPMatrixOverlay, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        /*
         * G-Force circle drawing:
         */
        glUseProgram(mCircleOverlayProgram);
        // Restores the resting circle before this frame's shift is applied.
        mCircleOverlayTriangleVertices.clear();
        mCircleOverlayTriangleVertices
                .put(mCircleOverlayTriangleVerticesData)
                .position(0);

        // Small readings count as zero, leaving the circle at rest on that axis; if both are
        // zeroed it also takes the minimum radius.
        if (Math.abs(coordinateX) <= COORDINATE_VARIANCE) {
            coordinateX = 0;
        }

        if (Math.abs(coordinateY) <= COORDINATE_VARIANCE) {
            coordinateY = 0;
        }

        /*-
         * Here is calculated position of G-Force circle depends on current values from accelerometer.
         * XTL is representing top left corner's x coordinate, XTR is representing top right corner's
         * x coordinate, etc.
         */
        final double sqrt = Math.sqrt((coordinateX * coordinateX) + (coordinateY * coordinateY));
        // The magnitude is rounded to two decimals, half-up. For example, (120, 90) gives 150.00.
        final float distance = BigDecimal.valueOf(sqrt).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // Linear from 27 px at distance 0 to 45 px at maximumXY. With maximumXY 200 and distance
        // 150: 18 / 200 * 150 + 27 = 40.5.
        final float radius =
                ((MAXIMUM_CIRCLE_RADIUS_PX - MINIMUM_CIRCLE_RADIUS_PX) / maximumXY * distance)
                        + MINIMUM_CIRCLE_RADIUS_PX;

        // This is half the radius in pixels, in normalized units on a 1920-wide frame. Dividing by
        // radiusRatioX turns it back into accelerometer units so it can be compared with
        // distance.
        final float dynamicX = radius / 2 * FULL_HD_WIDTH_POINT;
        // Because RADIUS_X is 125 * FULL_HD_WIDTH_POINT, this reduces to radius * maximumXY / 250.
        // At the minimum radius it is 0.108 * maximumXY, so with distance 0 and a positive
        // maximumXY the clamp below cannot run and never divides by zero.
        float scaledDistance = dynamicX / radiusRatioX;

        // Clamp step. When the point plus half the circle would pass maximumXY, the point is
        // pulled back along its own direction to length maximumXY - scaledDistance. Both axes are
        // scaled by the same factor, (maximumXY - scaledDistance) / distance, so the angle is
        // kept. Example: maximumXY 200 and point (300, 0) give radius 54, dynamicX 0.028125 and
        // radiusRatioX about 0.000651. That makes scaledDistance about 43.2, so x becomes about
        // 156.8.
        if (distance > maximumXY - scaledDistance) {
            coordinateX -= (distance - maximumXY + scaledDistance) * coordinateX / distance;
            coordinateY -= (distance - maximumXY + scaledDistance) * coordinateY / distance;
        }

        // The circle moves against the sign of each axis: a positive X shifts all four x values
        // left by coordinateX * radiusRatioX.
        if (coordinateX != 0) {
            mCircleOverlayTriangleVertices
                    .put(XTL, mCircleOverlayTriangleVertices.get(XTL) - coordinateX * radiusRatioX);
            mCircleOverlayTriangleVertices
                    .put(XBL, mCircleOverlayTriangleVertices.get(XBL) - coordinateX * radiusRatioX);
            mCircleOverlayTriangleVertices
                    .put(XTR, mCircleOverlayTriangleVertices.get(XTR) - coordinateX * radiusRatioX);
            mCircleOverlayTriangleVertices
                    .put(XBR, mCircleOverlayTriangleVertices.get(XBR) - coordinateX * radiusRatioX);
        }

        // Positive Y moves all four y values down by coordinateY * radiusRatioY. With maximumXY
        // 200, a Y of 100 moves the circle down about 0.1157.
        if (coordinateY != 0) {
            mCircleOverlayTriangleVertices
                    .put(YTL, mCircleOverlayTriangleVertices.get(YTL) - coordinateY * radiusRatioY);
            mCircleOverlayTriangleVertices
                    .put(YBL, mCircleOverlayTriangleVertices.get(YBL) - coordinateY * radiusRatioY);
            mCircleOverlayTriangleVertices
                    .put(YTR, mCircleOverlayTriangleVertices.get(YTR) - coordinateY * radiusRatioY);
            mCircleOverlayTriangleVertices
                    .put(YBR, mCircleOverlayTriangleVertices.get(YBR) - coordinateY * radiusRatioY);
        }

        checkGlError("glUseProgram");
        // Back to unit 0 after the band draw left unit 1 active; the circle sampler is never
        // assigned and reads unit 0.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, mCircleOverlayTextureID);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // A new 46 x 46 bitmap is made every frame, with the circle copied in at (1, 1). Combined
        // with the clear row and column createCircleBitmap leaves, every edge texel is
        // transparent, so lookups that CLAMP_TO_EDGE pulls to the border add nothing.
        final Bitmap bm = Bitmap.createBitmap(mCircleBitmap.getWidth() + CIRCLE_BITMAP_PADDING,
                mCircleBitmap.getHeight() + CIRCLE_BITMAP_PADDING, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(mCircleBitmap, CIRCLE_BITMAP_PADDING, CIRCLE_BITMAP_PADDING, null);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bm, 0);
        mCircleOverlayTriangleVertices.position(0);
        glVertexAttribPointer(mCircleOverlayaPositionHandle, 3, GL_FLOAT, false, 20,
                mCircleOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maPosition");
        glEnableVertexAttribArray(mCircleOverlayaPositionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        mCircleOverlayTriangleVertices.position(3);
        glVertexAttribPointer(mCircleOverlayaTextureHandle, 2, GL_FLOAT, false, 20,
                mCircleOverlayTriangleVertices);
        checkGlError("glVertexAttribPointer maTextureHandle");
        glEnableVertexAttribArray(mCircleOverlayaTextureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        Matrix.setIdentityM(mCircleMVPMatrixOverlay, 0);
        Matrix.setIdentityM(mCircleSTMatrixOverlay, 0);
        // scaleValue = radius / 50, so the matrix below maps the quad's 0..1 coordinates to 0.5 ±
        // 0.5 / scaleValue. Radius 27 gives 0.54 and a range of about -0.426 to 1.426, so the dot
        // fills roughly half the quad's width. Radius 45 gives 0.9 and about 90%. Above radius 50
        // the texture range shrinks below 0..1 and the dot is cropped.
        float scaleValue = 2 * (radius) / 100;
        // Scale the texture coordinates around the texture center:
        Matrix.translateM(mCircleSTMatrixOverlay, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(mCircleSTMatrixOverlay, 0, 1 / scaleValue, 1 / scaleValue, 0);
        Matrix.translateM(mCircleSTMatrixOverlay, 0, -0.5f, -0.5f, 0);
        // The position matrix stays identity. The vertex shifts above move the dot and the texture
        // matrix sets its size.
        glUniformMatrix4fv(mCircleOverlayuMVPMatrixHandle, 1, false, mCircleMVPMatrixOverlay, 0);
        glUniformMatrix4fv(mCircleOverlayuSTMatrixHandle, 1, false, mCircleSTMatrixOverlay, 0);
        checkGlError("glUniformMatrix4fv");
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
    }

    @Override
    public void setup() {
        // Compiles the four programs and caches their attribute and uniform locations. It throws
        // RuntimeException when createProgram returns 0 or a location is -1. A GLSL compiler may
        // drop variables a shader never uses, which also yields -1, so shader edits must keep
        // every looked-up name in use. Needs a current GL context.
        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
        if (mOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }
        mOverlayaPositionHandle = glGetAttribLocation(mOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mOverlayaTextureHandle = glGetAttribLocation(mOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mOverlayuMVPMatrixHandle = glGetUniformLocation(mOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get uniform location for uMVPMatrix");
        }
        mTextOverlayProgram = createProgram(TEXT_VERTEX_SHADER_OVERLAY, TEXT_FRAGMENT_SHADER_OVERLAY);
        if (mTextOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }
        mTextOverlayaPositionHandle = glGetAttribLocation(mTextOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mTextOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mTextOverlayaTextureHandle = glGetAttribLocation(mTextOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mTextOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mTextOverlayuMVPMatrixHandle = glGetUniformLocation(mTextOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mTextOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        mCircleOverlayProgram = createProgram(CIRCLE_VERTEX_SHADER_OVERLAY, CIRCLE_FRAGMENT_SHADER_OVERLAY);
        if (mCircleOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }
        mCircleOverlayaPositionHandle = glGetAttribLocation(mCircleOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mCircleOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mCircleOverlayaTextureHandle = glGetAttribLocation(mCircleOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mCircleOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mCircleOverlayuMVPMatrixHandle = glGetUniformLocation(mCircleOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mCircleOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        mCircleOverlayuSTMatrixHandle = glGetUniformLocation(mCircleOverlayProgram, "uSTMatrix");
        checkGlError("glGetUniformLocation uSTMatrix");
        if (mCircleOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        mBackgroundOverlayProgram = createProgram(BACKGROUND_VERTEX_SHADER_OVERLAY, BACKGROUND_FRAGMENT_SHADER_OVERLAY);
        if (mBackgroundOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }
        mBackgroundOverlayaPositionHandle = glGetAttribLocation(mBackgroundOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mBackgroundOverlayaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mBackgroundOverlayaTextureHandle =
                glGetAttribLocation(mBackgroundOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mBackgroundOverlayaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mBackgroundOverlayuMVPMatrixHandle = glGetUniformLocation(mBackgroundOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mBackgroundOverlayuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }

        // One glGenTextures call supplies all five names; this assignment order decides which name
        // each part binds in drawOverlay.
        final int[] textures = new int[5];
        glGenTextures(5, textures, 0);
        mMaskTextureID = textures[0];
        mFillTextureID = textures[1];
        mTextOverlayTextureID = textures[2];
        mCircleOverlayTextureID = textures[3];
        mBackgroundOverlayTextureID = textures[4];

        // The inherited flag is set only after every program, location and texture is in place; a
        // throw earlier in setup leaves it unset.
        mIsSetupDone = true;
    }

    /**
     * Returns the larger argument, or maximumY on a tie. Values are compared as signed numbers,
     * not by magnitude.
     */
    private float getMaximumXY(final float maximumX, final float maximumY) {
        return maximumX > maximumY ? maximumX : maximumY;
    }
}
