/*
 * Holds what the app knows about one camera: a name taken from its Wi-Fi network name, firmware
 * version, camera ID, pre-shared key, and the notification and viewfinder ports. The camera
 * address is read once when the class loads and is shared by every instance, as is the base API
 * URL built from it. Names must match CAMERA_NAME_PATTERN, and equality uses only the name.
 * Instances round-trip through JSON via toString and fromString.
 */
package com.obsatro.camera.model;

import com.google.gson.Gson;
import com.obsatro.camera.wifi.WifiScanResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple data container representing the physical camera
 */
public class Camera {

    private static final String TAG = Camera.class.getSimpleName();

    /**
     * Accepts exactly "BANDIT-" followed by a letter, a digit and a letter, e.g. "BANDIT-A1b";
     * "BANDIT-A12" fails.
     */
    private static final String CAMERA_NAME_PATTERN = "^BANDIT-[a-zA-Z]\\d[a-zA-Z]$";

    private static final InetAddress IP_ADDRESS;
    private static final String BASE_URL;
    private String mFirmwareVersion;
    private String mPreSharedKey;
    /**
     * These defaults stay until a setter changes them, and an instance that Gson builds keeps them
     * for any field its JSON omits.
     */
    private int mNotificationsPort = 4002;
    private int mViewFinderStreamingPort = 4000;
    protected String mName;
    private String mCameraId;

    static {
        // The address is a literal, so no lookup happens; the catch only fires on a malformed
        // literal, which then fails class loading. The camera.address property points runs and
        // tests at a camera stand-in on this machine.
        try {
            IP_ADDRESS = InetAddress.getByName(System.getProperty("camera.address", "192.168.1.101"));
        } catch (UnknownHostException e) {
            throw new RuntimeException("DEFAULT IP ADDRESS IS FAULTY!");
        }
    }

    static {
        BASE_URL = "http://" + IP_ADDRESS.getHostAddress() + "/api";
    }

    public Camera() {
    }

    /**
     * Throws IllegalArgumentException when the SSID does not match the name pattern; a null scan
     * result leaves the name empty instead.
     */
    public Camera(final WifiScanResult scanResult) {
        this();
        mName = scanResult != null ? getNameFromSsid(scanResult.getSsid()): "";
    }

    public String getName() {
        return mName;
    }

    /**
     * Wraps the name in double quotes, e.g. BANDIT-A1b becomes "BANDIT-A1b" with the quotes
     * included; with no name set it returns null.
     */
    public String getSsid() {
        return mName != null ? "\"".concat(mName).concat("\"") : null;
    }

    public String getBaseUrl() {
        return BASE_URL;
    }

    public String getHostAddress() {
        return IP_ADDRESS.getHostAddress();
    }

    public int getNotificationsPort() {
        return mNotificationsPort;
    }

    public int getViewFinderStreamingPort() {
        return mViewFinderStreamingPort;
    }

    public void setNotificationsPort(int notificationsPort) {
        this.mNotificationsPort = notificationsPort;
    }

    public void setViewFinderStreamingPort(int viewFinderStreamingPort) {
        this.mViewFinderStreamingPort = viewFinderStreamingPort;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public void setCameraId(String cameraId) {
        this.mCameraId = cameraId;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    /**
     * Gson writes only instance fields, so the shared address and URL stay out of the JSON and
     * come from the class again after fromString.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * @param jsonString created from a camera object in toString()
     * @return a new camera object, from a string JSON content representing a camera
     */
    public static Camera fromString(String jsonString) {
        return new Gson().fromJson(jsonString, Camera.class);
    }

    /**
     * Distinct cameras are equal only when both names are non-null and identical, so two cameras
     * without names never match unless they are the same object.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final Camera that = (Camera) o;

            // Cameras are compared by name, which is unique per camera.
            if (getName() == null ||
                    that.getName() == null ||
                    !getName().equals(that.getName())) {
                result = false;
            }
        }

        return result;
    }

    /**
     * The base URL is the same for every instance, so the hash varies only with the name, which
     * keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        return (result * 31) + (getBaseUrl() != null ? getBaseUrl().hashCode() : 0);
    }


    public String getPreSharedKey() {
        return mPreSharedKey;
    }

    public void setPreSharedKey(String preSharedKey) {
        mPreSharedKey = preSharedKey;
    }

    public static boolean isValidCameraName(final String ssid) {
        final Pattern pattern = Pattern.compile(CAMERA_NAME_PATTERN);
        final Matcher matcher = pattern.matcher(ssid);
        return matcher.matches();
    }


    /**
     * Returns the SSID unchanged when the whole string matches, otherwise throws
     * IllegalArgumentException with no message.
     */
    public static String getNameFromSsid(String ssid) {
        final Pattern wifiPattern = Pattern.compile(CAMERA_NAME_PATTERN);
        final Matcher wifiMatcher = wifiPattern.matcher(ssid);

        if (wifiMatcher.matches()) {
            return ssid;
        }

        throw new IllegalArgumentException();
    }
}
