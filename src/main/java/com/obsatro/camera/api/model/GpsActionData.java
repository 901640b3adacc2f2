package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One GPS fix. The numbers are decimal strings; an empty string means the value is absent.
 */
public class GpsActionData {

    /**
     * The kind of fix; only a 2D or 3D fix carries usable data.
     */
    public enum Mode {
        @SerializedName("NONE") NO_FIX(false),
        @SerializedName("2D") FIX_2D(true),
        @SerializedName("3D") FIX_3D(true);

        private final boolean mValidForData;

        Mode(boolean validForData) {
            mValidForData = validForData;
        }

        public boolean isValidForData() {
            return mValidForData;
        }
    }

    @SerializedName("mode")
    private Mode mMode;
    @SerializedName("latitude")
    private String mLatitude;
    @SerializedName("longitude")
    private String mLongitude;
    @SerializedName("track")
    private String mTrack;
    @SerializedName("speed_mps")
    private String mSpeedMps;
    @SerializedName("altitude_meters")
    private String mAltitudeMeters;

    public Mode getMode() {
        return mMode != null ? mMode : Mode.NO_FIX;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getTrack() {
        return mTrack;
    }

    public String getSpeedMps() {
        return mSpeedMps;
    }

    public String getAltitudeMeters() {
        return mAltitudeMeters;
    }
}
