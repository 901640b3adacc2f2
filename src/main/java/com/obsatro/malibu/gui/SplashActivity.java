/*
 * Gates app start on storage and coarse-location permissions, then starts background work and
 * picks the first real screen. Each onResume re-checks permissions. Once both are held, it
 * subscribes to the event bus, schedules or starts the ephemeris, firmware and service-config
 * updates, and launches an AsyncTask that starts CameraService and probes device transcoding
 * options, while an 8-second timer waits to route onward. When the task finishes, it either routes
 * onward at once or posts a reconnect command for the last saved camera, whose state events then
 * choose the home or next screen. onPause cancels the timer, subscription and task.
 */
package com.obsatro.malibu.gui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obsatro.camera.CameraService;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.mediakit.model.BasicTranscodingOptions;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.ExtendedTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.TranscodingOptions;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.malibu.update.ephemeris.EphemerisSharedPreferences;
import com.obsatro.malibu.update.ephemeris.EphemerisUpdateIntentService;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareUpdateIntentService;
import com.obsatro.malibu.update.serviceconfig.ServiceConfigUpdateIntentService;
import com.obsatro.malibu.util.JobSchedulerUtils;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.location.LocationUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A splash activity class.
 */
public class SplashActivity extends Activity {

    /** The TAG used to log to logcat. */
    private static final String TAG = "SplashActivity";

    /** Permission request code. */
    private static final int PERMISSION_REQUEST = 1389;

    /**
     * Fallback wait in milliseconds (8 s) before mRunnable moves on to the next screen. It is
     * armed in onPermissionsGranted and cleared in onPause and when the location dialog is shown.
     */
    private static final int DELAY = 8000;

    /**
     * Shared across instances. Callbacks are removed by the mRunnable reference, so each instance
     * clears only its own pending timer.
     */
    private static Handler sDelayHandler = new Handler();

    /**
     * Set while the system permission dialog is up. Showing that dialog pauses and then resumes
     * the activity, and onResume calls checkPermissions again, so this flag keeps the request from
     * being shown a second time before the result arrives.
     */
    private boolean mIsPermsDialogShown;

    /**
     * Intent used to start the camera service.
     */
    private Intent mStartServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the layout is set here. All startup work waits for onResume, so permissions are
        // re-checked each time the activity returns to the foreground.
        setContentView(R.layout.activity_splash);
    }

    /**
     * Builds the list of missing permissions (location first, then storage) and asks for them, or
     * goes straight to onPermissionsGranted when both are held. For example, with storage granted
     * and location denied, only ACCESS_COARSE_LOCATION is requested.
     */
    private void checkPermissions() {
        Logger.debug(TAG, "Checking perms");

        boolean isStorageGranted = PermissionsHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isLocationGranted = PermissionsHelper.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        String[] permissionsToAskFor;
        if (!isStorageGranted || !isLocationGranted) {
            LinkedList<String> permissions = new LinkedList<>();
            if (!isLocationGranted) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!isStorageGranted) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            permissionsToAskFor = permissions.toArray(new String[permissions.size()]);
            if (!mIsPermsDialogShown) {
                mIsPermsDialogShown = true;
                PermissionsHelper.showPermissionsDialog(this, permissionsToAskFor, PERMISSION_REQUEST);
            }
        } else {
            Logger.debug(TAG, "Permissions already granted, proceed...");
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Clearing the flag lets the next checkPermissions call ask again if the user comes back
        // without granting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(TAG, "Perms dialog dismissed");
        mIsPermsDialogShown = false;

        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean allPermsGranted = grantResults.length > 0;
                // Stops at the first denied permission, so only that one is passed to
                // onPermissionDenied, which may finish the activity.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // All good
                    } else {
                        // The user denied the permissions, report it
                        allPermsGranted = false;
                        onPermissionDenied(permissions[i]);
                        break;
                    }
                }

                if (allPermsGranted) {
                    onPermissionsGranted();
                }
                break;
            }
        }
    }

    /**
     * shouldShowRequestPermissionRationale returning false after a denial is taken as a permanent
     * denial. The first time this is seen, the permission is marked in PermissionsHelper and the
     * activity finishes. On a later denial with the mark already set, the OS app-details screen
     * opens instead and the activity stays alive.
     */
    private void onPermissionDenied(String permission) {
        // Check if the user permanently denied access
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Permission is denied permanently and we won't be asking the user anymore
            if (PermissionsHelper.isPermissionDeniedNeverAskAgain(permission)) {
                // Redirect the user to the app permissions screen in the OS
                PermissionsHelper.showAppDetailsScreen(this);
                return;
            } else {
                // Save that the user has permanently denied access
                PermissionsHelper.setPermissionDeniedNeverAskAgain(permission, true);
            }
        }

        // Reached for ordinary denials and for the first permanent one; the denial is logged
        // before closing.
        BanditEventLogger.logPermissionDenied(permission, "SplashActivity");
        // Permission denied, just finish the app.
        finish();
    }

    /**
     * Registering here means onEvent only receives camera events between the permission grant and
     * onPause. The fallback timer is armed last, after the camera service work has been started.
     */
    private void onPermissionsGranted() {
        Logger.debug(TAG, "Permissions granted, initialising...");

        EventBusHelper.registerSafe(this);

        startEphemerisUpdateService();

        startFirmwareUpdateService();

        startServiceConfigService();

        startCameraService();

        sDelayHandler.postDelayed(mRunnable, DELAY);
    }

    /**
     * On Android 7.0 (API 24) and later, the update runs as job id 1 through JobSchedulerUtils
     * with the stored network setting. Older versions start the IntentService directly, with no
     * network condition applied here.
     */
    private void startEphemerisUpdateService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int networkSetting = EphemerisSharedPreferences.getDownloadNetworkSetting();
            JobSchedulerUtils.scheduleJobService(this, 1, networkSetting);
        } else {
            Intent intent = new Intent(this, EphemerisUpdateIntentService.class);
            startService(intent);
        }
    }

    /**
     * Same split as the ephemeris update, using job id 2 and the firmware network setting. The
     * pre-N path sends the "doUpdate" action to FirmwareUpdateIntentService.
     */
    private void startFirmwareUpdateService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int networkSetting = FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting();
            JobSchedulerUtils.scheduleJobService(this, 2, networkSetting);
        } else {
            Intent intent = new Intent(this, FirmwareUpdateIntentService.class);
            intent.setAction("doUpdate");
            startService(intent);
        }
    }

    /**
     * Job id 3 is scheduled with a fixed network argument of 1 rather than a stored preference.
     * The pre-N path sends "doUpdate" as the firmware update does.
     */
    private void startServiceConfigService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobSchedulerUtils.scheduleJobService(this, 3, 1);
        } else {
            Intent intent = new Intent(this, ServiceConfigUpdateIntentService.class);
            intent.setAction("doUpdate");
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return to the foreground, including after the
        // permission dialog closes. This is the only entry into the startup chain.
        checkPermissions();
    }

    /**
     * Creates a new intent and task only when no task exists or the last one has finished. A task
     * still running, even one already cancelled, blocks a restart.
     */
    private void startCameraService() {
        if (mInitialiseServiceAndTranscodingTask == null
            || mInitialiseServiceAndTranscodingTask.getStatus() == AsyncTask.Status.FINISHED) {
            Logger.debug(TAG, "Starting CameraService");
            mStartServiceIntent = new Intent(this, CameraService.class);
            mInitialiseServiceAndTranscodingTask = new InitialiseServiceAndTranscodingTask();
            mInitialiseServiceAndTranscodingTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // The intent is null until permissions have been granted and the task started, so backing
        // out earlier stops nothing.
        if (mStartServiceIntent != null) {
            stopService(mStartServiceIntent);
        }
        super.onBackPressed();
        Logger.debug(TAG, "onBackPressed");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the timer, event subscription and task here means no navigation happens while
        // paused. cancel(false) lets doInBackground run to completion but keeps onPostExecute from
        // being called.
        sDelayHandler.removeCallbacks(mRunnable);
        EventBusHelper.unregisterSafe(this);
        if (mInitialiseServiceAndTranscodingTask != null) {
            mInitialiseServiceAndTranscodingTask.cancel(false);
        }
    }

    /**
     * Fallback route after DELAY: moves on via startNextActivity even if the camera never reached
     * a final state.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "Starting intro after delay...");
            startNextActivity();
        }
    };

    private InitialiseServiceAndTranscodingTask mInitialiseServiceAndTranscodingTask;

    /**
     * Starts CameraService and probes transcoding options off the main thread. Then, on the main
     * thread, it decides between routing onward and reconnecting the saved camera.
     */
    private class InitialiseServiceAndTranscodingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            Logger.debug(TAG, "StartService");
            // ContextCompat uses startForegroundService on API 26+ and startService below it. The
            // call does not wait for the service to come up.
            ContextCompat.startForegroundService(SplashActivity.this, mStartServiceIntent);

            Logger.debug(TAG, "Finished waiting");
            // Probing happens only when no options are stored or the stored ones belong to a
            // different device build.
            if (!isDeviceTranscodingOptionListInitialised()) {
                Logger.info(TAG, "Initialising device transcoding options");
                initialiseDeviceTranscodingOptions();
            } else {
                Logger.info(TAG, "Device transcoding options already initialised. Skipping...");
            }
            return null;
        }

        /**
         * Accepts the stored options only when they exist and match the current device build. If
         * the in-progress flag is still set, an earlier probe ended without clearing it, so an
         * exception is logged and the flag is reset. The options saved so far are still accepted,
         * so the probe is not rerun on this build. For example, if the basic options were saved
         * and the process died while probing the extended ones, later launches keep only the basic
         * list.
         */
        private boolean isDeviceTranscodingOptionListInitialised() {
            boolean isInitialised = false;
            DeviceTranscodingOptions deviceTranscodingOptions = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();
            if (deviceTranscodingOptions != null && deviceTranscodingOptions.isSameAsCurrentDeviceBuild()) {
                // Catch and handle transcode option initialisation crash in case it happens.
                if (DeviceTranscodingSharedPreferences.isTranscodeOptionInitInProgress()) {
                    Logger.exception(new Exception("TranscodingOptions test crashed."));
                    DeviceTranscodingSharedPreferences.setTranscodeOptionInitInProgress(false);
                }
                isInitialised = true;
            }
            return isInitialised;
        }

        /**
         * Probes the basic set and then the extended set into one growing list.
         * addTranscodingOptions saves after each set, so the basic results are stored before the
         * extended probe starts.
         */
        private void initialiseDeviceTranscodingOptions() {
            ArrayList<TranscodingOption> deviceTranscodingOptionList = new ArrayList<>();
            addTranscodingOptions(deviceTranscodingOptionList, new BasicTranscodingOptions());
            addTranscodingOptions(deviceTranscodingOptionList, new ExtendedTranscodingOptions());
        }

        private void addTranscodingOptions(ArrayList<TranscodingOption> deviceTranscodingOptionList,
            TranscodingOptions transcodingOptions) {
            ArrayList<TranscodingOption> availableTranscodingOptions = initialiseTranscodingOptions(transcodingOptions);
            deviceTranscodingOptionList.addAll(availableTranscodingOptions);
            // The stored object wraps the whole cumulative list, so the second call replaces the
            // first with basic plus extended options.
            DeviceTranscodingOptions deviceTranscodingOptions = new DeviceTranscodingOptions(deviceTranscodingOptionList);
            DeviceTranscodingSharedPreferences.setDeviceTranscodingOptions(deviceTranscodingOptions);
        }

        private ArrayList<TranscodingOption> initialiseTranscodingOptions(TranscodingOptions transcodingOptions) {
            // The flag brackets the probe. If the process dies inside DeviceTranscodingUtil, the
            // flag stays true and isDeviceTranscodingOptionListInitialised reports it on the next
            // launch.
            DeviceTranscodingSharedPreferences.setTranscodeOptionInitInProgress(true);
            ArrayList<TranscodingOption> availableExtendedTranscodingOptions =
                DeviceTranscodingUtil.getAvailableDeviceTranscodingOptions(transcodingOptions);
            DeviceTranscodingSharedPreferences.setTranscodeOptionInitInProgress(false);
            return availableExtendedTranscodingOptions;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the probe. With no saved camera it routes onward at
            // once; otherwise it waits for camera state events or the fallback timer.
            Camera camera = CameraSharedPreferences.getLastConnectedCamera();
            Logger.debug(TAG, "Camera exists: " + (camera != null));

            // If no previous camera information is set, go direct to Intro page
            if (camera == null) {
                Logger.info(TAG, "No saved camera, starting intro");
                startNextActivity();
            } else {
                Logger.error(TAG, "Trying to connect to camera");
                // If API is Android 6.0 or above, check whether Location service is enabled and
                // enable it for camera connectivity through Wifi.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (LocationUtils.isLocationServiceEnabled(SplashActivity.this)) {
                        connectToCamera(camera);
                    } else {
                        // The fallback timer is cancelled so the dialog is not replaced by an
                        // automatic move to the next screen. The listener passed here finishes the
                        // activity.
                        sDelayHandler.removeCallbacks(mRunnable);
                        LocationUtils.showStartLocationServiceDialog(SplashActivity.this,
                            getResources().getString(R.string.location_not_enabled),
                            getResources().getString(R.string.help_us_improve_button_yes),
                            getResources().getString(R.string.help_us_improve_button_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    }
                } else {
                    connectToCamera(camera);
                }
            }
        }
    }

    /**
     * Routes to pairing when any camera has connected before, otherwise to the intro, then closes
     * the splash. Reached from the fallback timer, from onPostExecute with no saved camera, and
     * from a failed camera state.
     */
    private void startNextActivity() {
        if (MalibuSharedPreferences.isAnyCameraPreviouslyConnected()) {
            startActivity(new Intent(this, PairingActivity.class));
        } else {
            startActivity(new Intent(this, IntroActivity.class));
        }
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
        finish();
    }

    /**
     * Event-bus callback, delivered only while registered (from onPermissionsGranted until
     * onPause). CONNECTED goes to HomeActivity and CONNECTING keeps waiting. Every other new state
     * is treated as a failed reconnect and routes through startNextActivity.
     */
    public void onEvent(final CameraStateChangedEvent cameraStateChangedEvent) {
        Logger.debug(
            TAG,
            "Got CamStateChanged: " + cameraStateChangedEvent.getOldState() + " to "
                + cameraStateChangedEvent.getNewState());
        switch (cameraStateChangedEvent.getNewState()) {
            case CONNECTED:
                Logger.info(TAG, "Connected to camera, starting view finder ... ");
                startHomeActivity();
                break;
            case CONNECTING:
                // Do nothing.
                break;
            default:
                Logger.info(TAG, "Got state: " + cameraStateChangedEvent.getNewState().name()
                    + " Couldn't connect to saved camera, starting intro activity ... ");
                startNextActivity();
        }
    }


    /**
     * Stops discovery before connecting, then posts the connect command as sticky, so subscribers
     * that register after the post still receive it.
     */
    private void connectToCamera(Camera camera) {
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        CameraConnectionCommand cameraConnectionCommand = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        cameraConnectionCommand.setCamera(camera);
        EventBus.getDefault().postSticky(cameraConnectionCommand);
    }


    /**
     * Used only for a CONNECTED event; finishing here leaves the splash out of the back stack.
     */
    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
        finish();
    }

}
