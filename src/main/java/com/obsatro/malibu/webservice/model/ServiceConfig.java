package com.obsatro.malibu.webservice.model;

import android.support.annotation.StringDef;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Endpoint templates filled by Gson from the config JSON. Getters with parameters substitute the
 * placeholders below into the stored template. A key missing from the JSON leaves its field null,
 * and that getter then throws or returns null.
 */
public class ServiceConfig {

    public static final String PROD = "prod";
    public static final String PREPROD = "preprod";
    public static final String TEST = "test";
    public static final String UNKNOWN = "unknown";

    private static final String TAG = "ServiceConfig";
    /**
     * "{TOKEN}" is not a prefix of "{TOKEN_TYPE}" because of its closing brace, so replacing one
     * never touches the other.
     */
    private static final String PLACEHOLDER_TOKEN = "{TOKEN}";
    private static final String PLACEHOLDER_TOKEN_TYPE = "{TOKEN_TYPE}";
    private static final String PLACEHOLDER_LOCALE = "{LOCALE}";
    private static final String PLACEHOLDER_FORUM_ID = "{FORUM_ID}";
    private static final String PLACEHOLDER_DAYS = "{DAYS}";
    private static final String PLACEHOLDER_PRODUCT_ID = "{PRODUCT_ID}";
    private static final String PLACEHOLDER_APP_VERSION = "{APP_VER}";
    private static final String PLACEHOLDER_PRODUCT_NAME = "{PRODUCT_NAME}";
    private static final String PLACEHOLDER_PLATFORM = "{PLATFORM}";
    private static final String PLACEHOLDER_ACTIVITY_TYPE = "{ACTIVITY_TYPE}";
    private static final String PLACEHOLDER_GOAL_TYPE = "{GOAL_TYPE}";
    private static final String PLACEHOLDER_PERIOD = "{PERIOD}";
    private static final String PLACEHOLDER_MUID = "{MUID}";
    /**
     * Not used inside this class. It is a default for callers of the ephemeris getters.
     */
    public static final int DEFAULT_EPHEMERIS_DAYS = 3;

    @SerializedName("env")
    String mEnv;

    @SerializedName("self")
    String mSelf;

    /**
     * JSON keys include the "service:", "download:" or "webapp:" prefix and must match the config
     * file exactly.
     */
    @SerializedName("service:webshop")
    String mWebshopUrl;

    @SerializedName("service:webshop_actionsports")
    String mWebShopActionSportsUrl;

    @SerializedName("service:pairing_support")
    String mPairingSupportUrl;

    @SerializedName("service:ephemeris")
    String mEphemerisUrl;

    @SerializedName("service:ephemeris_glonass")
    String mEphemerisGlonassUrl;

    @SerializedName("service:activity_index")
    String mActivityIndexUrl;

    @SerializedName("service:goal_index")
    String mGoalIndexUrl;

    @SerializedName("service:firmware")
    String mFirmwareUrl;

    @SerializedName("download:demo_data")
    String mDemoDataUrl;

    @SerializedName("download:software_configuration")
    String mSoftwareConfigurationUrl;

    @SerializedName("service:manifest_upload")
    String mManifestUploadUrl;

    @SerializedName("service:golf_course_index")
    String mGolfCourseIndexUrl;

    @SerializedName("service:user_create")
    String mUserCreateUrl;

    @SerializedName("service:auth_user")
    String mAuthUserUrl;

    @SerializedName("service:register_device")
    String mRegisterDeviceUrl;

    @SerializedName("service:start_password_reset")
    String mStartPassResetUrl;

    @SerializedName("service:user_register")
    String mUserRegisterUrl;

    @SerializedName("service:activity_upload")
    String mActivityUploadUrl;

    @SerializedName("service:golf_course_finder")
    String mGolfCourseFinderUrl;

    @SerializedName("service:auth_scope")
    String mAuthScopeUrl;

    @SerializedName("service:user_self")
    String mUserSelfUrl;

    @SerializedName("service:user_prefs")
    String mUserPrefsUrl;

    @SerializedName("service:exporter_management")
    String mExporterManagementUrl;

    @SerializedName("service:golf_course_issue")
    String mGolfCourseIssueUrl;

    @SerializedName("webapp:login_page")
    String mWebLoginPageUrl;

    @SerializedName("service:auto_login")
    String mAutoLoginUrl;

    @SerializedName("service:logout")
    String mLogoutUrl;

    @SerializedName("service:user_update")
    String mUserUpdateUrl;

    @SerializedName("service:golf_manifest_upload")
    String mGolfManifestUploadUrl;

    @SerializedName("service:release_notes")
    String mReleaseNotesUrl;

    @SerializedName("webapp:progress_page")
    String mWebProgressPageUrl;

    /**
     * Gives the environment for this service config.
     *
     * @return One of following: {@value #PROD}, {@value #PREPROD}, {@value #TEST}, {@value #UNKNOWN}
     */
    public String getEnvironment() {
        // mEnv must be set. Switching on a null String throws NullPointerException even when
        // asserts are off.
        assert (mEnv != null);
        switch (mEnv) {
            case PROD:
            case PREPROD:
            case TEST:
                return mEnv;
            // Any other value, including a different case such as "PROD", is reported as UNKNOWN.
            // The stored field is left unchanged.
            default:
                return UNKNOWN;
        }
    }

    /**
     * Gets config self URL.
     *
     * @return Config URL.
     */
    public String getSelf() {
        assert (mSelf != null);
        return mSelf;
    }

    /**
     * Gets the webshop URL. Initialized with the given locale.
     *
     * @param locale In what locale the url should be.
     * @return Webshop URL.
     */
    public String getWebshopUrl(final String locale) {
        // String.replace swaps every occurrence and throws on a null locale. A template without
        // the placeholder is returned unchanged.
        return mWebshopUrl.replace(PLACEHOLDER_LOCALE, locale);
    }

    public String getWebshopActionSportsUrl(final String locale) {
        return mWebShopActionSportsUrl.replace(PLACEHOLDER_LOCALE, locale);
    }

    /**
     * Gets the pairing support URL.
     *
     * @return Pairing support URL.
     */
    public String getPairingSupportUrl(final String forumId) {
        return mPairingSupportUrl.replace(PLACEHOLDER_FORUM_ID, forumId);
    }

    /**
     * Gets the Ephemeris URL.
     *
     * @return The URL for downloading ephemeris.
     */
    public String getEphemerisUrl(final int days) {
        // With days 3, "{DAYS}" becomes "3".
        return mEphemerisUrl.replace(PLACEHOLDER_DAYS, String.valueOf(days));
    }

    /**
     * Gets the Ephemeris GLONASS URL.
     *
     * @return The URL for downloading ephemeris GLONASS.
     */
    public String getEphemerisGlonassUrl(final int days) {
        return mEphemerisGlonassUrl.replace(PLACEHOLDER_DAYS, String.valueOf(days));
    }

    /**
     * Gets the Activity Index URL.
     *
     * @return The URL for downloading activity index.
     */
    public String getActivityIndexUrl() {
        return mActivityIndexUrl;
    }

    /**
     * Gets the Goal Index URL.
     *
     * @return The URL for downloading goal index.
     */
    public String getGoalIndexUrl() {
        return mGoalIndexUrl;
    }

    /**
     * Gets the Firmware URL.
     *
     * @param productId Sport watch product ID.
     * @return URL for firmware meta.
     */
    public String getFirmwareUrl(final String productId) {
        return mFirmwareUrl.replace(PLACEHOLDER_PRODUCT_ID, productId);
    }

    /**
     * Gets the Firmware download URL.
     *
     * @param productId       Sport watch product ID.
     * @param firmwareFileUrl Firmware file name.
     * @return URL for downloading firmware, based on the firmware meta file.
     */
    public String getFirmwareDownloadUrl(final String productId, final String firmwareFileUrl) {
        // Replaces everything after the last slash of the meta URL with the file name. For
        // example, "a/b/meta" plus "fw.bin" gives "a/b/fw.bin".
        final String metaFileUrl = getFirmwareUrl(productId);
        final StringBuilder sb = new StringBuilder(metaFileUrl);
        // With no slash, lastIndexOf gives -1, so deletion starts at 0 and the result is just
        // firmwareFileUrl.
        sb.delete(sb.lastIndexOf("/") + 1, sb.length());
        return sb.append(firmwareFileUrl).toString();
    }

    /**
     * Gets the manifest upload URL.
     *
     * @return URL for uploading the manifest.
     */
    public String getManifestUploadUrl() {
        return mManifestUploadUrl;
    }

    /**
     * Gets Golf Course Index URL.
     *
     * @return URL for Golf Course Index.
     */
    public String getGolfCourseIndexUrl() {
        return mGolfCourseIndexUrl;
    }

    /**
     * Provide URL for user creation.
     *
     * @return URL for creating user.
     */
    public String getUserCreateUrl() {
        return mUserCreateUrl;
    }

    /**
     * Gets the user authorization url.
     *
     * @return URL for checking if this user is authorized to be at the corresponding service.
     */
    public String getAuthUserUrl() {
        return mAuthUserUrl;
    }

    /**
     * Gets the service scope url.
     *
     * @return URL for the auth scopes.
     */
    public String getAuthScopeUrl() {
        return mAuthScopeUrl;
    }

    /**
     * Provide URL for device registration.
     *
     * @return URL for device registration.
     */
    public String getRegisterDeviceUrl() {
        return mRegisterDeviceUrl;
    }

    /**
     * Provide URL to start the password reset process for an existing user.
     *
     * @return URL to trigger a reset-password process.
     */
    public String getStartPasswordResetUrl() {
        return mStartPassResetUrl;
    }

    public String getUserRegisterUrl(final String locale) {
        return mUserRegisterUrl.replace(PLACEHOLDER_LOCALE, locale);
    }

    /**
     * Provide the URL to upload activity to the MySports cloud.
     *
     * @return URL for uploading activity to MySports cloud.
     */
    public String getActivityUploadUrl() {
        return mActivityUploadUrl;
    }

    /**
     * Provide Golf Course Finder URL.
     *
     * @return URL for Golf Course Finder web app.
     */
    public String getGolfCourseFinderUrl() {
        return mGolfCourseFinderUrl;
    }

    /**
     * Get the user self url.
     *
     * @return URL for getting user specific information
     */
    public String getUserSelfUrl() {
        return mUserSelfUrl;
    }

    /**
     * Provides the user prefs url.
     *
     * @return URL for interacting with user prefs.
     */
    public String getUserPrefsUrl() {
        return mUserPrefsUrl;
    }

    /**
     * Provide Exporter Management URL.
     *
     * @return URL for exporter management.
     */
    public String getExporterManagementUrl() {
        return mExporterManagementUrl;
    }

    /**
     * Provide Golf Course Issue URL.
     *
     * @return URL for Golf Course Issue web app.
     */
    public String getGolfCourseIssueUrl(final String locale, final String productId) {
        // Locale is substituted first. A locale value containing "{PRODUCT_ID}" would be replaced
        // in the second step too.
        return mGolfCourseIssueUrl.replace(PLACEHOLDER_LOCALE, locale).replace(PLACEHOLDER_PRODUCT_ID,
                                                                               productId);
    }

    /**
     * Provide URL for web login page.
     *
     * @return URL for the web login page.
     */
    public String getWebLoginPageUrl() {
        return mWebLoginPageUrl;
    }

    public String getWebProgressPageUrl(final String activityType, final String goalType, final String period, final String muid, final String locale, final String token, final String tokenType) {
        // Substitution runs in the order shown. A value that contains a later placeholder's text
        // gets replaced by that later step. Every argument must be non-null.
        return mWebProgressPageUrl.replace(PLACEHOLDER_ACTIVITY_TYPE, activityType)
                .replace(PLACEHOLDER_GOAL_TYPE, goalType)
                .replace(PLACEHOLDER_PERIOD, period)
                .replace(PLACEHOLDER_MUID, muid)
                .replace(PLACEHOLDER_LOCALE, locale)
                .replace(PLACEHOLDER_TOKEN, token)
                .replace(PLACEHOLDER_TOKEN_TYPE, tokenType);
    }

    /**
     * Provide URL for the auto login url.
     *
     * @return URL for the auto login url.
     */
    public String getAutoLoginUrl() {
        return mAutoLoginUrl;
    }

    /**
     * Provide URL for the user logout.
     *
     * @return URL for the user logout.
     */
    public String getLogoutUrl() {
        return mLogoutUrl;
    }

    /**
     * Get the golf manifest upload url.
     *
     * @return URL for golf manifest.
     */
    public String getGolfManifestUploadUrl() {
        return mGolfManifestUploadUrl;
    }

    /**
     * Get the user update url. Null arguments leave their placeholder in place.
     *
     * @param locale    Locale. May be null.
     * @param token     Token. May be null.
     * @param tokenType Token type. May be null.
     * @return URL for user update.
     */
    public String getUserUpdateUrl(final String locale, final String token, final String tokenType) {
        // Unlike replace, this swaps only the first occurrence of each placeholder. A null
        // argument leaves its placeholder as is.
        final StringBuilder sb = new StringBuilder(mUserUpdateUrl);
        if (locale != null) {
            // indexOf returns -1 when the template lacks the placeholder, and the replace below
            // then throws. So every non-null argument needs its placeholder in the template.
            final int localeIndex = sb.indexOf(PLACEHOLDER_LOCALE);
            sb.replace(localeIndex, localeIndex + PLACEHOLDER_LOCALE.length(), locale);
        }
        if (token != null) {
            // Safe to search before the token type is replaced, because "{TOKEN}" does not match
            // inside "{TOKEN_TYPE}".
            final int tokenIndex = sb.indexOf(PLACEHOLDER_TOKEN);
            sb.replace(tokenIndex, tokenIndex + PLACEHOLDER_TOKEN.length(), token);
        }
        if (tokenType != null) {
            final int tokenTypeIndex = sb.indexOf(PLACEHOLDER_TOKEN_TYPE);
            sb.replace(tokenTypeIndex, tokenTypeIndex + PLACEHOLDER_TOKEN_TYPE.length(), tokenType);
        }
        return sb.toString();
    }

    /**
     * Gets Release Notes URL.
     *
     * @param locale the locale
     * @return the URL as a String
     */
    public String getReleaseNotesUrl(final String locale, final String productId) {
        return mReleaseNotesUrl.replace(PLACEHOLDER_LOCALE, locale).replace(PLACEHOLDER_PRODUCT_ID, productId);
    }

    /**
     * Gets the demo data URL.
     *
     * @param productName product name for demo data, used by the request.
     * @return URL for downloading the demo data.
     */
    public String getDemoDataUrl(final String productName) {
        return mDemoDataUrl.replace(PLACEHOLDER_PRODUCT_NAME, productName);
    }

    /**
     * Gets the software configuration URL.
     *
     * @param productName product name, used by the request.
     * @param platform    platform, used by the request.
     * @param appVersion  app version, used by the request.
     * @return URL for downloading the software configuration.
     */
    public String getSoftwareConfigurationUrl(final String productName, final String platform,
                                              final String appVersion) {
        return mSoftwareConfigurationUrl.replace(PLACEHOLDER_PRODUCT_NAME, productName)
                .replace(PLACEHOLDER_PLATFORM, platform).replace(PLACEHOLDER_APP_VERSION, appVersion);
    }

    /**
     * Gets {@link ServiceConfig} Json representation.
     *
     * @return ServiceConfig in JSON format.
     */
    public String toJsonString() {
        // Writes the raw templates under the same JSON keys, so the result parses back into an
        // equal config. Static constants are not serialized.
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Environment values.
     */
    @StringDef({PROD, PREPROD, TEST, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    @interface Environment {
    }

}
