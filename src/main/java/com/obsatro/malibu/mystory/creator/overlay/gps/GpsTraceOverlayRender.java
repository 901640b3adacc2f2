/*
 * Draws a GPS trace overlay into one corner of each output frame with OpenGL ES 2.0. It draws the
 * trace bitmap on a fixed quad, a highlight circle at the current position, and a chevron turned
 * to the course. The constructor picks the corner quad and offsets from the overlay position and
 * fills direct vertex buffers. setup() must then run with the GL context current, to link three
 * programs, look up their handles and name four textures. Each drawOverlay call takes the
 * coordinate for the frame time from the data provider, maps it to GL units, re-uploads the
 * bitmaps at the animator's alpha and draws trace, circle and chevron in that order, each blending
 * over the one before.
 */
package com.obsatro.malibu.mystory.creator.overlay.gps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A renderer that draws OpenGL frames for the GPS trace overlays.
 */
public class GpsTraceOverlayRender extends OverlayTextureRender<GeoCoordinate> {

    /**
     * Vertex shader for the highlight circle. The quad is placed by uMVPMatrix, and texture
     * coordinates go through a separate uSTMatrix, which drawOverlay keeps at identity so the
     * circle image is not shifted when the quad is scaled and moved.
     */
    private static final String POINT_VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n" + "attribute vec4 aTextureCoord;\n" + "varying vec2 vTextureCoordFixed;\n"
            + "void main() {\n" + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoordFixed = (uSTMatrix * aTextureCoord).xy;\n" + "}\n";

    /**
     * Texture coordinates here also pass through uMVPMatrix. They stay unchanged only because
     * drawOverlay loads the identity into that uniform for this program, so any transform put
     * there would move the texture lookup as well.
     */
    private static final String VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n" + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n" + "varying vec2 vTextureCoord;\n" + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n" + "  vTextureCoord = (uMVPMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Samples the trace texture as a plain sampler2D. Mixing with the frame beneath comes from the
     * blend state set in drawOverlay, not from this shader.
     */
    private static final String FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n" + "varying vec2 vTextureCoord;\n" + "uniform sampler2D overlayTexture;\n"
            + "void main() {\n" + "   vec4 texOverlay = texture2D(overlayTexture, vTextureCoord);\n"
            + "   gl_FragColor = texOverlay ;\n" + "}\n";

    private static final String POINT_FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n" + "uniform sampler2D overlayTexture;\n"
            + "varying vec2 vTextureCoordFixed;\n" + "void main() {\n"
            + "   vec4 texOverlay = texture2D(overlayTexture, vTextureCoordFixed);\n"
            + "   gl_FragColor = texOverlay;\n" + "}\n";

    /**
     * Same source as the point vertex shader, compiled again so it can be linked with the
     * two-texture chevron fragment shader.
     */
    private static final String CHEVRON_VERTEX_SHADER_OVERLAY = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n" + "attribute vec4 aPosition;\n" + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoordFixed;\n" + "void main() {\n" + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoordFixed = (uSTMatrix * aTextureCoord).xy;\n" + "}\n";

    /**
     * The chevron texel's alpha picks between the two images. With a=1 the chevron colour shows,
     * with a=0 the shade texel shows, and with a=0.5 each gives half. Both samplers are read at
     * once, so drawOverlay binds them to texture units 0 and 1.
     */
    private static final String CHEVRON_FRAGMENT_SHADER_OVERLAY = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n" + "uniform sampler2D overlayTexture;\n"
            + "uniform sampler2D shadeOverlayTexture;\n" + "varying vec2 vTextureCoordFixed;\n" + "void main() {\n"
            + "   vec4 texOverlay = texture2D(overlayTexture, vTextureCoordFixed);\n"
            + "   vec4 texShadeOverlay = texture2D(shadeOverlayTexture, vTextureCoordFixed);\n"
            + "   gl_FragColor = mix(texShadeOverlay,texOverlay,texOverlay.a);\n" + "}\n";

    // Default size of the GPS trace bitmap.
    private static final int GPS_TRACE_BITMAP_DEFAULT_WIDTH_PX = 512;
    /**
     * On a 1920x1080 frame, 512 px is 2*512/1920 = 0.5333 GL units across and 2*512/1080 = 0.9481
     * units high, which is the size of each corner quad below.
     */
    private static final int GPS_TRACE_BITMAP_DEFAULT_HEIGHT_PX = 512;

    // The maximum traveling distance of GPS dot within the overlay in OpenGL coordinate.
    private static final float MAX_GL_MOVEMENT_X = 0.4833333F;
    /**
     * Travel plus dot diameter fills the quad: 0.4833333 + 0.05 = 0.5333333 across and 0.85925925
     * + 0.08888889 = 0.94814814 down. A dot at full travel therefore touches the far edge. Y is
     * negative because larger provider y values move the dot down from the quad's top edge.
     */
    private static final float MAX_GL_MOVEMENT_Y = -0.85925925F;

    // Overlay dimensions in normalized OpenGL units.
    private static final float OVERLAY_NORMALIZED_WIDTH = 0.5333333F;
    /**
     * Equal to GL_X_MAX - LEFT_X_COORD and to TOP_Y_COORD_OFFSET, the width and height of every
     * corner quad.
     */
    private static final float OVERLAY_NORMALIZED_HEIGHT = 0.94814813F;

    // OpenGL dimensions of the chevron.
    private static final float GL_CHEVRON_HEIGHT = 0.2F;
    /**
     * 0.2 = 2*108/1080. The width 0.21666667 = 2*117/1080 is given in the chevron's projection
     * space, where x spans ±16/9, so after projection it becomes 2*117/1920 = 0.121875 in
     * normalized units.
     */
    private static final float GL_CHEVRON_WIDTH = 0.21666667F;

    // OpenGL dimensions of the gps dot diameter.
    private static final float GL_GPS_DOT_X_DIAMETER = 0.05F;
    /**
     * 0.05 = 2*48/1920 and 0.08888889 = 2*48/1080, so the 48 px circle bitmap stays round on a
     * 16:9 frame.
     */
    private static final float GL_GPS_DOT_Y_DIAMETER = 0.08888889F;

    // Determines the map boundaries that the GPS dot can travel.
    private static final float GL_X_MIN = -0.94814813F;
    /**
     * The bottom-left quad spans x from -0.9481 to -0.4148 and y from -0.9481 to 0. GL_X_MIN is
     * its left edge, added in drawOverlay to turn the provider's relative x into an absolute
     * position.
     */
    private static final float GL_X_MAX = -0.41481483F;
    private static final float GL_Y_MIN = -0.94814813F;
    /**
     * Top edge of the bottom quads; the dot's y is measured down from here, or from
     * TOP_Y_COORD_OFFSET for the top quads.
     */
    private static final float GL_Y_MAX = 0.0F;

    // GL Coordinates of the overlay.
    private static final float LEFT_X_COORD = -0.94814813F;
    private static final float BOTTOM_Y_COORD = -0.94814813F;
    /**
     * -GL_X_MAX - LEFT_X_COORD = 0.4148 + 0.9481 = 1.3630, the shift from a left quad's left edge
     * to a right quad's left edge. TOP_Y_COORD_OFFSET shifts the top edge from 0 to 0.9481.
     */
    private static final float RIGHT_X_COORD_OFFSET = 1.362963F;
    private static final float TOP_Y_COORD_OFFSET = 0.94814813F;

    // Dimensions of the GPS dot in pixels.
    private static final int GPS_DOT_DIAMETER_PX = 48;

    // Dimensions of the Chevron in pixels.
    private static final int CHEVRON_HEIGHT_PX = 108;
    private static final int CHEVRON_WIDTH_PX = 117;

    /**
     * Set in the constructor to one of the four corner arrays. Each holds four vertices of x, y,
     * z, u, v in strip order: bottom-left, bottom-right, top-left, top-right. v is 1 at the bottom
     * and 0 at the top, so the bitmap's first row, uploaded at v=0, appears at the top.
     */
    private final float[] mOverlayTriangleVerticesData;

    // Per corner overlay quad coordinates, drawn as triangle strips.
    // X, Y, Z, U, V
    private final float[] mOverlayTriangleVerticesDataBottomLeft = {
    // @formatter:off
            LEFT_X_COORD, BOTTOM_Y_COORD, 0f, 0f, 1f, 
            GL_X_MAX, BOTTOM_Y_COORD, 0f, 1f, 1f,
            LEFT_X_COORD, GL_Y_MAX, 0f, 0f, 0f, 
            GL_X_MAX, GL_Y_MAX,
            0f, 1f, 0f
            // @formatter:on
    };

    /**
     * Same x span as the bottom-left quad, with y raised to run from 0 to 0.9481.
     */
    private final float[] mOverlayTriangleVerticesDataTopLeft = {
    // @formatter:off
            LEFT_X_COORD, 0f, 0f, 0f, 1f, 
            GL_X_MAX, 0f, 0f, 1f, 1f,
            LEFT_X_COORD, TOP_Y_COORD_OFFSET, 0f, 0f, 0f, 
            GL_X_MAX, TOP_Y_COORD_OFFSET, 0f, 1f, 0f
            // @formatter:on
    };

    /**
     * The right quads mirror the left ones in x and span 0.4148 to 0.9481.
     */
    private final float[] mOverlayTriangleVerticesDataBottomRight = {
    // @formatter:off
            -GL_X_MAX, BOTTOM_Y_COORD, 0f, 0f, 1f, 
            -LEFT_X_COORD, BOTTOM_Y_COORD, 0f, 1f, 1f,
            -GL_X_MAX, GL_Y_MAX, 0f, 0f, 0f,
            -LEFT_X_COORD, GL_Y_MAX, 0f, 1f, 0f
            // @formatter:on
    };

    private final float[] mOverlayTriangleVerticesDataTopRight = {
    // @formatter:off
            -GL_X_MAX, 0f, 0f, 0f, 1f, 
            -LEFT_X_COORD, 0f, 0f, 1f, 1f,
            -GL_X_MAX, TOP_Y_COORD_OFFSET, 0f, 0f, 0f, 
            -LEFT_X_COORD, TOP_Y_COORD_OFFSET, 0f, 1f, 0f 
            // @formatter:on
    };

    // Its buffers (native) for passing it to openGL.
    private FloatBuffer mOverlayTriangleVertices;

    /**
     * Linked in setup; stays 0 before then.
     */
    private int mOverlayProgram;
    private float[] mMVPMatrixOverlay = new float[16];
    private Bitmap mOverlayChevronBitmap;
    private Bitmap mOverlayShadeChevronBitmap;

    private int mOverlayuMVPMatrixHandle;
    private int mOverlayaPositionHandle;
    private int mOverlayaTextureHandle;
    /**
     * Placeholder until setup stores a name from glGenTextures.
     */
    private int mOverlayTextureID = -12346;

    private int mChevronOverlayProgram;
    private int mHighlightCircleOverlayProgram;

    /**
     * A dot-sized quad, 0.05 by 0.0889, centred on the origin. The circle draw scales it and then
     * moves it to the current position.
     */
    private final float[] mOverlayPointVerticesData = {
    // @formatter:off
            -0.5f * GL_GPS_DOT_X_DIAMETER, -0.5f * GL_GPS_DOT_Y_DIAMETER, 0f, 0f, 1f, 
            0.5f * GL_GPS_DOT_X_DIAMETER, -0.5f * GL_GPS_DOT_Y_DIAMETER, 0f, 1f, 1f,
            -0.5f * GL_GPS_DOT_X_DIAMETER, 0.5f * GL_GPS_DOT_Y_DIAMETER, 0f, 0f, 0f,
            0.5f * GL_GPS_DOT_X_DIAMETER, 0.5f * GL_GPS_DOT_Y_DIAMETER, 0f, 1f, 0f 
            // @formatter:on
    };

    /**
     * Centred on the origin so the rotation in drawOverlay turns the chevron about its own centre.
     */
    private final float[] mOverlayChevronVerticesData = {
    // @formatter:off
            -0.5f * GL_CHEVRON_WIDTH, -0.5f * GL_CHEVRON_HEIGHT, 0f, 0f, 1f, 
            0.5f * GL_CHEVRON_WIDTH, -0.5f * GL_CHEVRON_HEIGHT, 0f, 1f, 1f,
            -0.5f * GL_CHEVRON_WIDTH, 0.5f * GL_CHEVRON_HEIGHT, 0f, 0f, 0f,
            0.5f * GL_CHEVRON_WIDTH, 0.5f * GL_CHEVRON_HEIGHT, 0f, 1f, 0f 
            // @formatter:on
    };

    // Its buffers (native) for passing it to openGL.
    private FloatBuffer mOverlayPointVertices;
    private FloatBuffer mOverlayChevronVertices;
    /**
     * A separate buffer holding the dot-sized vertex data, used only by the circle draw.
     */
    private FloatBuffer mOverlayCircleVertices;

    private int mOverlayCircleaPositionHandle;
    private int mOverlayCircleaTextureHandle;
    private int mOverlayCircleuMVPMatrixHandle;
    private int mOverlayCircleuSTMatrixHandle;
    private int mOverlayCircleTextureID;

    private float[] mMVPMatrixCircleOverlay = new float[16];
    private float[] mSTMatrixCircleOverlay = new float[16];

    private int mOverlayChevronuMVPMatrixHandle;
    private int mOverlayChevronuSTMatrixHandle;
    private int mOverlayChevronaPositionHandle;
    private int mOverlayChevronaTextureHandle;
    private int mOverlayChevronTextureID = -13348;
    private int mOverlayShadeChevronTextureID = -13349;
    private float[] mMVPMatrixChevronOverlay = new float[16];
    private float[] mSTMatrixChevronOverlay = new float[16];
    /**
     * Orthographic projection with x in ±16/9 and y in ±1. Only the chevron matrix is multiplied
     * by it, which scales x by 9/16 back into normalized units.
     */
    private float[] mProjectionMatrix = new float[16];
    /**
     * Added to the provider's scaled position: 0 for left or bottom corners, RIGHT_X_COORD_OFFSET
     * or TOP_Y_COORD_OFFSET otherwise.
     */
    private float mXOffset;
    private float mYOffset;
    /**
     * Reused for every circle bitmap; its colour and alpha are reset on each call.
     */
    private Paint mHeighLightCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mTransparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Creates the renderer with no provider. setOverlayDataProvider must be called before
     * drawOverlay, which dereferences the provider.
     */
    public GpsTraceOverlayRender(final int overlayPosition) {
        this(null, overlayPosition);
    }

    public GpsTraceOverlayRender(final GpsTraceOverlayDataProvider overlayDataProvider, final int overlayPosition) {
        super(overlayDataProvider, overlayPosition);

        // Position 1 is bottom-right, 2 is top-left, 3 is top-right, and 0 or any other value
        // falls to bottom-left. For example, 3 gives a quad from x 0.4148 to 0.9481 and y 0 to
        // 0.9481, with offsets 1.3630 and 0.9481.
        switch (overlayPosition) {
            case 2:
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataTopLeft;
                mYOffset = TOP_Y_COORD_OFFSET;
                mXOffset = 0f;
                break;
            case 3:
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataTopRight;
                mYOffset = TOP_Y_COORD_OFFSET;
                mXOffset = RIGHT_X_COORD_OFFSET;
                break;
            case 1:
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomRight;
                mYOffset = 0f;
                mXOffset = RIGHT_X_COORD_OFFSET;
                break;
            case 0:
            default:
                mOverlayTriangleVerticesData = mOverlayTriangleVerticesDataBottomLeft;
                mYOffset = 0f;
                mXOffset = 0f;
                break;
        }

        // Initialize the buffers.
        mOverlayTriangleVertices = ByteBuffer.allocateDirect(mOverlayTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayTriangleVertices.put(mOverlayTriangleVerticesData)).position(0);

        // Four bytes per float in native byte order, as GL reads client arrays. The position is
        // reset to 0 after put so GL starts at the first vertex.
        mOverlayPointVertices = ByteBuffer.allocateDirect(mOverlayPointVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayPointVertices.put(mOverlayPointVerticesData)).position(0);

        mOverlayCircleVertices = ByteBuffer.allocateDirect(mOverlayPointVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayCircleVertices.put(mOverlayPointVerticesData)).position(0);

        mOverlayChevronVertices = ByteBuffer.allocateDirect(mOverlayChevronVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mOverlayChevronVertices.put(mOverlayChevronVerticesData)).position(0);

        // Fixed 16:9 projection, used only for the chevron.
        Matrix.orthoM(mProjectionMatrix, 0, -16f / 9f, 16f / 9f, -1f, 1f, -1f, 1f);
    }

    /**
     * Replaces the provider that later drawOverlay calls read. It must be a
     * GpsTraceOverlayDataProvider, or the cast in the getter fails during drawing.
     */
    public void setOverlayDataProvider(final GpsTraceOverlayDataProvider overlayDataProvider) {
        mOverlayDataProvider = overlayDataProvider;
    }

    private GpsTraceOverlayDataProvider getGpsTraceOverlayDataProvider() {
        return (GpsTraceOverlayDataProvider) mOverlayDataProvider;
    }

    /**
     * Set the chevron bitmap using the external call.
     * 
     * @param overlayChevronBitmap image of the chevron
     */
    public void setOverlayChevronBitmap(Bitmap overlayChevronBitmap) {
        // Only stored here. drawOverlay uploads it again on every frame, so a replacement bitmap
        // shows from the next frame.
        mOverlayChevronBitmap = overlayChevronBitmap;
    }

    public void setOverlayShadeChevronBitmap(Bitmap overlayShadeChevronBitmap) {
        mOverlayShadeChevronBitmap = overlayShadeChevronBitmap;
    }

    /**
     * Allocates a new 48x48 bitmap on each call with a filled circle centred at (24,24) and radius
     * 24, touching all four edges. setAlpha runs after setColor, so the animator's alpha replaces
     * the alpha of the highlight colour.
     */
    private Bitmap getHighlightCircleBitmap(final int alpha) {
        int highlightColor = getGpsTraceOverlayDataProvider().getHighlightColor();
        final Bitmap output = Bitmap.createBitmap(GPS_DOT_DIAMETER_PX, GPS_DOT_DIAMETER_PX, Bitmap.Config.ARGB_8888);
        mHeighLightCirclePaint.setColor(highlightColor);
        mHeighLightCirclePaint.setAlpha(alpha);
        mHeighLightCirclePaint.setStyle(Paint.Style.FILL);
        final Canvas canvas = new Canvas(output);
        canvas.drawCircle(GPS_DOT_DIAMETER_PX / 2f, GPS_DOT_DIAMETER_PX / 2f, GPS_DOT_DIAMETER_PX / 2f,
                mHeighLightCirclePaint);
        return output;
    }

    /**
     * At alpha 255 it returns the input itself. Otherwise it returns a new bitmap of the same size
     * with the input drawn at that alpha; for example, 128 roughly halves every pixel's opacity.
     * The input is never modified.
     */
    private Bitmap getBitmapWithAlpha(Bitmap inputBitmap, int alpha) {
        if (alpha != 255) {
            final Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            mTransparentPaint.setAlpha(alpha);
            canvas.drawBitmap(inputBitmap, 0, 0, mTransparentPaint);
            inputBitmap = outputBitmap;
        }
        return inputBitmap;
    }

    @Override
    public void drawOverlay(final long presentationTimeMicroseconds) {

        // The provider value for this frame time. A null value or a longitude of -1000 skips all
        // three draws for the frame.
        final GeoCoordinate geo = mOverlayDataProvider.getValue(presentationTimeMicroseconds);
        if (geo != null && geo.longitude != -1000.0) {
            // Calculate gl x coordinate.
            final double xCoordinateGl = mXOffset + (getGpsTraceOverlayDataProvider().getXFromLongitude(geo.longitude))
                    * MAX_GL_MOVEMENT_X / 464.0;

            // Calculate gl y coordinate.
            final double yCoordinateGl = mYOffset + (getGpsTraceOverlayDataProvider().getYFromLatitude(geo.latitude))
                    * MAX_GL_MOVEMENT_Y / 464.0;

            // Rotation angle of the chevron in degrees, derived from the course.
            final double courseMadeGood = -(geo.courseMadeGood - 90f);
            // Worked position for a left corner. A provider x of 232 gives 232*0.4833333/464 =
            // 0.2416667, and a provider y of 232 gives -0.4296296. The circle and chevron centre
            // then lands at x = 0.2416667 - 0.9481481 + 0.025 = -0.6814815 and y = -0.4296296 -
            // 0.0444444 = -0.4740740.
            GLES20.glUseProgram(mOverlayProgram);

            // The time is divided by 1000 because the animator is given milliseconds. The trace
            // fades by the provider's own animation type.
            final int alpha = getGpsTraceOverlayDataProvider().getGpsTraceOverlayAnimator().getFadeInFadeOutAlpha(
                    getGpsTraceOverlayDataProvider().getTraceAnimationType(), presentationTimeMicroseconds / 1000);

            final int tHandle = GLES20.glGetUniformLocation(mOverlayProgram, "overlayTexture");

            // Bind texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Binding must come before glTexParameter and texImage2D, since both act on the
            // texture bound to the active unit.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTextureID);
            // Set uniform
            GLES20.glUniform1i(tHandle, 0);

            // These parameters belong to each texture object, so they are set after each bind. A
            // non-mipmap minifying filter and clamp-to-edge wrapping keep a texture without
            // mipmaps, or with sides that are not powers of two, complete in GLES 2.0; otherwise
            // it samples as black.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // texImage2D re-specifies the texture's storage each frame, so changes the provider
            // makes to its bitmap appear. Below full alpha, a faded copy is uploaded instead.
            if (alpha == 255) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getGpsTraceOverlayDataProvider()
                        .getGpsTraceOverlayBitmap(), 0);
            } else {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getBitmapWithAlpha(getGpsTraceOverlayDataProvider()
                        .getGpsTraceOverlayBitmap(), alpha), 0);
            }
            checkGlError("glBindTexture external");

            // Bind position data.
            ((Buffer) mOverlayTriangleVertices).position(0);
            // Stride 20 is 5 floats of 4 bytes. The buffer position chooses where each attribute
            // starts: 0 for x, y, z here, and 3 for u, v below.
            GLES20.glVertexAttribPointer(mOverlayaPositionHandle, 3, GLES20.GL_FLOAT, false,
                    20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayaPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            // Bind texture coordinates for texture.
            ((Buffer) mOverlayTriangleVertices).position(3);
            GLES20.glVertexAttribPointer(mOverlayaTextureHandle, 2, GLES20.GL_FLOAT, false,
                    20, mOverlayTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // Identity, because the quad vertices are already in normalized device coordinates.
            Matrix.setIdentityM(mMVPMatrixOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayuMVPMatrixHandle, 1, false, mMVPMatrixOverlay, 0);

            // Enable transparency
            GLES20.glEnable(GLES20.GL_BLEND);
            // The ONE source factor treats texel colour as already multiplied by its alpha, which
            // is how Android bitmaps store pixels, so faded pixels darken what they cover.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Draw the overlay.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            // Uses the same texture unit 0 as the trace, now with the circle texture bound to it.
            GLES20.glUseProgram(mHighlightCircleOverlayProgram);

            // Draw the highlight circle.
            final int tHighlightCircleHandle = GLES20.glGetUniformLocation(mHighlightCircleOverlayProgram,
                    "overlayTexture");

            // Bind circle texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayCircleTextureID);
            // Set uniform
            GLES20.glUniform1i(tHighlightCircleHandle, 0);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // The circle bitmap is rebuilt and uploaded each frame at the animator's circle alpha
            // for this millisecond time.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getHighlightCircleBitmap(getGpsTraceOverlayDataProvider()
                    .getGpsTraceOverlayAnimator().getAlphaForCircle(presentationTimeMicroseconds / 1000)), 0);
            checkGlError("glBindTexture external");

            // Bind position data.
            ((Buffer) mOverlayCircleVertices).position(0);
            GLES20.glVertexAttribPointer(mOverlayCircleaPositionHandle, 3, GLES20.GL_FLOAT, false,
                    20, mOverlayCircleVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayCircleaPositionHandle);
            checkGlError("glEnableVertexAttribArray mOverlayCircleaPositionHandle");

            // Bind texture coordinates for texture.
            ((Buffer) mOverlayCircleVertices).position(3);
            GLES20.glVertexAttribPointer(mOverlayCircleaTextureHandle, 2, GLES20.GL_FLOAT, false,
                    20, mOverlayCircleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayCircleaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            // An identity ST matrix leaves the circle's texture coordinates unchanged.
            Matrix.setIdentityM(mMVPMatrixCircleOverlay, 0);
            Matrix.setIdentityM(mSTMatrixCircleOverlay, 0);

            final double scaleCircle = getGpsTraceOverlayDataProvider().getGpsTraceOverlayAnimator()
                    .getScaleRatioForCircle(presentationTimeMicroseconds / 1000);

            // The z scale of 0 flattens z, which is harmless because every vertex has z 0.
            Matrix.scaleM(mMVPMatrixCircleOverlay, 0, convert2Float(scaleCircle),
                    convert2Float(scaleCircle), 0f);
            // translateM multiplies on the right, so the translation is scaled as well; dividing
            // by the scale makes it land on the true position. With scale 2 and x -0.6815, the
            // step is -0.3407, scaled back to -0.6815, while the quad grows to 0.1 by 0.178.
            Matrix.translateM(mMVPMatrixCircleOverlay, 0,
                    convert2Float((xCoordinateGl + GL_X_MIN + (GL_GPS_DOT_X_DIAMETER / 2f)) / scaleCircle),
                    convert2Float((yCoordinateGl - (GL_GPS_DOT_Y_DIAMETER / 2f)) / scaleCircle), 0f);

            GLES20.glUniformMatrix4fv(mOverlayCircleuMVPMatrixHandle, 1, false, mMVPMatrixCircleOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayCircleuSTMatrixHandle, 1, false, mSTMatrixCircleOverlay, 0);

            // Enable transparency
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");

            GLES20.glUseProgram(mChevronOverlayProgram);

            // A fixed type of 3 is passed rather than the provider's type, so the chevron's fade
            // can differ from the trace's.
            final int alphaChevron = getGpsTraceOverlayDataProvider().getGpsTraceOverlayAnimator()
                    .getFadeInFadeOutAlpha(3, presentationTimeMicroseconds / 1000);

            // The shade texture goes to unit 0 and the chevron texture to unit 1. The fragment
            // shader samples both in one pass, so they cannot share a unit.
            final int uShadeChevronHandle = GLES20.glGetUniformLocation(mChevronOverlayProgram, "shadeOverlayTexture");

            // Bind texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayShadeChevronTextureID);
            // Set uniform
            GLES20.glUniform1i(uShadeChevronHandle, 0);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Shade and chevron use the same alpha, so they fade together.
            if (alphaChevron == 255) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mOverlayShadeChevronBitmap, 0);
            } else {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                        getBitmapWithAlpha(mOverlayShadeChevronBitmap, alphaChevron), 0);
            }
            checkGlError("glBindTexture external");

            final int uChevronHandle = GLES20.glGetUniformLocation(mChevronOverlayProgram, "overlayTexture");

            // Bind texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayChevronTextureID);
            // Set uniform
            GLES20.glUniform1i(uChevronHandle, 1);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            if (alphaChevron == 255) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mOverlayChevronBitmap, 0);
            } else {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getBitmapWithAlpha(mOverlayChevronBitmap, alphaChevron), 0);
            }
            checkGlError("glBindTexture external");

            // Bind position data.
            ((Buffer) mOverlayChevronVertices).position(0);
            GLES20.glVertexAttribPointer(mOverlayChevronaPositionHandle, 3, GLES20.GL_FLOAT, false,
                    20, mOverlayChevronVertices);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(mOverlayChevronaPositionHandle);
            checkGlError("glEnableVertexAttribArray mOverlayChevronaPositionHandle");

            // Bind texture coordinates for texture.
            ((Buffer) mOverlayChevronVertices).position(3);
            GLES20.glVertexAttribPointer(mOverlayChevronaTextureHandle, 2, GLES20.GL_FLOAT, false,
                    20, mOverlayChevronVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(mOverlayChevronaTextureHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");

            Matrix.setIdentityM(mMVPMatrixChevronOverlay, 0);
            Matrix.setIdentityM(mSTMatrixChevronOverlay, 0);

            // Worked angles: a course of 0 gives courseMadeGood 90 degrees (π/2 rad), a course of
            // 90 gives 0, and a course of 180 gives -90. rotateM turns counter-clockwise for
            // positive degrees.
            final double ang = Math.PI * courseMadeGood / 180f;
            // The rotation comes first and translateM multiplies on the right, so the translation
            // below is applied in the rotated frame while the quad spins about its own centre.
            Matrix.rotateM(mMVPMatrixChevronOverlay, 0, convert2Float(courseMadeGood), 0f, 0f, 1.0f);
            // Translation expressed in the rotated frame, corrected for the 1920x1080 aspect ratio.
            final double deltaX = (xCoordinateGl + GL_X_MIN + (GL_GPS_DOT_X_DIAMETER / 2f)) * Math.cos(ang)
                    * 1920.0 / 1080.0
                    + (yCoordinateGl - (GL_GPS_DOT_Y_DIAMETER / 2f)) * Math.sin(ang);
            // (deltaX, deltaY) is the inverse rotation of (x*16/9, y). The model matrix is R·T, so
            // the centre lands at R·(deltaX, deltaY) = (x*16/9, y). At 90 degrees, deltaX = y and
            // deltaY = -x*16/9, and R maps that pair back to (x*16/9, y).
            final double deltaY = -1f * (xCoordinateGl + GL_X_MIN + (GL_GPS_DOT_X_DIAMETER / 2f)) * Math.sin(ang)
                    * 1920.0 / 1080.0
                    + (yCoordinateGl - (GL_GPS_DOT_Y_DIAMETER / 2f)) * Math.cos(ang);
            Matrix.translateM(mMVPMatrixChevronOverlay, 0, convert2Float(deltaX), convert2Float(deltaY), 0f);
            // The projection then scales x by 9/16, putting the chevron centre at the circle's
            // position in normalized units. Because the rotation happens in the unsqueezed 16:9
            // space, the chevron keeps its shape at any angle.
            Matrix.multiplyMM(mMVPMatrixChevronOverlay, 0, mProjectionMatrix, 0, mMVPMatrixChevronOverlay, 0);

            GLES20.glUniformMatrix4fv(mOverlayChevronuMVPMatrixHandle, 1, false, mMVPMatrixChevronOverlay, 0);
            GLES20.glUniformMatrix4fv(mOverlayChevronuSTMatrixHandle, 1, false, mSTMatrixChevronOverlay, 0);

            // Enable transparency
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
    }

    /**
     * Rounds the double to the nearest float through its decimal form. BigDecimal.valueOf throws
     * NumberFormatException for NaN or infinite values.
     */
    private float convert2Float(double value) {
        return BigDecimal.valueOf(value).floatValue();
    }

    /**
     * Setup required OpenGL data fields.
     */
    public void setup() {

        // Must run with the GL context current and before drawOverlay. A program that fails to
        // link, or any handle that is -1, throws a RuntimeException and leaves mIsSetupDone false.
        mOverlayProgram = createProgram(VERTEX_SHADER_OVERLAY, FRAGMENT_SHADER_OVERLAY);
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

        // The circle program needs the uSTMatrix handle as well, since its vertex shader declares
        // that uniform.
        mHighlightCircleOverlayProgram = createProgram(POINT_VERTEX_SHADER_OVERLAY, POINT_FRAGMENT_SHADER_OVERLAY);
        if (mHighlightCircleOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        mOverlayCircleaPositionHandle = GLES20.glGetAttribLocation(mHighlightCircleOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mOverlayCircleaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mOverlayCircleaTextureHandle = GLES20.glGetAttribLocation(mHighlightCircleOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mOverlayCircleaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mOverlayCircleuMVPMatrixHandle = GLES20.glGetUniformLocation(mHighlightCircleOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mOverlayCircleuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        mOverlayCircleuSTMatrixHandle = GLES20.glGetUniformLocation(mHighlightCircleOverlayProgram, "uSTMatrix");
        checkGlError("glGetUniformLocation mOverlayPointuSTMatrix");
        if (mOverlayCircleuSTMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        mChevronOverlayProgram = createProgram(CHEVRON_VERTEX_SHADER_OVERLAY, CHEVRON_FRAGMENT_SHADER_OVERLAY);
        if (mChevronOverlayProgram == 0) {
            throw new RuntimeException("failed creating program");
        }

        mOverlayChevronaPositionHandle = GLES20.glGetAttribLocation(mChevronOverlayProgram, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (mOverlayChevronaPositionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        mOverlayChevronaTextureHandle = GLES20.glGetAttribLocation(mChevronOverlayProgram, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mOverlayChevronaTextureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        mOverlayChevronuMVPMatrixHandle = GLES20.glGetUniformLocation(mChevronOverlayProgram, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (mOverlayChevronuMVPMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        mOverlayChevronuSTMatrixHandle = GLES20.glGetUniformLocation(mChevronOverlayProgram, "uSTMatrix");
        checkGlError("glGetUniformLocation mOverlayPointuSTMatrix");
        if (mOverlayChevronuSTMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }
        // All four names come from one call: index 0 is the shade, 1 the trace, 2 the circle and 3
        // the chevron. Their storage is allocated later by the texImage2D calls in drawOverlay.
        final int[] textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);
        mOverlayTextureID = textures[1];
        mOverlayCircleTextureID = textures[2];
        mOverlayChevronTextureID = textures[3];
        mOverlayShadeChevronTextureID = textures[0];

        // Set only after every program and handle above has been obtained.
        mIsSetupDone = true;
    }
}
