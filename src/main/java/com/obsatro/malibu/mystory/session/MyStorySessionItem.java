/*
 * Describes one clip of a session: its highlight, sound and soundtrack flags, file path, and which
 * overlay type sits at each overlay position, plus an unserialized map of data providers per
 * overlay type. hasOverlayData checks the highlight's sensor data against the chosen overlay
 * types, sending each type to a GPS, g-force or heart-rate check. isSoundOn combines the stored
 * flag with whether the video mode can carry sound and whether a soundtrack exists.
 */
package com.obsatro.malibu.mystory.session;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.obsatro.camera.api.model.GpsActionData;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.camera.api.model.Video;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mystory.creator.overlay.gforce.AccelerometerUtil;

import java.util.HashMap;
import java.util.Map;

public class MyStorySessionItem {
    private static final String TAG = "MyStorySessionItem";

    @Expose
    private boolean mSoundOn;
    @Expose
    private String mPathFilePath;
    @Expose
    private boolean mHasSoundtrack;
    /**
     * Boxed so it can be null; isOverlayEnabled treats null as true.
     */
    @Expose
    private Boolean mIsOverlayEnabled;
    @Expose
    private Highlight mTag;
    /*
    overlay position ID => overlay type ID, used to recreate the overlays depending on what
    was rendered to screen / decided by the user
     */
    @Expose
    private HashMap<Integer, Integer> mOverlayPositionTypeMap;
    /*
    The overlay data-provider for the overlay type ID
    */
    private HashMap<Integer, OverlayDataProvider> mOverlayTypeProviderMap = new HashMap<>();

    public MyStorySessionItem(Highlight tag, boolean soundOn) {
        this.mTag = tag;
        this.mSoundOn = soundOn;
    }

    /**
     * hasSoundtrack lets isSoundOn return the stored flag even for clips whose own video has no
     * sound.
     */
    public MyStorySessionItem(Highlight tag, boolean soundOn, boolean hasSoundtrack) {
        this(tag, soundOn);
        this.mHasSoundtrack = hasSoundtrack;
    }


    /**
     * Returns true if no overlays are chosen or if at least one chosen type has data; types 1 and
     * 4 with heart-rate data but no GPS give true, because the heart-rate check passes.
     */
    public boolean hasOverlayData() {
        if (mOverlayPositionTypeMap != null && !mOverlayPositionTypeMap.isEmpty()) {
            for (Integer overlayType : mOverlayPositionTypeMap.values()) {
                if (isDataAvailableForOverlay(overlayType)) {
                    return true;
                }
            }
            return false;
        }

        // No overlays selected, so nothing is missing
        return true;
    }

    /**
     * A missing highlight or sensor collection gives false for every type, type 0 included; types
     * 1, 3 and 5 share the GPS check, 2 and 6 the g-force check, 4 the heart-rate check, and any
     * other type gives false.
     */
    private boolean isDataAvailableForOverlay(int overlayType) {
        if (mTag == null || mTag.getSensorDataCollection() == null) {
            return false;
        }

        switch (overlayType) {
            case 0:
                Logger.debug(TAG, "No overlay always has data for " + mTag.getId());
                return true;
            case 1:
            case 3:
            case 5:
                return isGpsDataAvailable(mTag.getSensorDataCollection());
            case 2:
            case 6:
                return AccelerometerUtil.isGForceDataAvailable(mTag.getSensorDataCollection());
            case 4:
                return isHeartRateDataAvailable(mTag.getSensorDataCollection());
            default:
                return false;
        }
    }

    /**
     * Looks only at the first GPS sample of each sensor entry; it counts when its mode is valid
     * for data and its speed string parses as a double. A parse failure is logged and the search
     * goes on with the next entry.
     */
    private boolean isGpsDataAvailable(@NonNull SensorDataCollection sensorData) {
        for (SensorData data : sensorData.getSensorDataList()) {
            if (data.getGps() != null && data.getGps().size() > 0) {
                GpsActionData dataFromGps = data.getGps().get(0);
                if (dataFromGps.getMode().isValidForData()) {
                    try {
                        Double.parseDouble(dataFromGps.getSpeedMps());
                        Logger.debug(TAG, "Found usable GPS data for " + mTag.getId());
                        return true;
                    } catch (NumberFormatException ex) {
                        // Log the exception
                        Logger.exception(new Throwable("NFE in creating speed overlay render: "
                                + ex.getMessage()));
                    }
                }
            }
        }

        Logger.debug(TAG, "Couldn't find usable GPS data for " + mTag.getId());
        return false;
    }

    /**
     * Any sensor entry with a non-empty heart-rate array is enough.
     */
    private boolean isHeartRateDataAvailable(@NonNull SensorDataCollection sensorData) {
        for (SensorData data : sensorData.getSensorDataList()) {
            if (data.getHeartRate() != null && data.getHeartRate().length > 0) {
                Logger.debug(TAG, "Found usable HR data for " + mTag.getId());
                return true;
            }
        }

        Logger.debug(TAG, "Couldn't find usable HR data for " + mTag.getId());
        return false;
    }

    public Highlight getHighlight() {
        return mTag;
    }

    public void setHighlight(Highlight highlight) {
        this.mTag = highlight;
    }

    /**
     * Returns false only when the video cannot carry sound and there is no soundtrack; otherwise
     * the stored flag is returned unchanged.
     */
    public boolean isSoundOn() {
        if (!isHighlightSoundAvailable() && !mHasSoundtrack) {
            // Disable sound selection if highlight can't produce sound
            return false;
        }
        return mSoundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.mSoundOn = soundOn;
    }

    public String getFilePath() {
        return mPathFilePath;
    }

    public void setFilePath(String filePath) {
        this.mPathFilePath = filePath;
    }

    /**
     * The map key is the position and the value the type, so one type can sit at several
     * positions. The map may be shared with other items through MyStorySession.createItem, so the
     * change can show in them too.
     */
    public void setOverlayTypeForPosition(int overlayType, int overlayPosition) {
        if (mOverlayPositionTypeMap == null) {
            mOverlayPositionTypeMap = new HashMap<>();
        }

        mOverlayPositionTypeMap.put(overlayPosition, overlayType);
    }

    public void setOverlayDataProviderForType(int overlayType,
                                              OverlayDataProvider overlayDataProvider) {
        if (mOverlayTypeProviderMap == null) {
            mOverlayTypeProviderMap = new HashMap<>();
        }
        mOverlayTypeProviderMap.put(overlayType, overlayDataProvider);
    }

    /**
     * The loop breaks right after removing, since iterating the HashMap further after remove would
     * throw ConcurrentModificationException; so only the first position found with this type is
     * cleared. The Integer value is unboxed for the == comparison.
     */
    public void removeOverlay(int overlayType) {
        if (mOverlayPositionTypeMap != null) {
            for (Map.Entry<Integer, Integer> overlayPositionTypeEntry :
                    mOverlayPositionTypeMap.entrySet()) {
                if (overlayPositionTypeEntry.getValue() == overlayType) {
                    mOverlayPositionTypeMap.remove(overlayPositionTypeEntry.getKey());
                    break;
                }
            }
        }

        if (mOverlayTypeProviderMap != null) {
            mOverlayTypeProviderMap.remove(overlayType);
        }
    }

    public void clearAllOverlays() {
        if (mOverlayPositionTypeMap != null) {
            mOverlayPositionTypeMap.clear();
        }
        if (mOverlayTypeProviderMap != null) {
            mOverlayTypeProviderMap.clear();
        }
    }

    /**
     * Stores the given map itself, not a copy.
     */
    public void setOverlayPositionTypeMap(HashMap<Integer, Integer> overlaysMap) {
        mOverlayPositionTypeMap = overlaysMap;
    }

    public HashMap<Integer, Integer> getOverlayPositionTypeMap() {
        return mOverlayPositionTypeMap;
    }

    /**
     * Overlays count as enabled until setOverlayEnabled stores a value.
     */
    public boolean isOverlayEnabled() {
        return mIsOverlayEnabled == null ? true : mIsOverlayEnabled;
    }

    public void setOverlayEnabled(boolean isOverlayEnabled) {
        mIsOverlayEnabled = isOverlayEnabled;
    }

    public OverlayDataProvider getOverlayDataProviderForType(int overlayType) {
        return mOverlayTypeProviderMap == null ? null : mOverlayTypeProviderMap.get(overlayType);
    }

    /**
     * A missing highlight or video is treated as able to carry sound; only time-lapse and
     * night-lapse modes cannot.
     */
    private boolean isHighlightSoundAvailable() {
        if (mTag == null || mTag.getVideo() == null) {
            return true;
        }

        if (mTag.getVideo().getMode() == Video.Mode.TIME_LAPSE ||
                mTag.getVideo().getMode() == Video.Mode.NIGHT_LAPSE) {
            // Time-lapse videos do not have sound
            return false;
        }

        return true;
    }
}
