/*
 * Builds the two parts of a sensor overlay for a story video. The first is a render that holds the
 * decoded artwork, fonts and colors for one overlay type. The second is a data provider that holds
 * time-keyed samples taken from a highlight's sensor data. Callers choose the type with an
 * OverlayType value and call both public methods with the same type, and each method hands off to
 * a private builder for that type. Every data builder walks the sensor samples, puts the usable
 * ones into a TreeMap keyed by milliseconds from the highlight start, and returns null when none
 * are usable, so callers must handle a null provider.
 */
package com.obsatro.malibu.mystory.creator.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.obsatro.camera.api.model.GpsActionData;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mystory.creator.overlay.altitude.AltitudeOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.altitude.AltitudeOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.gforce.AccelerometerUtil;
import com.obsatro.malibu.mystory.creator.overlay.gforce.GForceOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.gforce.GForceOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.gfroce3d.GForce3DOverlayData;
import com.obsatro.malibu.mystory.creator.overlay.gfroce3d.GForce3DOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.gfroce3d.GForce3DOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.gps.GeoCoordinate;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTrace;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTraceOverlayAnimator;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTraceOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTraceOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTraceOverlayUtil;
import com.obsatro.malibu.mystory.creator.overlay.heartrate.HeartRateOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.heartrate.HeartRateOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.heartrate.HeartRateOverlayUtil;
import com.obsatro.malibu.mystory.creator.overlay.speed.SpeedOverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.speed.SpeedOverlayRender;
import com.obsatro.malibu.mystory.creator.overlay.speed.SpeedOverlayUtil;
import com.obsatro.malibu.mystory.creator.overlay.util.OverlayUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.TreeMap;

public class OverlayFactory {

    /**
     * Overlay type codes that both public factory methods accept; for NO_OVERLAY or any value not
     * listed here, both methods return null.
     */
    public static final int NO_OVERLAY = 0;

    public static final int SPEED_OVERLAY = 1;

    public static final int G_FORCE_OVERLAY = 2;

    public static final int ALTITUDE_OVERLAY = 3;

    public static final int HEARTRATE_OVERLAY = 4;

    public static final int GPS_TRACE_OVERLAY = 5;

    public static final int G_FORCE_3D_OVERLAY = 6;

    private static final String TAG = OverlayFactory.class.getSimpleName();

    /**
     * Number of sensor samples skipped after each sample taken for the 3D g-force overlay, so
     * about one sample in six is kept; the trace in createGForce3DOverlayDataProvider shows the
     * count.
     */
    private static final int G_FORCE_3D_DATA_THRESHOLD = 5;

    /**
     * Returns a new render whose bitmaps are decoded from resources on every call, so two renders
     * never share bitmap objects. The overlay position is passed straight to the render's
     * constructor. Returns null for NO_OVERLAY or an unknown type, so the caller must check the
     * result before using it.
     */
    public static OverlayTextureRender createOverlayTextureRender(@OverlayType int overlayType, Context context,
                                                                  int overlayPosition, MyStorySession myStorySession) {
        OverlayTextureRender overlayTextureRender = null;
        switch (overlayType) {
            case SPEED_OVERLAY:
                overlayTextureRender = newSpeedOverlayRenderInstance(context, overlayPosition);
                break;
            case G_FORCE_OVERLAY:
                overlayTextureRender = newGForceOverlayRenderInstance(context, overlayPosition);
                break;
            case ALTITUDE_OVERLAY:
                overlayTextureRender = newAltitudeOverlayRenderInstance(context, overlayPosition);
                break;
            case HEARTRATE_OVERLAY:
                overlayTextureRender = newHeartOverlayRenderInstance(context, overlayPosition);
                break;
            case GPS_TRACE_OVERLAY:
                overlayTextureRender = newGpsTraceOverlayRenderInstance(context, overlayPosition);
                break;
            case G_FORCE_3D_OVERLAY:
                overlayTextureRender = newInstanceGForce3DOverlayRenderInstance(context, overlayPosition);
                break;

            case NO_OVERLAY:
                // do nothing
                break;
            default:
                // do nothing
        }
        return overlayTextureRender;
    }

    /**
     * Reads the bounds for the chosen type from the whole story session before it reads this
     * highlight's samples, so every highlight in a session is scaled against the same range.
     * Returns null for NO_OVERLAY, for an unknown type, or for a highlight with no usable samples.
     */
    public static OverlayDataProvider createOverlayDataProvider(Context context, @OverlayType int overlayType, Highlight highlight,
                                                                MyStorySession myStorySession) {
        OverlayDataProvider overlayDataProvider = null;
        switch (overlayType) {
            case SPEED_OVERLAY:
                overlayDataProvider = createSpeedOverlayDataProvider(highlight,
                        SpeedOverlayUtil.getMaxSpeedForSession(myStorySession), 0);
                break;
            case G_FORCE_OVERLAY:
                overlayDataProvider = createGForceOverlayDataProvider(highlight, AccelerometerUtil.getMaxGForceForSession(myStorySession), 0);
                break;
            case ALTITUDE_OVERLAY:
                overlayDataProvider = createAltitudeOverlayDataProvider(highlight, OverlayUtil.getMaxAltitudeForSession(myStorySession), OverlayUtil.getMinAltitudeForSession(myStorySession));
                break;
            case HEARTRATE_OVERLAY:
                overlayDataProvider = createHeartRateOverlayDataProvider(highlight, OverlayUtil.getMaxHeartRateForSession(myStorySession), OverlayUtil.getMinHeartRateForSession(myStorySession));
                break;
            case GPS_TRACE_OVERLAY:
                // The animation type depends on both the highlight and the session, and it is
                // passed unchanged to the GPS trace builder.
                int gpsTraceAnimationType = GpsTraceOverlayUtil.getTraceAnimationType(highlight, myStorySession);
                overlayDataProvider = createGpsTraceOverlayDataProvider(context, highlight, gpsTraceAnimationType);
                break;
            case G_FORCE_3D_OVERLAY:
                // The array is read by position as maximum X, maximum Y, maximum Z and minimum Z,
                // in the builder's parameter order. It must have at least four entries, or an
                // ArrayIndexOutOfBoundsException is thrown.
                float[] limitValues = AccelerometerUtil.getLimitValues(myStorySession);
                overlayDataProvider = createGForce3DOverlayDataProvider(highlight, limitValues[0], limitValues[1], limitValues[2], limitValues[3]);
                break;
            case NO_OVERLAY:
                // do nothing
                break;
            default:
                // do nothing
        }
        return overlayDataProvider;
    }

    /**
     * Maps each usable GPS sample to the value from getSpeedMps. Returns null when the highlight
     * or its sensor collection is null, or when no sample has a speed that parses.
     */
    private static SpeedOverlayDataProvider createSpeedOverlayDataProvider(Highlight highlight, double maxSpeedMps, double minSpeedMps) {
        SpeedOverlayDataProvider speedDataProvider = null;
        SpeedOverlayDataProvider output = null;
        if (highlight != null && highlight.getSensorDataCollection() != null) {
            // The TreeMap keeps the samples sorted by offset, whatever order the sensor list is
            // in.
            TreeMap<Integer, Double> speedDataTreeMap = new TreeMap<>();

            List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
            for (SensorData sensorData : sensorDataList) {
                // Only the first GPS entry of a sample is read; any further entries in the same
                // sample are ignored.
                if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                    GpsActionData gpsActionData = sensorData.getGps().get(0);

                    if (gpsActionData.getMode().isValidForData()) {
                        try {
                            // Turns the sample's position in the recording into a position inside
                            // the highlight. For a sample at 12500 ms in a highlight that starts
                            // at 10.25 s, the offset is 12500 - 10250 = 2250 ms. The start time is
                            // truncated to whole milliseconds, and samples taken before the start
                            // get negative keys. When two samples have the same key, only the
                            // later one stays in the map.
                            int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                            speedDataTreeMap.put(offset, Double.parseDouble(gpsActionData.getSpeedMps()));
                        } catch (NumberFormatException e) {
                            // A speed that fails to parse drops only this sample, and the loop
                            // goes on with the rest.
                            Logger.exception(new Throwable("NFE in creating speed overlay render: " + e.getMessage()));
                        }
                    }
                }
            }

            if (!speedDataTreeMap.isEmpty()) {
                // The units choice is read once, here, so a later change to the preference does
                // not reach a provider that was already built.
                boolean isHighlightUnitsChoiceImperial = MalibuSharedPreferences.isHighlightUnitsChoiceImperial();
                speedDataProvider = new SpeedOverlayDataProvider(speedDataTreeMap, isHighlightUnitsChoiceImperial);
                speedDataProvider.setMaxValue(maxSpeedMps);
                //min value for speed is always 0 km/h or 0 mph, so 0 is passed.
                speedDataProvider.setMinValue(minSpeedMps);

                output = speedDataProvider;
            }
        }
        return output;
    }

    private static SpeedOverlayRender newSpeedOverlayRenderInstance(Context context, int overlayPosition) {
        SpeedOverlayRender speedOverlayRender = new SpeedOverlayRender(overlayPosition);
        // No decode options are passed, so these bitmaps are scaled to the device density; the GPS
        // trace render below turns that scaling off.
        speedOverlayRender.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_speed_base));
        speedOverlayRender.setOverlayBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_speed_fill));
        speedOverlayRender.setNeedleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_speed_needle));

        speedOverlayRender.setSpeedValueTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        speedOverlayRender.setSpeedValueColor(context.getResources().getColor(R.color.dark_gray));
        speedOverlayRender.setSpeedUnitTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        speedOverlayRender.setSpeedUnitColor(context.getResources().getColor(R.color.dark_gray));
        return speedOverlayRender;
    }

    /**
     * Builds the map-trace provider only when a trace exists for the highlight and at least one
     * sample has a latitude, longitude and track that all parse; otherwise it returns null.
     */
    private static GpsTraceOverlayDataProvider createGpsTraceOverlayDataProvider(Context context, Highlight highlight, int animationType) {
        GpsTraceOverlayDataProvider gpsTraceDataProvider = null;
        GpsTraceOverlayDataProvider output = null;
        if (highlight != null) {
            GpsTrace gpsTrace = GpsTraceOverlayUtil.getTraceForHighLight(highlight);
            if (gpsTrace != null && highlight.getSensorDataCollection() != null) {
                TreeMap<Integer, GeoCoordinate> gpsTraceDataTreeMap = new TreeMap<>();

                List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
                for (SensorData sensorData : sensorDataList) {
                    if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                        GpsActionData gpsActionData = sensorData.getGps().get(0);
                        // Latitude and longitude are checked for emptiness but the track is not. A
                        // sample whose track fails to parse is therefore dropped by the catch
                        // below, even when its position is valid.
                        if (gpsActionData.getMode().isValidForData()
                                && !TextUtils.isEmpty(gpsActionData.getLongitude())
                                && !TextUtils.isEmpty(gpsActionData.getLatitude())) {
                            try {
                                int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                                // Values are stored in the order latitude, longitude, track, keyed
                                // by the same highlight-relative offset the other overlays use.
                                gpsTraceDataTreeMap.put(offset, new GeoCoordinate(Double.parseDouble(gpsActionData.getLatitude()),
                                        Double.parseDouble(gpsActionData.getLongitude()), Double.parseDouble(gpsActionData.getTrack())));
                            } catch (NumberFormatException e) {
                                Logger.exception(new Throwable("NFE in creating gps overlay render: " + e.getMessage()));
                            }
                        }
                    }
                }

                if (!gpsTraceDataTreeMap.isEmpty()) {
                    // The highlight color depends on the highlight's type, while the trace and
                    // border colors below come from fixed resources.
                    int highLightColor = GpsTraceOverlayUtil.getHighlightColor(context, highlight.getHighlightType());
                    // The animator is sized by the highlight's duration in seconds.
                    GpsTraceOverlayAnimator gpsTraceOverlayAnimator = new GpsTraceOverlayAnimator(highlight.getDurationSecs());
                    gpsTraceDataProvider = new GpsTraceOverlayDataProvider(gpsTraceDataTreeMap, highLightColor, gpsTraceOverlayAnimator, animationType);
                    GpsTrace overlayGpsTrace = GpsTraceOverlayUtil.getTraceForHighLight(highlight);
                    int traceColor = context.getResources().getColor(R.color.small_button_white_80alpha);
                    int traceBorderColor = context.getResources().getColor(R.color.black_fifty_percent);
                    // The provider receives the trace looked up for the highlight plus the two
                    // colors, not the sample map built above.
                    gpsTraceDataProvider.setOverlayBitmap(overlayGpsTrace, traceColor, traceBorderColor);

                    output = gpsTraceDataProvider;
                }
            }
        }
        return output;
    }

    private static GpsTraceOverlayRender newGpsTraceOverlayRenderInstance(Context context, int overlayPosition) {
        GpsTraceOverlayRender gpsTraceOverlayRender = new GpsTraceOverlayRender(overlayPosition);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Turning off inScaled keeps both chevron bitmaps at their stored pixel size instead of
        // scaling them to the screen density.
        bitmapOptions.inScaled = false;
        gpsTraceOverlayRender.setOverlayChevronBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gps_chevron_1080, bitmapOptions));
        gpsTraceOverlayRender.setOverlayShadeChevronBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gps_chevron_shade_1080, bitmapOptions));
        return gpsTraceOverlayRender;
    }

    /**
     * Converts each three-axis accelerometer reading into one g-force value through
     * AccelerometerUtil and keys it by highlight-relative time. Returns null when the highlight or
     * its collection is missing, or when no sample has a three-value reading.
     */
    private static GForceOverlayDataProvider createGForceOverlayDataProvider(Highlight highlight, double maxGforce, double minGforce) {
        GForceOverlayDataProvider gForceDataProvider = null;
        GForceOverlayDataProvider output = null;
        if (highlight != null && highlight.getSensorDataCollection() != null) {
            TreeMap<Integer, Double> gForceDataTreeMap = new TreeMap<>();

            List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
            for (SensorData sensorData : sensorDataList) {
                if (sensorData.getAccelerometer() != null && sensorData.getAccelerometer().size() > 0) {
                    // Only the first reading in the sample's accelerometer list is used.
                    List<Float> sensorAccelerometerData = sensorData.getAccelerometer().get(0);

                    if (sensorAccelerometerData.size() == 3) { // only samples with X, Y and Z accelerometer values are used
                        double gForce = AccelerometerUtil.getGForceFromAccelerometerData(sensorAccelerometerData.get(0),
                                sensorAccelerometerData.get(1), sensorAccelerometerData.get(2));

                        int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                        gForceDataTreeMap.put(offset, gForce);
                    }
                }
            }

            if (!gForceDataTreeMap.isEmpty()) {
                // Unlike the speed and altitude providers, this provider takes no units choice.
                gForceDataProvider = new GForceOverlayDataProvider(gForceDataTreeMap);
                gForceDataProvider.setMaxValue(maxGforce);
                //min value for g-force is always 0 G, so 0 is passed.
                gForceDataProvider.setMinValue(minGforce);
                output = gForceDataProvider;
            }
        }
        return output;
    }

    private static GForceOverlayRender newGForceOverlayRenderInstance(Context context, int overlayPosition) {
        GForceOverlayRender gForceOverlayRender = new GForceOverlayRender(overlayPosition);
        gForceOverlayRender.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gforce_base));
        gForceOverlayRender.setOverlayBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gforce_fill));

        gForceOverlayRender.setGForceValueTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        gForceOverlayRender.setGForceValueColor(context.getResources().getColor(R.color.dark_gray));
        gForceOverlayRender.setGForceUnitTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        gForceOverlayRender.setGForceUnitColor(context.getResources().getColor(R.color.dark_gray));
        return gForceOverlayRender;
    }

    /**
     * Keeps the raw X, Y and Z readings instead of one combined value and thins them out with the
     * threshold counter. The upper bound is (maximumX, maximumY, maximumZ) and the lower bound is
     * (0, 0, minimumZ).
     */
    private static GForce3DOverlayDataProvider createGForce3DOverlayDataProvider(Highlight highlight, float maximumX,
                                                                                 float maximumY, float maximumZ,
                                                                                 float minimumZ) {
        GForce3DOverlayDataProvider gForce3DOverlayDataProvider = null;
        GForce3DOverlayDataProvider output = null;
        if (highlight != null && highlight.getSensorDataCollection() != null) {
            TreeMap<Integer, GForce3DOverlayData> gForce3DDataTreeMap = new TreeMap<>();

            List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
            // Counts down the samples still to be skipped; it starts at zero, so the first sample
            // with accelerometer data is taken.
            int dataTresholdCounter = 0;
            for (SensorData sensorData : sensorDataList) {
                if (sensorData.getAccelerometer() != null && sensorData.getAccelerometer().size() > 0
                    && dataTresholdCounter <= 0) {
                    List<Float> sensorAccelerometerData = sensorData.getAccelerometer().get(0);

                    if (sensorAccelerometerData.size() == 3) { // only samples with X, Y and Z accelerometer values are used

                        int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                        gForce3DDataTreeMap.put(offset, new GForce3DOverlayData(
                            sensorAccelerometerData.get(0),
                            sensorAccelerometerData.get(1),
                            sensorAccelerometerData.get(2)));
                    }
                    // The counter is reset even when the reading is skipped for not having three
                    // values, so such a sample still starts a new skip window.
                    dataTresholdCounter = G_FORCE_3D_DATA_THRESHOLD;
                } else {
                    --dataTresholdCounter;
                }
            }

            if (!gForce3DDataTreeMap.isEmpty()) {
                gForce3DOverlayDataProvider = new GForce3DOverlayDataProvider(gForce3DDataTreeMap);
                gForce3DOverlayDataProvider.setMaxValue(new GForce3DOverlayData(maximumX, maximumY, maximumZ));
                // The lower bound keeps X and Y at zero and takes only the Z limit from the
                // session.
                gForce3DOverlayDataProvider.setMinimumValue(new GForce3DOverlayData(0, 0, minimumZ));
                output = gForce3DOverlayDataProvider;
            }
        }
        return output;
    }

    private static GForce3DOverlayRender newInstanceGForce3DOverlayRenderInstance(Context context, int overlayPosition) {
        // Of the renders built in this factory, only this one takes the context in its constructor
        // as well as the bitmaps, fonts and colors set below.
        GForce3DOverlayRender gForce3DOverlayRender = new GForce3DOverlayRender(overlayPosition, context);
        gForce3DOverlayRender.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_3dgforce_basev2_1080_noantialias));
        gForce3DOverlayRender.setOverlayBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_3dgforce_basev3_1080));
        gForce3DOverlayRender.setGForceValueTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        gForce3DOverlayRender.setGForceValueColor(context.getResources().getColor(R.color.dark_gray));
        gForce3DOverlayRender.setGForceUnitTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        gForce3DOverlayRender.setGForceUnitColor(context.getResources().getColor(R.color.dark_gray));
        return gForce3DOverlayRender;
    }

    /**
     * Follows the same flow as the speed builder, with two differences: samples with an empty
     * altitude string are skipped before parsing, and both bounds come from the session.
     */
    private static AltitudeOverlayDataProvider createAltitudeOverlayDataProvider(Highlight highlight, double maxAltitude, double minAltitude) {
        AltitudeOverlayDataProvider altitudeDataProvider = null;
        AltitudeOverlayDataProvider output = null;
        if (highlight != null && highlight.getSensorDataCollection() != null) {
            TreeMap<Integer, Double> altitudeDataTreeMap = new TreeMap<>();

            List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
            for (SensorData sensorData : sensorDataList) {
                if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                    GpsActionData gpsActionData = sensorData.getGps().get(0);

                    if (gpsActionData.getMode().isValidForData() && !TextUtils.isEmpty(gpsActionData.getAltitudeMeters())) {
                        try {
                            int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                            altitudeDataTreeMap.put(offset, Double.parseDouble(gpsActionData.getAltitudeMeters()));
                        } catch (NumberFormatException e) {
                            Logger.exception(new Throwable("NFE in creating altitude overlay render: " + e.getMessage()));
                        }
                    }
                }
            }

            if (!altitudeDataTreeMap.isEmpty()) {
                boolean isHighlightUnitsChoiceImperial = MalibuSharedPreferences.isHighlightUnitsChoiceImperial();
                // Altitudes are stored as parsed from getAltitudeMeters, and the units flag is
                // passed to the provider along with them.
                altitudeDataProvider = new AltitudeOverlayDataProvider(altitudeDataTreeMap, isHighlightUnitsChoiceImperial);
                altitudeDataProvider.setMaxValue(maxAltitude);
                altitudeDataProvider.setMinValue(minAltitude);

                output = altitudeDataProvider;
            }
        }
        return output;
    }

    private static AltitudeOverlayRender newAltitudeOverlayRenderInstance(Context context, int overlayPosition) {
        AltitudeOverlayRender altitudeOverlayRender = new AltitudeOverlayRender(overlayPosition);
        altitudeOverlayRender.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_altitude_base));
        altitudeOverlayRender.setOverlayBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_altitude_fill));

        altitudeOverlayRender.setAltitudeValueTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        altitudeOverlayRender.setAltitudeValueColor(context.getResources().getColor(R.color.dark_gray));
        altitudeOverlayRender.setAltitudeUnitTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        altitudeOverlayRender.setAltitudeUnitColor(context.getResources().getColor(R.color.dark_gray));
        return altitudeOverlayRender;
    }

    /**
     * Heart-rate samples need no mode check and no parsing. The first byte of each sample's
     * heart-rate array is converted with HeartRateOverlayUtil, so the only way this returns null
     * is a missing highlight, collection or data.
     */
    private static HeartRateOverlayDataProvider createHeartRateOverlayDataProvider(Highlight highlight, int maxHeartRate, int minHeartRate) {
        HeartRateOverlayDataProvider heartRateDataProvider = null;
        HeartRateOverlayDataProvider output = null;
        if (highlight != null && highlight.getSensorDataCollection() != null) {
            TreeMap<Integer, Integer> heartRateDataTreeMap = new TreeMap<>();

            List<SensorData> sensorDataList = highlight.getSensorDataCollection().getSensorDataList();
            for (SensorData sensorData : sensorDataList) {
                if (sensorData.getHeartRate() != null && sensorData.getHeartRate().length > 0) {
                    int offset = sensorData.getOffsetMillisecs() - (int) (highlight.getStartOffsetSecs() * 1000);
                    heartRateDataTreeMap.put(offset, HeartRateOverlayUtil.convertByteToInt(sensorData.getHeartRate()[0]));
                }
            }

            if (!heartRateDataTreeMap.isEmpty()) {
                heartRateDataProvider = new HeartRateOverlayDataProvider(heartRateDataTreeMap);
                heartRateDataProvider.setMaxValue(maxHeartRate);
                heartRateDataProvider.setMinValue(minHeartRate);
                output = heartRateDataProvider;
            }
        }
        return output;
    }

    private static HeartRateOverlayRender newHeartOverlayRenderInstance(Context context, int overlayPosition) {
        HeartRateOverlayRender heartRateOverlayRender = new HeartRateOverlayRender(overlayPosition);
        // The heart-rate render takes five bitmaps, which are two fills, two masks and an icon,
        // all decoded again on each call.
        heartRateOverlayRender.setOverlayMaxBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_heartrate_fillmax));
        heartRateOverlayRender.setOverlayMinBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_heartrate_fillmin));
        heartRateOverlayRender.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_heartrate_maskmax_noantialias));
        heartRateOverlayRender.setCropMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_heartrate_crop));
        heartRateOverlayRender.setBpmBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_heartrate_icon));

        heartRateOverlayRender.setHeartRateValueTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        heartRateOverlayRender.setHeartRateValueColor(context.getResources().getColor(R.color.dark_gray));
        heartRateOverlayRender.setHeartRateUnitTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        heartRateOverlayRender.setHeartRateUnitColor(context.getResources().getColor(R.color.dark_gray));
        return heartRateOverlayRender;
    }

    @IntDef(value = {NO_OVERLAY, SPEED_OVERLAY, G_FORCE_OVERLAY, ALTITUDE_OVERLAY, HEARTRATE_OVERLAY, GPS_TRACE_OVERLAY, G_FORCE_3D_OVERLAY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OverlayType {

    }
}
