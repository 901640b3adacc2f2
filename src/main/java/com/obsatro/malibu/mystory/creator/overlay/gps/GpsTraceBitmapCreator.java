package com.obsatro.malibu.mystory.creator.overlay.gps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.ColorInt;

import com.obsatro.logger.Logger;

import java.math.BigDecimal;

/**
 * Draws on a bitmap the gps trace as a line from start to end.
 */
public class GpsTraceBitmapCreator {

    private static final String TAG = "GpsTrace";

    private static final int GPS_TRACE_BITMAP_DEFAULT_WIDTH_PX = 512;
    private static final int GPS_TRACE_BITMAP_DEFAULT_HEIGHT_PX = 512;

    private static final double DEFAULT_SCALE_RATIO = 1;

    private static final float LINE_PATH_STROKE_WIDTH_PX = 18F;

    private static final float OUTLINE_PATH_STROKE_WIDTH_PX = 3F;
    /**
     * 18 + 3 = 21 px radius for the start and end dots.
     */
    private static final float START_END_POINT_RADIUS_PX = LINE_PATH_STROKE_WIDTH_PX
            + OUTLINE_PATH_STROKE_WIDTH_PX;

    /**
     * 21 + 3 = 24 px. This equals the outline circle radius, so a dot at an extreme coordinate
     * still fits inside the bitmap.
     */
    private static final float OFFSET_FOR_PADDING =
            START_END_POINT_RADIUS_PX + OUTLINE_PATH_STROKE_WIDTH_PX;

    private GpsTrace mGpsTrace;
    private float mViewWidth;
    private float mViewHeight;
    private double mScaleRatio = DEFAULT_SCALE_RATIO;

    private Paint mOutlinePaint;
    private Paint mPaint;
    private Paint mCirclePaint;
    private Paint mOutlineCirclePaint;
    private Path mPath;
    private Path mOutlinePath;

    private boolean mIsLandscapeOriented;

    /**
     * Leaves mGpsTrace null; initTrace must run before createGpsTraceBitmap.
     */
    public GpsTraceBitmapCreator() {
        mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutlineCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPath = new Path();
        mOutlinePath = new Path();
        mCirclePaint.setStrokeWidth(LINE_PATH_STROKE_WIDTH_PX);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mOutlineCirclePaint.setStrokeWidth(LINE_PATH_STROKE_WIDTH_PX);
        mOutlineCirclePaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeJoin(Paint.Join.BEVEL);
        // 18 + 2 * 3 = 24 px, leaving a 3 px outline visible on each side of the 18 px line.
        mOutlinePaint.setStrokeWidth(LINE_PATH_STROKE_WIDTH_PX + 2 * OUTLINE_PATH_STROKE_WIDTH_PX);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.BEVEL);
        mPaint.setStrokeWidth(LINE_PATH_STROKE_WIDTH_PX);
    }

    /**
     * Constructor for that set all the parameters needed in order to create the bitmap.
     *
     * @param gpsTrace to be drawn
     * @param lineColor colour of the line
     * @param outlineColor colour of the outline
     */
    public GpsTraceBitmapCreator(GpsTrace gpsTrace, @ColorInt int lineColor, @ColorInt int outlineColor) {
        this();
        initTrace(gpsTrace, lineColor, outlineColor);
    }

    /**
     * Sets all the parameters needed in order to create the bitmap.
     *
     * @param gpsTrace to be drawn
     * @param lineColor colour of the line
     * @param outlineColor colour of the outline
     */
    public void initTrace(GpsTrace gpsTrace, @ColorInt int lineColor, @ColorInt int outlineColor) {
        mGpsTrace = gpsTrace;
        mCirclePaint.setColor(lineColor);
        mOutlineCirclePaint.setColor(outlineColor);
        mOutlinePaint.setColor(outlineColor);
        mPaint.setColor(lineColor);
    }

    /**
     * @return a bitmap drawn as a gpx trace using default values for width and height of the output
     * bitmap.
     */
    public Bitmap createGpsTraceBitmap() {
        return createGpsTraceBitmap(GPS_TRACE_BITMAP_DEFAULT_WIDTH_PX,
                GPS_TRACE_BITMAP_DEFAULT_HEIGHT_PX);
    }

    /**
     * @param bitmapWidth width of the output bitmap
     * @param bitmapHeight height of the output bitmap
     * @return a bitmap drawn as a gpx trace using provided values for width and height of the
     * output bitmap.
     */
    public Bitmap createGpsTraceBitmap(int bitmapWidth, int bitmapHeight) {
        // Created before the emptiness check, so an empty trace yields a fully transparent bitmap.
        Bitmap outputBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        // Appends to the existing paths; without clearPath, a second call also draws the previous
        // path.
        createPath(bitmapWidth, bitmapHeight);
        if (mGpsTrace.getGpsTraceGeoCoordinates().size() > 0) {

            //Start circle.
            float x = convert2Float(getXWithPaddingFromLongitude(mGpsTrace.getStartGeoCoordinate().longitude));
            //End circle position
            float x2 = convert2Float(getXWithPaddingFromLongitude(mGpsTrace.getLastGeoCoordinate().longitude));
            //Circles position
            float y = convert2Float(getYWithPaddingFromLatitude(mGpsTrace.getStartGeoCoordinate().latitude));
            float y2 = convert2Float(getYWithPaddingFromLatitude(mGpsTrace.getLastGeoCoordinate().latitude));
            //Draw outline circles
            canvas.drawCircle(x, y, OFFSET_FOR_PADDING, mOutlineCirclePaint);
            canvas.drawCircle(x2, y2, OFFSET_FOR_PADDING, mOutlineCirclePaint);
            //Draw the outline path.
            canvas.drawPath(mOutlinePath, mOutlinePaint);

            //Clear the area under the path, then draw the path.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // CLEAR erases the outline stroke under the line before the line itself is painted.
            canvas.drawPath(mPath, mPaint);
            // Restores normal drawing for the visible line pass.
            mPaint.setXfermode(null);
            canvas.drawPath(mPath, mPaint);

            //Clear the circle intersection with the path.
            mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Clearing at radius 21 inside the 24 px outline circle leaves a 3 px ring.
            canvas.drawCircle(x, y, START_END_POINT_RADIUS_PX, mCirclePaint);
            canvas.drawCircle(x2, y2, START_END_POINT_RADIUS_PX, mCirclePaint);
            //Draw the circles
            mCirclePaint.setXfermode(null);
            canvas.drawCircle(x, y, START_END_POINT_RADIUS_PX, mCirclePaint);
            canvas.drawCircle(x2, y2, START_END_POINT_RADIUS_PX, mCirclePaint);

        }

        return outputBitmap;
    }

    /**
     *Clears the path object.
     */
    public void clearPath() {
        // Paths accumulate across createGpsTraceBitmap calls; reset before reusing this instance.
        mPath.reset();
        mOutlinePath.reset();
    }

    private void createPath(int bitmapWidth, int bitmapHeight) {

        Logger.debug(TAG, "Creating path w/h " + bitmapWidth + " " + bitmapHeight);

        // Drawable area excludes padding on both sides: 512 - 2 * 24 = 464 px.
        mViewWidth = bitmapWidth - 2 * OFFSET_FOR_PADDING;
        mViewHeight = bitmapHeight - 2 * OFFSET_FOR_PADDING;

        // Scale and orientation must be set before any coordinate conversion, since
        // getXFromLongitude and getYFromLatitude read both fields.
        mScaleRatio = getScaleRatio();

        // Runs before the empty check below. A zero span divides to Infinity here, not an
        // exception, because the operands are doubles.
        mIsLandscapeOriented = isLandscapeOriented();

        // An empty trace has no start point to draw from.
        if (mGpsTrace.getGpsTraceGeoCoordinates().isEmpty()) {
            return;
        }

        float xOffset = convert2Float(
                getXWithPaddingFromLongitude(mGpsTrace.getStartGeoCoordinate().longitude));
        float yOffset = convert2Float(
                getYWithPaddingFromLatitude(mGpsTrace.getStartGeoCoordinate().latitude));

        mPath.moveTo(xOffset,
                yOffset);

        mOutlinePath.moveTo(xOffset,
                yOffset);

        // Includes the start point, so the first segment has zero length.
        for (GeoCoordinate point : mGpsTrace.getGpsTraceGeoCoordinates()) {
            drawPoint(point);
        }
    }

    /**
     *
     * @return minimum scale ratio
     */
    private double getScaleRatio() {
        double widthScaleRatio = getScaleRatioLongitude();
        double heightScaleRatio = getScaleRatioLatitude();

        // A zero span on one axis leaves only the other axis to limit the scale.
        if (mGpsTrace.getMaxLongitudeDifference() <= 0) {
            return heightScaleRatio;
        }
        if (mGpsTrace.getMaxLatitudeDifference() <= 0) {
            return widthScaleRatio;
        }

        // The smaller ratio is used for both axes, so the trace keeps its aspect and fits the
        // view. Example: a 464x464 view with a 0.02 longitude span and a 0.01 latitude span gives
        // 23200 and 46400, so 23200 is used and the trace is 464 x 232 px.
        return (heightScaleRatio > widthScaleRatio) ? widthScaleRatio : heightScaleRatio;
    }

    /**
     *
     * @return current scale ratio in longitude
     */
    private double getScaleRatioLongitude() {
        // A zero span yields 1 instead of dividing by zero.
        return mGpsTrace.getMaxLongitudeDifference() > 0 ?
                mViewWidth / mGpsTrace.getMaxLongitudeDifference() : DEFAULT_SCALE_RATIO;
    }

    /**
     *
     * @return current scale ratio in latitude
     */
    private double getScaleRatioLatitude() {
        return mGpsTrace.getMaxLatitudeDifference() > 0 ?
                mViewHeight / mGpsTrace.getMaxLatitudeDifference() : DEFAULT_SCALE_RATIO;
    }

    /**
     *
     * @return true if the gpx trace is in landscape orientation
     */
    private boolean isLandscapeOriented() {
        double widthScaleRatio = mViewWidth / mGpsTrace.getMaxLongitudeDifference();
        double heightScaleRatio = mViewHeight / mGpsTrace.getMaxLatitudeDifference();

        // True when width is the limiting axis, leaving spare room vertically. That is the axis
        // centered in getYFromLatitude.
        return heightScaleRatio > widthScaleRatio;
    }

    /**
     *
     * @return true if both scale ratios are equal
     */
    private boolean isSquared() {
        // Exact double comparison; when equal, both axes get a centering offset.
        return getScaleRatioLatitude() == getScaleRatioLongitude();
    }

    /**
     * translates the paths with needed amount so that it is shown centered in the bitmap
     *
     * @param isLandscapeOriented true to translate vertically, false to translate horizontally
     */
    private void translatePaths(boolean isLandscapeOriented) {
        Matrix translation = new Matrix();
        if (isLandscapeOriented) {
            translation.setTranslate(0, getYOffsetToCenterView());
        } else {
            translation.setTranslate(getXOffsetToCenterView(), 0);
        }
        mOutlinePath.transform(translation);
        mPath.transform(translation);
    }

    /**
     *
     * @param latitude to be converted
     * @return y with padding defined in offset for padding
     */
    private double getYWithPaddingFromLatitude(double latitude) {
        // Adding the padding gives absolute bitmap pixels.
        return getYFromLatitude(latitude) + OFFSET_FOR_PADDING;
    }

    /**
     *
     * @param latitude to be converted
     * @return value of Y from latitude
     */
    public double getYFromLatitude(double latitude) {
        // Measured down from the maximum latitude, because canvas y grows downward; the northmost
        // point lands at y = 0.
        double y = mScaleRatio * (mGpsTrace.getMaxGeoCoordinate().latitude - latitude);

        // Only the axis with spare room is offset; the other axis spans the view exactly.
        if (mIsLandscapeOriented || isSquared()) {
            y += getYOffsetToCenterView();
        }
        return y;
    }

    /**
     *
     * @param longitude to be converted
     * @return value of X with added padding
     */
    private double getXWithPaddingFromLongitude(double longitude) {
        return getXFromLongitude(longitude) + OFFSET_FOR_PADDING;
    }

    /**
     *
     * @param longitude to be converted
     * @return value of X from provided longitude
     */
    public double getXFromLongitude(double longitude) {
        // Measured from the minimum longitude, so the westmost point lands at x = 0. The result
        // excludes padding and is valid only after createPath has set scale and orientation.
        double x = mScaleRatio * (longitude - mGpsTrace.getMinGeoCoordinate().longitude);

        if (!mIsLandscapeOriented || isSquared()) {
            x += getXOffsetToCenterView();
        }
        return x;
    }

    /**
     *
     * @return x offset for centering
     */
    private int getXOffsetToCenterView() {
        // The int cast applies before the division by 2, so the result is truncated. Example: 464
        // - 231.6 = 232.4, then 232 / 2 = 116.
        return (int) (mViewWidth - mScaleRatio * mGpsTrace.getMaxLongitudeDifference()) / 2;
    }

    /**
     *
     * @return y offset for centering
     */
    private int getYOffsetToCenterView() {
        return (int) (mViewHeight - mScaleRatio * mGpsTrace.getMaxLatitudeDifference()) / 2;
    }

    /**
     * Adds point to path
     *
     * @param geo point to be added
     */
    private void drawPoint(GeoCoordinate geo) {
        float x = convert2Float(getXWithPaddingFromLongitude(geo.longitude));
        float y = convert2Float(getYWithPaddingFromLatitude(geo.latitude));

        mOutlinePath.lineTo(x, y);
        mPath.lineTo(x, y);
    }

    private float convert2Float(double value) {
        // BigDecimal.valueOf throws NumberFormatException for NaN or Infinity.
        return BigDecimal.valueOf(value).floatValue();
    }
}
