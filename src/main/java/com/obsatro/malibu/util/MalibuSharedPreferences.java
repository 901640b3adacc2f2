/*
 * Static access point to the app's preferences. Crash-reporting consent is delegated to
 * CrashlyticsSharedPreferences, and every other value lives in SecureSharedPreferences under fixed
 * keys. Structured values are turned into strings before storage (through their own JSON or
 * toString methods, or through Gson) and parsed back on read. Most getters fall back to a new
 * default object, null or false when nothing is stored. Some keys use
 * putEncryptedString/getDecryptedString and others plain putString/getString, so each key must be
 * read with the same pair it was written with.
 */
package com.obsatro.malibu.util;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.ShakeConfig;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.ratemyapp.RateMyApp;
import com.obsatro.malibu.webservice.request.MySportsLoginRequest;
import com.obsatro.malibu.webservice.request.MySportsPasswordChangeRequest;
import com.obsatro.malibu.webservice.request.MySportsUserRegisterRequest;
import com.obsatro.util.security.CrashlyticsSharedPreferences;
import com.obsatro.util.security.SecureSharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MalibuSharedPreferences {
    private static final String TAG = "MalibuSharedPreferences";
    /**
     * These key strings are what is persisted on the device; changing one makes values already
     * saved under it unreachable.
     */
    private static final String TOMTOM_CAMERA_LICENCE = "TomTomCameraLicenceVersion";
    private static final String MY_STORY_SESSION = "MyStorySession";
    private static final String RATE_MY_APP_SESSION = "RateMyApp";
    private static final String TERMS_AND_CONDITIONS_CHOICE = "TERMS_AND_CONDITIONS_CHOICE";
    private static final String VIDEO_EXPORT_QUALITY_CHOICE = "VIDEO_EXPORT_QUALITY_CHOICE";
    private static final String HIGHLIGHT_UNITS_CHOICE = "HIGHLIGHT_UNITS_CHOICE";
    private static final String LIBRARY_TAB_HIGHLIGHT = "LIBRARY_TAB_HIGHLIGHT";
    private static final String MYSPORTS_LOGIN_REQUEST_KEY = "MySportsLoginRequest";
    private static final String MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY = "MySportsPasswordChangeRequest";
    private static final String MYSPORTS_USER_REGISTER_REQUEST_KEY = "MySportsUserRegisterRequest";
    private static final String SHAKE_CONFIG = "ShakeConf";
    private static final String SERVICE_CONFIG = "serviceConfig";
    private static final String DEFAULT_SERVICE_CONFIG = "defServiceConfig";

    private static final String PREVIOUSLY_CONNECTED_CAMERAS = "PrevConnCameras";
    private static final String LOCATION_DENIED_NEVER_ASK_AGAIN = "locDenied";
    private static final String STORAGE_DENIED_NEVER_ASK_AGAIN = "storageDenied";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private MalibuSharedPreferences() {
    }

    public static void setCrashlyticsEnabled(boolean enable) {
        CrashlyticsSharedPreferences.setCrashlyticsEnabled(enable);
    }

    public static boolean isCrashlyticsEnabled() {
        return CrashlyticsSharedPreferences.isCrashlyticsEnabled();
    }


    public static String getCameraLicenseVersion() {
        // Stored as a plain, unencrypted string; returns null when no version has been saved.
        return SecureSharedPreferences.getInstance().getString(TOMTOM_CAMERA_LICENCE, null);
    }

    public static void setCameraLicenseVersion(String cameraLicenseVersion) {
        SecureSharedPreferences.getInstance().edit().putString(TOMTOM_CAMERA_LICENCE, cameraLicenseVersion).commit();
    }

    public static MyStorySession getMyStorySession() {

        String myStorySession = SecureSharedPreferences.getInstance().getDecryptedString(MY_STORY_SESSION, null);
        // When nothing is stored, a new default session is returned instead of null; otherwise
        // whatever MyStorySession.fromString returns is passed through.
        return (myStorySession != null) ? MyStorySession.fromString(myStorySession) : new MyStorySession();
    }

    public static void setMyStorySession(MyStorySession myStorySession) {
        String myStorySessionString = myStorySession.toJsonString();
        SecureSharedPreferences.getInstance().edit().putEncryptedString(MY_STORY_SESSION, myStorySessionString).apply();
    }

    public static RateMyApp getRateMyApp() {

        String rateMyAppString = SecureSharedPreferences.getInstance().getDecryptedString(RATE_MY_APP_SESSION, null);
        // fromJsonString is handed null when nothing is stored; whenever it returns null, a new
        // RateMyApp is substituted.
        RateMyApp rateMyApp = RateMyApp.fromJsonString(rateMyAppString);
        return rateMyApp == null ? new RateMyApp() : rateMyApp;
    }

    public static void updateRateMyApp(RateMyApp rateMyApp) {
        final String rateMyAppString = rateMyApp.toJsonString();
        SecureSharedPreferences.getInstance().edit().putEncryptedString(RATE_MY_APP_SESSION, rateMyAppString).apply();
    }

    public static void setTermsAndConditionsChoice(boolean choice) {
        SecureSharedPreferences.getInstance().edit().putBoolean(TERMS_AND_CONDITIONS_CHOICE, choice).commit();
    }

    public static boolean getTermsAndConditionsChoice() {

        // Reads as false until a choice has been stored.
        return SecureSharedPreferences.getInstance().getBoolean(TERMS_AND_CONDITIONS_CHOICE, false);
    }

    public static void setPrefferedVideoExportQualitySetting(VideoQualitySetting videoExportQualitySetting) {
        String videoExportQualitySettingString = null;
        // A null setting leaves the string null, and that null is passed on to putEncryptedString
        // as is.
        if (videoExportQualitySetting != null) {
            videoExportQualitySettingString = new Gson().toJson(videoExportQualitySetting);
        }
        SecureSharedPreferences.getInstance().edit().putEncryptedString(VIDEO_EXPORT_QUALITY_CHOICE, videoExportQualitySettingString).apply();
    }

    /**
     * Gets VideoQualitySetting.
     *
     * @return video quality settings for exporting the main video timeline
     */
    public static VideoQualitySetting getPrefferedVideoExportQualitySetting() {
        String prefferedVideoQualitySettingsString = SecureSharedPreferences.getInstance().getDecryptedString(VIDEO_EXPORT_QUALITY_CHOICE, null);
        VideoQualitySetting videoExportQualitySetting = null;
        if (prefferedVideoQualitySettingsString != null) {
            // Gson rebuilds the object from the JSON written by the setter, so
            // VideoQualitySetting's fields must stay compatible with values already stored.
            videoExportQualitySetting = new Gson().fromJson(prefferedVideoQualitySettingsString, VideoQualitySetting.class);
        }
        return videoExportQualitySetting;
    }

    public static void setHighlightUnitsChoice(boolean choice) {
        SecureSharedPreferences.getInstance().edit().putBoolean(HIGHLIGHT_UNITS_CHOICE, choice).commit();
    }

    public static boolean isHighlightUnitsChoiceImperial() {

        // true means imperial; an unset value reads as false.
        return SecureSharedPreferences.getInstance().getBoolean(HIGHLIGHT_UNITS_CHOICE, false);
    }

    /**
     * Sets shared preference which tells the app whether to open Highlights tab when showing My Library.
     *
     * @param value Value to be set.
     */
    public static void setOpenLibraryTabHighlight(boolean value) {
        SecureSharedPreferences.getInstance().edit().putBoolean(LIBRARY_TAB_HIGHLIGHT, value).commit();
    }

    /**
     * Get shared preference which tells the app whether to open Highlights tab when showing My Library.
     *
     * @return Value as boolean.
     */
    public static boolean shouldOpenHighlightTab() {
        return SecureSharedPreferences.getInstance().getBoolean(LIBRARY_TAB_HIGHLIGHT, false);
    }

    /**
     * Sets saved MySportsLoginRequest to shared preferences
     *
     * @param mySportsLoginRequest Request that needs to be stored in shared preferences
     * @return boolean value of operation
     */
    public static boolean setMySportsLoginRequest(MySportsLoginRequest mySportsLoginRequest) {
        // Stores toString() output that getMySportsLoginRequest parses with fromString, so the two
        // must stay inverse for the round trip. The boolean returned is commit()'s result.
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_LOGIN_REQUEST_KEY, mySportsLoginRequest.toString()).commit();
    }

    /**
     * Gets MySportsLoginRequest from shared preferences
     *
     * @return MySportsLoginRequest object
     */
    public static MySportsLoginRequest getMySportsLoginRequest() {
        // fromString is handed null when no request is stored; what it returns in that case is up
        // to that method.
        return MySportsLoginRequest.fromString(SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_LOGIN_REQUEST_KEY, null));
    }

    /**
     * Removes MySportsLoginRequest from shared preferences
     *
     * @return boolean value of operation
     */
    public static boolean removeMySportsLoginRequest() {
        // After removal, the next getMySportsLoginRequest passes null to fromString.
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_LOGIN_REQUEST_KEY).commit();
    }

    /**
     * Sets saved MySportsPasswordChangeRequest to shared preferences
     *
     * @param mySportsPasswordChangeRequest Request that needs to be stored in shared preferences
     * @return boolean value of operation
     */
    public static boolean setMySportsPasswordChangeRequest(MySportsPasswordChangeRequest mySportsPasswordChangeRequest) {
        // Same toString()/fromString() round trip as the login request, under its own key.
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY, mySportsPasswordChangeRequest.toString()).commit();
    }

    /**
     * Gets MySportsPasswordChangeRequest from shared preferences
     *
     * @return MySportsPasswordChangeRequest object
     */
    public static MySportsPasswordChangeRequest getMySportsPasswordChangeRequest() {
        return MySportsPasswordChangeRequest.fromString(SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY, null));
    }

    /**
     * Removes MySportsPasswordChangeRequest from shared preferences
     *
     * @return boolean value of operation
     */
    public static boolean removeMySportsPasswordChangeRequest() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY).commit();
    }

    /**
     * Sets saved MySportsUserRegisterRequest to shared preferences
     *
     * @param mySportsUserRegisterRequest Request that needs to be stored in shared preferences
     * @return boolean value of operation
     */
    public static boolean setMySportsUserRegisterRequest(MySportsUserRegisterRequest mySportsUserRegisterRequest) {
        // Same toString()/fromString() round trip as the login request, under its own key.
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_USER_REGISTER_REQUEST_KEY, mySportsUserRegisterRequest.toString()).commit();
    }

    /**
     * Gets MySportsUserRegisterRequest from shared preferences
     *
     * @return MySportsUserRegisterRequest object
     */
    public static MySportsUserRegisterRequest getMySportsUserRegisterRequest() {
        return MySportsUserRegisterRequest.fromString(SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_USER_REGISTER_REQUEST_KEY, null));
    }

    /**
     * Removes MySportsUserRegisterRequest from shared preferences
     *
     * @return boolean value of operation
     */
    public static boolean removeMySportsUserRegisterRequest() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_USER_REGISTER_REQUEST_KEY).commit();
    }

    public static ShakeConfig getShakeConfig() {
        // Read with plain getString because setShakeConfig writes with plain putString; this value
        // is not encrypted.
        String shakeConfigString = SecureSharedPreferences.getInstance().getString(SHAKE_CONFIG, null);
        Logger.debug(TAG, "Shake config: " + shakeConfigString);

        ShakeConfig shakeConfig;
        // A missing string and a null result from fromString both fall through to a new default
        // ShakeConfig.
        if (shakeConfigString != null) {
            shakeConfig = ShakeConfig.fromString(shakeConfigString);
            if (shakeConfig != null) {
                return shakeConfig;
            }
        }
        shakeConfig = new ShakeConfig();
        return shakeConfig;
    }

    public static void setShakeConfig(ShakeConfig shakeConfig) {
        Logger.debug(TAG, "Storing ShakeConfig: " + shakeConfig.toString());
        // toString() is the storage format here, so it must produce what ShakeConfig.fromString
        // accepts.
        SecureSharedPreferences.getInstance().edit().putString(SHAKE_CONFIG, shakeConfig.toString()).apply();
    }

    public static String getServiceConfig() {
        // ServiceConfigUpdateHandler writes this key with the fetched configuration's JSON;
        // returns null when nothing is stored.
        return SecureSharedPreferences.getInstance().getDecryptedString(SERVICE_CONFIG, null);
    }

    public static void setServiceConfig(String serviceConfig) {
        SecureSharedPreferences.getInstance().edit().putEncryptedString(SERVICE_CONFIG, serviceConfig).apply();
    }

    /**
     * Kept under its own key, so writing a fetched configuration never overwrites the default one.
     */
    public static String getDefaultServiceConfig() {
        return SecureSharedPreferences.getInstance().getDecryptedString(DEFAULT_SERVICE_CONFIG, null);
    }

    public static void setDefaultServiceConfig(String serviceConfig) {
        SecureSharedPreferences.getInstance().edit().putEncryptedString(DEFAULT_SERVICE_CONFIG, serviceConfig).apply();
    }

    public static void addConnectedCameraToList(@NonNull String cameraSsid) {
        // An SSID already in the list causes no write. Otherwise it is added to the stored set,
        // which starts out empty when nothing is stored yet.
        if (!isPreviouslyConnectedCamera(cameraSsid)) {
            Set<String> previouslyConnectedCameras = SecureSharedPreferences.getInstance().getStringSet(PREVIOUSLY_CONNECTED_CAMERAS, new HashSet<String>());
            previouslyConnectedCameras.add(cameraSsid);
            SecureSharedPreferences.getInstance().edit().putStringSet(PREVIOUSLY_CONNECTED_CAMERAS, previouslyConnectedCameras).apply();
        }
    }

    public static boolean isPreviouslyConnectedCamera(String cameraSsid) {
        // The empty-set default makes an unknown key read as an empty set, so the answer is false
        // rather than an exception.
        Set<String> previouslyConnectedCameras = SecureSharedPreferences.getInstance().getStringSet(PREVIOUSLY_CONNECTED_CAMERAS, new HashSet<String>());
        return previouslyConnectedCameras.contains(cameraSsid);
    }

    public static boolean isAnyCameraPreviouslyConnected() {
        Set<String> previouslyConnectedCameras = SecureSharedPreferences.getInstance().getStringSet(PREVIOUSLY_CONNECTED_CAMERAS, new HashSet<String>());
        // Example: after one addConnectedCameraToList call the set holds one SSID and this returns
        // true; with nothing stored, the empty default gives false.
        return (previouslyConnectedCameras != null && !previouslyConnectedCameras.isEmpty());
    }

    public static void setLocationDeniedNeverAskAgain(boolean denied) {
        // Stored as a plain boolean; an unset flag reads as false.
        SecureSharedPreferences.getInstance().edit().putBoolean(LOCATION_DENIED_NEVER_ASK_AGAIN, denied).apply();
    }

    public static boolean isLocationDeniedNeverAskAgain() {
        return SecureSharedPreferences.getInstance().getBoolean(LOCATION_DENIED_NEVER_ASK_AGAIN, false);
    }

    public static void setStoragenDeniedNeverAskAgain(boolean denied) {
        // Stored as a plain boolean; an unset flag reads as false.
        SecureSharedPreferences.getInstance().edit().putBoolean(STORAGE_DENIED_NEVER_ASK_AGAIN, denied).apply();
    }

    public static boolean isStorageDeniedNeverAskAgain() {
        return SecureSharedPreferences.getInstance().getBoolean(STORAGE_DENIED_NEVER_ASK_AGAIN, false);
    }
}
