/*
 * Sets up process-wide logging, crash reporting and service configuration when the application
 * starts, and exposes version, user-agent and permission values derived from BuildConfig. onCreate
 * runs the setup in a fixed order. It sets the minimum log level, then the secure preferences,
 * then Fabric with Crashlytics. For non-debug builds it next installs the two Crashlytics-backed
 * loggers, and it finishes with the default service configuration and LeakCanary.
 */
package com.obsatro.malibu;

import android.Manifest;
import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.squareup.leakcanary.LeakCanary;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.util.security.SecureSharedPreferences;

import io.fabric.sdk.android.Fabric;

public class MalibuApplication extends Application {
    private static final String TAG = "BanditApp";

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String APP_VERSION_WITHOUT_BUILD_TYPE = BuildConfig.VERSION_NAME.split(" ")[0];

    private static final String DEBUG_BUILD_TYPE = "debug";

    private static final String USER_AGENT_PREFIX = "Bandit/a";
    private static final String ANDROID_PREFIX = "b";

    @Override
    public void onCreate() {
        super.onCreate();

        // setup minimum logger level
        setLoggerLevel();

        SecureSharedPreferences.init(this);

        // Initialize crashlytics, disabled for debug builds
        initCrashlytics();

        // For non debug builds change logger approach
        initLogger();

        // Fabric must already be initialized by initCrashlytics, because these loggers call the
        // static Crashlytics methods whenever reporting is enabled.
        initSdkLogger();

        // Initialize services configurations
        BanditServiceConfigProvider.initDefaultServiceConfig(this);

        // Install the LeakCanary to detect the leak
        LeakCanary.install(this);
    }

    private void setLoggerLevel() {

        Logger.setLogLevel(BuildConfig.MINIMUM_LOG_LEVEL);

    }

    private void initCrashlytics() {
        // The build-type comparison below ignores case, so "Debug" also disables the core; for the
        // "release" type the builder keeps its default core.
        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();

        // Disable Crashlytics for debug builds
        if (DEBUG_BUILD_TYPE.equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
            CrashlyticsCore.Builder crashlyticsCoreBuilder = new CrashlyticsCore.Builder();
            crashlyticsCoreBuilder.disabled(true);
            crashlyticsBuilder.core(crashlyticsCoreBuilder.build());
        }

        Fabric.Builder fabricBuilder = new Fabric.Builder(getApplicationContext());
        fabricBuilder.kits(crashlyticsBuilder.build());
        Fabric.with(fabricBuilder.build());
    }

    private void initLogger() {

        // For non debug builds, change the way logs are handled
        if (!DEBUG_BUILD_TYPE.equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
            CrashlyticsLogger logger = new CrashlyticsLogger();
            Logger.setLoggerInterface(logger);
        }
    }

    private void initSdkLogger() {
        if (!DEBUG_BUILD_TYPE.equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
            com.obsatro.malibu.LoggerSdk logger = new com.obsatro.malibu.LoggerSdk();
            com.obsatro.camera.util.Logger.setLoggerInterface(logger);
        }
    }

    public static String getAppVersionWithoutBuildType() {
        return APP_VERSION_WITHOUT_BUILD_TYPE;
    }

    public static String getAppVersionStringForWeb() {
        return ANDROID_PREFIX + APP_VERSION_WITHOUT_BUILD_TYPE +
                BuildConfig.BUILD_TYPE.charAt(0);
    }

    public static String getUserAgentString() {
        return USER_AGENT_PREFIX + BuildConfig.VERSION_NAME.split(" ")[0] +
                BuildConfig.BUILD_TYPE.charAt(0);
    }

    public static String[] getAppPermissions() {
        return PERMISSIONS;
    }
}
