package com.obsatro.malibu.update.firmware;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obsatro.logger.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class FirmwareVersion implements Comparable<FirmwareVersion> {
    private static final String TAG = FirmwareVersion.class.getSimpleName();
    public static final int GREATER_THAN = 1;
    public static final int LESS_THAN = -1;
    public static final int EQUAL = 0;

    @SerializedName("major")
    private final int mMajor;
    @SerializedName("minor")
    private final int mMinor;
    @SerializedName("revision")
    private final int mRevision;
    @SerializedName("build")
    private final int mBuildNumber;
    @SerializedName("url")
    private final String mUrl;

    /**
     * Create a FirmwareVersion object based on the input stream.
     *
     * @param inputStream the InputStream to parse
     * @return a valid {@link FirmwareVersion} object or an Empty one in case of a parsing failure
     */
    public static FirmwareVersion createInstance(InputStream inputStream) {
        FirmwareVersion firmwareVersion;

        FirmwareXmlParser parser = new FirmwareXmlParser();
        try {
            parser.parse(inputStream);
            firmwareVersion = parser.getParsedVersion();
        } catch (XmlPullParserException e) {
            Logger.exception(e);
            firmwareVersion = new FirmwareVersion(0, 0, 0, 0, "");
        } catch (IOException e) {
            Logger.exception(e);
            firmwareVersion = new FirmwareVersion(0, 0, 0, 0, "");
        } catch (InvalidVersionXmlException e) {
            Logger.exception(e);
            firmwareVersion = new FirmwareVersion(0, 0, 0, 0, "");
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }

        String summary = "See below: \n isValid = " + Boolean.toString(firmwareVersion.isValid()) +
                "\n major = " + Integer.toString(firmwareVersion.mMajor) +
                "\n minor = " + Integer.toString(firmwareVersion.mMinor) +
                "\n revision = " + Integer.toString(firmwareVersion.mRevision) +
                "\n build = " + Integer.toString(firmwareVersion.mBuildNumber) +
                "\n url = " + firmwareVersion.mUrl;

        Logger.debug(TAG, "parsed version = " + summary);
        return firmwareVersion;
    }

    public FirmwareVersion(int major, int minor, int revision, int buildNumber, String url) {
        mMajor = major;
        mMinor = minor;
        mRevision = revision;
        mBuildNumber = buildNumber;
        mUrl = url;
    }

    /**
     * Check that good data was received from the firmware update XML.
     *
     * @return true if at least one version number is nonzero and the url is set
     */
    public boolean isValid() {
        boolean isEmpty = (mMajor == 0 && mMinor == 0 && mRevision == 0 && mBuildNumber == 0) || mUrl == null || mUrl.equals("");
        Logger.debug(TAG, "firmware version is valid:" + !isEmpty);

        return !isEmpty;
    }

    /**
     * @param firmwareVersion the firmware version to match against
     * @return true if the given firmwareVersion fits for an update
     */
    public boolean isValidUpdateFor(FirmwareVersion firmwareVersion) {
        boolean isValidUpdate;
        if (!isValid()) {
            isValidUpdate = false;
        } else if (firmwareVersion == null || !firmwareVersion.isValid()) {
            isValidUpdate = true;
        } else {
            isValidUpdate = this.compareTo(firmwareVersion) == GREATER_THAN;
        }

        return isValidUpdate;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRevision() {
        return mRevision;
    }

    public int getBuildNumber() {
        return mBuildNumber;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Checks the wrapped versions for a major minor revision up precedence logic.
     *
     * @param other the firmware version object this is compared with
     * @return {@link #GREATER_THAN}, {@link #LESS_THAN}, or {@link #EQUAL}.
     */
    @Override
    public int compareTo(FirmwareVersion other) {
        int compare;

        if (mMajor < other.mMajor) {
            compare = LESS_THAN;
        } else if (mMajor > other.mMajor) {
            compare = GREATER_THAN;
        } else {
            if (mMinor < other.mMinor) {
                compare = LESS_THAN;
            } else if (mMinor > other.mMinor) {
                compare = GREATER_THAN;
            } else {
                if (mRevision < other.mRevision) {
                    compare = LESS_THAN;
                } else if (mRevision > other.mRevision) {
                    compare = GREATER_THAN;
                } else {
                    compare = EQUAL;
                }
            }
        }

        return compare;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static FirmwareVersion fromJsonString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, FirmwareVersion.class);
    }
}
