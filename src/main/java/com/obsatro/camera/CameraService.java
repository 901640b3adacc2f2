/*
 * Runs an Android service that finds, connects to and talks to a Wi-Fi camera. Commands arrive on
 * the EventBus, and results come back as callbacks from the discovery, connection and
 * backchannel-notification agents. On connect it fetches the camera API version and builds a REST
 * client. It then walks a fixed chain of probing requests (status, time, firmware, settings,
 * capabilities), and each response handler advances to the next step. Only after capabilities does
 * it create the download manager and post CONNECTED. Two fields drive this across EventBus
 * background threads and agent callbacks: mCameraState and mCameraStateCommand, the current
 * probing step.
 */
package com.obsatro.camera;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.BanditOkHttpClient;
import com.obsatro.camera.api.CameraApi;
import com.obsatro.camera.api.CameraApiCallback;
import com.obsatro.camera.api.CameraRestClient;
import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.command.GetCameraStatusCommand;
import com.obsatro.camera.api.command.GetCameraTimeCommand;
import com.obsatro.camera.api.command.GetCapabilitiesCommand;
import com.obsatro.camera.api.command.GetFirmwareCommand;
import com.obsatro.camera.api.command.GetSettingsCommand;
import com.obsatro.camera.api.command.SetCameraTimeCommand;
import com.obsatro.camera.api.download.CameraDownloadCache;
import com.obsatro.camera.api.download.CameraDownloadManager;
import com.obsatro.camera.api.download.events.CancelDownloadEvent;
import com.obsatro.camera.api.download.events.DownloadCameraFilesEvent;
import com.obsatro.camera.api.download.events.DownloadTaskCompleteEvent;
import com.obsatro.camera.api.download.events.FileDownloadPercentageEvent;
import com.obsatro.camera.api.download.events.TotalDownloadEvent;
import com.obsatro.camera.api.download.exception.NotEnoughStorageSpaceException;
import com.obsatro.camera.api.download.exception.UnknownCameraFileTypeException;
import com.obsatro.camera.api.event.CameraStatusEvent;
import com.obsatro.camera.api.event.CameraTimeEvent;
import com.obsatro.camera.api.event.CameraTimeSetEvent;
import com.obsatro.camera.api.event.CapabilitiesEvent;
import com.obsatro.camera.api.event.FirmwareEvent;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.notification.BackchannelNotification;
import com.obsatro.camera.api.notification.event.RecordingStartedNotificationEvent;
import com.obsatro.camera.api.notification.model.RecordingStartedNotification;
import com.obsatro.camera.api.v1.BackchannelNotificationParserV1;
import com.obsatro.camera.command.DisconnectCurrentCameraCommand;
import com.obsatro.camera.command.GetCameraContentCommand;
import com.obsatro.camera.command.GetCameraPhotosCommand;
import com.obsatro.camera.command.GetHighlightsCountCommand;
import com.obsatro.camera.command.GetPhotosCountCommand;
import com.obsatro.camera.command.GetVideosCountCommand;
import com.obsatro.camera.connection.CameraConnectionAgent;
import com.obsatro.camera.connection.CameraConnectionCallback;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.LollipopWifiCameraConnectionAgent;
import com.obsatro.camera.connection.WifiCameraConnectionAgent;
import com.obsatro.camera.discovery.CameraDiscoveryCallback;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.discovery.CameraDiscoveryState;
import com.obsatro.camera.discovery.WifiDiscoveryAgent;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.event.HighlightsCountEvent;
import com.obsatro.camera.event.PhotosCountEvent;
import com.obsatro.camera.event.VideosCountEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.notification.BackchannelNotificationCallback;
import com.obsatro.camera.notification.BackchannelNotificationListener;
import com.obsatro.camera.notification.BackchannelNotificationsParser;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.camera.wifi.WifiAdapterState;
import com.obsatro.camera.wifi.WifiUtil;
import com.obsatro.camera.wifi.event.WifiAdapterStateChangedEvent;
import com.obsatro.logger.Logger;
import com.obsatro.util.ServiceUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered on the EventBus as a sticky subscriber, so commands posted before the service started
 * are still delivered. It also serves as the callback for discovery, connection and notification
 * agents.
 */
public class CameraService extends Service
        implements CameraDiscoveryCallback, CameraConnectionCallback, BackchannelNotificationCallback {
    private static final String TAG = "CameraService";

    private WifiDiscoveryAgent mDiscoveryAgent;
    private CameraConnectionAgent mCameraConnectionAgent;
    private CameraRestClient mCameraRestClient;
    /**
     * Last posted connection state. updateCameraConnectionState is its only writer. Download and
     * generic command handlers act only when it is CONNECTED, and sendNextCommand acts only when
     * it is not.
     */
    private CameraState mCameraState = CameraState.DISCONNECTED;
    /**
     * Current step of the probing chain. The status and time handlers act only when it names their
     * step, so responses that arrive at other times are ignored.
     */
    private CameraStateCommand mCameraStateCommand = CameraStateCommand.GET_CAMERA_STATUS;
    private Camera mCamera;
    /**
     * Listens on the camera's backchannel port. The status handler starts it once the port is
     * known, and buildRest gives it its parser once the API version is known.
     */
    private BackchannelNotificationListener mNotificationsRunner;
    private CameraContentSyncManager mCameraContentSyncManager;
    private PhotoContentSyncManager mPhotoContentSyncManager;
    /**
     * Runs clearDirtyCache on its own thread every ten minutes; onDestroy cancels it.
     */
    private Timer mCacheClearTimer;
    /**
     * Stays null until finishConnecting runs. The cancel paths null-check it, and the download
     * handler relies on the CONNECTED guard.
     */
    private CameraDownloadManager mDownloadManager;
    /**
     * Acquired in onConnected and released on connection loss or destroy, so the radio stays up
     * only while a camera link exists.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Counts consecutive failed status responses while connected. It is reset to zero by any
     * successful status response.
     */
    private int mCameraStatusRetryCount = 0;

    /**
     * After the 20th consecutive failure no further status request is issued.
     */
    private static final int GET_CAMERA_STATUS_MAX_RETRY = 20;
    /**
     * The count is kept per buildRest call, so the version request is sent up to 51 times (1 plus
     * 50 retries) before FAILED is posted.
     */
    private static final int BUILD_REST_MAX_RETRY = 50;

    /**
     * 3,600,000 ms: the largest camera-to-phone clock difference that is accepted without
     * resetting the camera time.
     */
    private static final int ONE_HOUR_IN_MILLIS = 1000 * 60 * 60;


    public CameraService() {
    }

    /**
     * The service is started, not bound; all communication goes through the EventBus.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O a started service must promote itself to the foreground, or the system
        // stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(ServiceUtil.getNotificationId(), ServiceUtil.getNotification(this));
        }

        Logger.debug(TAG, "Starting Camera service...");

        // The lock is only created here; onConnected acquires it.
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, null);

        mNotificationsRunner = new BackchannelNotificationListener();
        mNotificationsRunner.setBackchannelNotificationCallback(this);

        mDiscoveryAgent = new WifiDiscoveryAgent(this, this);
        // Picks the connection agent implementation by API level; both report back through the
        // same callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCameraConnectionAgent = new LollipopWifiCameraConnectionAgent(this, this);
        } else {
            mCameraConnectionAgent = new WifiCameraConnectionAgent(this, this);
        }
        mCameraContentSyncManager = new CameraContentSyncManager();
        mPhotoContentSyncManager = new PhotoContentSyncManager();

        // getInstance throws IllegalStateException while the cache singleton is uninitialised. In
        // that case it is initialised with this service's context and cleaned again.
        try {
            CameraDownloadCache.getInstance().cleanCache();
        } catch (final IllegalStateException e) {
            CameraDownloadCache.init(this);
            CameraDownloadCache.getInstance().cleanCache();
        }

        mCacheClearTimer = new Timer();

        TimerTask cacheClearTask = new TimerTask() {
            @Override
            public void run() {
                CameraDownloadCache.getInstance().clearDirtyCache();
            }
        };

        // Clear the dirty cache every ten minutes
        mCacheClearTimer.scheduleAtFixedRate(cacheClearTask,
                600000L,
                600000L);

        // Registration comes last because sticky events are delivered on registration. Every agent
        // and manager used by the handlers must already exist by then.
        EventBusHelper.registerStickySafe(this);
    }

    @Override
    public void onDestroy() {
        // Teardown stops the timer and event delivery before shutting down agents, so no handler
        // runs against half-released parts.
        if (mCacheClearTimer != null) {
            mCacheClearTimer.cancel();
        }

        EventBusHelper.unregisterSafe(this);
        mPhotoContentSyncManager.unregister();
        EventBusHelper.unregisterSafe(mCameraContentSyncManager);
        mCameraConnectionAgent.unregisterForEvents();
        mDiscoveryAgent.stopDiscovery();

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (mNotificationsRunner != null && mNotificationsRunner.isRunning()) {
            mNotificationsRunner.stop();
        }

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CameraDiscoveryCommand cameraDiscoveryCommand) {
        switch (cameraDiscoveryCommand) {
            case START:
                if (mDiscoveryAgent.getDiscoveryState() == CameraDiscoveryState.STOPPED) {
                    mDiscoveryAgent.startDiscovery();

                    // Send event with current state as a response to command/event
                    EventBus.getDefault().post(mDiscoveryAgent.getDiscoveryState());
                }

                break;
            case STOP:
                if (mDiscoveryAgent.getDiscoveryState() == CameraDiscoveryState.STARTED) {
                    mDiscoveryAgent.stopDiscovery();

                    // Send event with current state as a response to command/event
                    EventBus.getDefault().post(mDiscoveryAgent.getDiscoveryState());
                }

                break;
            case RECREATE:
                mDiscoveryAgent.stopDiscovery();
                mDiscoveryAgent = new WifiDiscoveryAgent(this, this);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(CameraConnectionCommand connectToCameraCommand) {
        switch (connectToCameraCommand.getCommandType()) {
            case CONNECT:
                if (mCameraState == CameraState.CONNECTED
                        && mCamera != null
                        && mCamera.equals(connectToCameraCommand.getCamera())
                        && WifiUtil.isConnectedToWiFi(this, mCamera.getSsid())) {
                    Logger.info(TAG, "We are already connected on the camera, Send connected event");
                    updateCameraConnectionState(CameraState.CONNECTED);
                } else {
                    mCamera = connectToCameraCommand.getCamera();
                    mCameraConnectionAgent.registerForEvents();
                    mCameraConnectionAgent.connect(mCamera);
                }

                break;
            case DISCONNECT:
                if (mCameraState == CameraState.CONNECTING || mCameraState == CameraState.CONNECTED) {
                    mCameraConnectionAgent.disconnect();
                }

                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(WifiAdapterStateChangedEvent wifiAdapterStateChangedEvent) {
        Logger.debug(TAG, "Service received WifiAdapterStateChangedEvent: " + wifiAdapterStateChangedEvent.getWifiAdapterState());
        if (wifiAdapterStateChangedEvent.getWifiAdapterState() == WifiAdapterState.DISABLED ||
                wifiAdapterStateChangedEvent.getWifiAdapterState() == WifiAdapterState.DISABLED_WITH_BACKGROUND_SCAN) {
            handleConnectionLost();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(AbstractCameraCommand abstractCameraCommand) {
        if (mCameraState == CameraState.CONNECTED) {
            mCameraRestClient.executeCommand(abstractCameraCommand);
        }
    }

    //region Camera content
    @SuppressWarnings("unused")
    public void onEvent(GetCameraContentCommand getCameraContentCommand) {
        mCameraContentSyncManager.syncContent();
    }

    @SuppressWarnings("unused")
    public void onEvent(GetCameraPhotosCommand getCameraPhotosCommand) {
        mPhotoContentSyncManager.syncContent();
    }

    @SuppressWarnings("unused")
    public void onEvent(GetPhotosCountCommand getPhotosCountCommand) {
        // Replies right away with the sync manager's current count.
        EventBus.getDefault().post(new PhotosCountEvent(mPhotoContentSyncManager.getPhotosCount()));
    }

    @SuppressWarnings("unused")
    public void onEvent(GetVideosCountCommand getVideosCountCommand) {
        EventBus.getDefault().post(new VideosCountEvent(mCameraContentSyncManager.getVideosCount()));
    }

    @SuppressWarnings("unused")
    public void onEvent(GetHighlightsCountCommand getHighlightsCountCommand) {
        EventBus.getDefault().post(new HighlightsCountEvent(mCameraContentSyncManager.getHighlightsCount()));
    }

    @SuppressWarnings("unused")
    public void onEvent(final DownloadCameraFilesEvent downloadCameraFilesCommand) {
        if (mCameraState == CameraState.CONNECTED) {
            Resolution resolution = downloadCameraFilesCommand.getRequestedResolution();
            Framerate framerate = downloadCameraFilesCommand.getRequestedFrameRate();

            mDownloadManager.executeDownload(
                    downloadCameraFilesCommand.getDownloadFolderPath(),
                    downloadCameraFilesCommand.getCameraFiles(),
                    resolution,
                    framerate,
                    new CameraDownloadManager.OnDownloadEventsListener() {
                        @Override
                        public void onFileDownloadProgress(FileDownloadPercentageEvent fileDownloadPercentageEvent) {
                            EventBus.getDefault().post(fileDownloadPercentageEvent);
                        }

                        @Override
                        public void onTotalDownloadProgress(TotalDownloadEvent totalDownloadEvent) {
                            EventBus.getDefault().post(totalDownloadEvent);
                        }

                        @Override
                        public void onDownloadFinished(boolean isSuccessful, boolean isCanceled) {
                            // Builds a path for every requested file, whether the download
                            // succeeded or was cancelled. For example, folder "/sdcard/Cam" and
                            // file name "a.mp4" give "/sdcard/Cam/a.mp4".
                            String[] downloadedFilePaths = new String[downloadCameraFilesCommand.getCameraFiles().length];
                            for (int i = 0; i < downloadedFilePaths.length; ++i) {
                                CameraFile cameraFile = downloadCameraFilesCommand.getCameraFiles()[i];
                                downloadedFilePaths[i] = downloadCameraFilesCommand.getDownloadFolderPath() +
                                        "/" + CameraDownloadManager.getCameraFileName(cameraFile);
                            }

                            // Sticky, so a screen that subscribes after the download ends still
                            // receives the outcome.
                            EventBus.getDefault().postSticky(new DownloadTaskCompleteEvent(isSuccessful, isCanceled,
                                    downloadedFilePaths));
                        }

                        @Override
                        public void onException(Exception exception) {
                            // Low storage and unknown file types are expected outcomes and are
                            // only logged at debug. Any other exception is reported through
                            // Logger.exception.
                            if (exception instanceof NotEnoughStorageSpaceException) {
                                Logger.debug(TAG, "Not enough space on storage for downloading videos.");
                            } else if (exception instanceof UnknownCameraFileTypeException) {
                                Logger.debug(TAG,
                                        "Unknown camera file type in downloading videos: "
                                                + exception.getMessage());
                            } else {
                                Logger.exception(exception);
                            }

                        }
                    });
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(CancelDownloadEvent cancelDownloadEvent) {
        if (mDownloadManager != null) {
            mDownloadManager.cancelDownload();
        }
    }
    //endregion

    //region Discovery callback
    @Override
    public void onCameraListChanged(Collection<? extends Camera> cameras) {
        // Posts the collection itself, so subscribers receive it under its runtime class.
        EventBus.getDefault().post(cameras);
    }
    //endregion

    //region Connection callback

    @Override
    public void onConnecting() {
        Logger.info(TAG, "Send connecting event");
        updateCameraConnectionState(CameraState.CONNECTING);
    }

    @Override
    public void onConnected() {

        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }

        if (mCameraState != CameraState.CONNECTED) {
            mCameraContentSyncManager.clean();
            mPhotoContentSyncManager.clean();
            buildRest();
        } else {
            Logger.error(TAG, "We are already connected on current camera. " +
                    "Current camera state: " + mCameraState.name());
            mCameraStateCommand = CameraStateCommand.GET_CAMERA_STATUS;
            mCameraRestClient.executeCommand(new GetCameraStatusCommand());
        }
    }

    /**
     * Asks the camera for its API version. On success a new thread builds the REST client, sets
     * the image loader URL, starts the probing chain with a status request and chooses the
     * notification parser.
     */
    private void buildRest() {
        CameraApi.Version.getApiVersion(new CameraApiCallback<CameraApiVersion>() {

            // Lives in the anonymous callback, and error and failure pass the same instance back
            // for each retry. That way the count persists across attempts and covers both paths
            // together.
            int retry = 0;

            @Override
            public void success(final CameraApiVersion cameraApiVersion) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mCameraRestClient = new CameraRestClient(mCamera.getBaseUrl(), cameraApiVersion);
                        String imageLoaderBaseUrl = new StringBuilder(mCamera.getBaseUrl())
                                .append("/")
                                .append(cameraApiVersion.getVersion())
                                .toString();

                        ImageLoader.init(getBaseContext(), BanditOkHttpClient.getSharedInstance(), imageLoaderBaseUrl);

                        mCameraStateCommand = CameraStateCommand.GET_CAMERA_STATUS;
                        // Starts the probing chain; each later step is issued by sendNextCommand
                        // from the previous step's response handler.
                        mCameraStateCommand.executeCommand(mCameraRestClient);

                        // Version "1" gets its dedicated parser; every other version goes through
                        // the factory.
                        if (cameraApiVersion.getVersion().equals("1")) {
                            mNotificationsRunner.setBackchannelNotificationParser(new BackchannelNotificationParserV1());
                        } else {
                            mNotificationsRunner.setBackchannelNotificationParser(
                                    BackchannelNotificationsParser.Creator.newInstance(cameraApiVersion));
                        }
                    }
                }).start();
            }

            @Override
            public void error(int statusCode) {
                Logger.debug(TAG, "VersionApi error. Status code : " + statusCode);
                // Retries at once with no delay; after the limit it posts FAILED.
                if (retry < BUILD_REST_MAX_RETRY) {
                    retry++;
                    CameraApi.Version.getApiVersion(this);
                } else {
                    Logger.info(TAG, "Cant get api version, Send failed event");
                    updateCameraConnectionState(CameraState.FAILED);
                    Logger.exception(new Exception("Failed to get version after 5 retries. State set to failed."));
                }

            }

            @Override
            public void failure(Throwable t) {
                Logger.debug(TAG, "VersionApi failed. Throwable message : " + t.getMessage());
                if (retry < BUILD_REST_MAX_RETRY) {
                    retry++;
                    CameraApi.Version.getApiVersion(this);
                } else {
                    Logger.info(TAG, "Cant get api version, Send failed event");
                    updateCameraConnectionState(CameraState.FAILED);
                    Logger.exception(new Exception("Failed to get version after 5 retries. State set to failed. Message: " + t.getMessage()));
                }
            }
        });
    }

    /**
     * The transition event is built from the old value before it is overwritten. Both events are
     * sticky, so a late subscriber immediately gets the latest transition and state.
     */
    private void updateCameraConnectionState(CameraState newCameraState) {
        EventBus.getDefault().postSticky(new CameraStateChangedEvent(mCameraState, newCameraState));
        // The viewfinder reads the state itself.
        EventBus.getDefault().postSticky(newCameraState);
        mCameraState = newCameraState;
    }

    /**
     * Advances the probing chain only while not yet CONNECTED, so responses after connecting never
     * restart it. nextCommand returns null after GET_CAPABILITIES, and then no request is sent.
     */
    private void sendNextCommand() {
        if (mCameraState != CameraState.CONNECTED
                && mCameraStateCommand != null) {

            mCameraStateCommand = mCameraStateCommand.nextCommand();

            if (mCameraStateCommand != null && mCameraRestClient != null) {
                mCameraStateCommand.executeCommand(mCameraRestClient);
            }
        }
    }
    //endregion

    //region Camera Status
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CameraStatusEvent cameraStatusEvent) {
        if (mCameraStateCommand == CameraStateCommand.GET_CAMERA_STATUS) {

            if (cameraStatusEvent.isSuccessful()) {
                mCameraStatusRetryCount = 0;

                if (mCamera == null) {
                    Logger.error(TAG, "Camera status received when Camera is null");
                } else {
                    Logger.info(TAG, "got camera status event");
                    mCamera.setNotificationsPort(cameraStatusEvent.getCameraStatus().getBackchannelPort());
                    mCamera.setViewFinderStreamingPort(
                            cameraStatusEvent.getCameraStatus().getViewFinderStreamingPort());
                    CameraSharedPreferences.setLastConnectedCamera(mCamera);

                    if (!mNotificationsRunner.isRunning()) {
                        mNotificationsRunner.start(mCamera.getHostAddress(), mCamera.getNotificationsPort());
                    } else {
                        Logger.debug(TAG, "Notification thread is already running.");
                    }

                    // Has no effect after connecting, because sendNextCommand requires a state
                    // other than CONNECTED.
                    sendNextCommand();
                }
            } else {
                mCameraStatusRetryCount++;

                Logger.exception(new CameraRestException(cameraStatusEvent.getState(),
                        cameraStatusEvent.getResponseCode()));

                if (mCameraState == CameraState.CONNECTED
                        && mCameraStatusRetryCount < GET_CAMERA_STATUS_MAX_RETRY) {
                    mCameraRestClient.executeCommand(new GetCameraStatusCommand());
                }
            }
        } else {
            Logger.debug(TAG, "Ignoring camera status event.");
        }
    }
    //endregion

    //region Camera Time
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CameraTimeEvent cameraTimeEvent) {
        if (mCameraStateCommand == CameraStateCommand.GET_CAMERA_TIME) {
            if (cameraTimeEvent.isSuccessful()) {
                Logger.debug(TAG, "Got camera time: " +
                        cameraTimeEvent.getCameraTime().getDate());

                Date date = new Date();

                if (Math.abs(date.getTime() - cameraTimeEvent.getCameraTime().getDate().getTime()) <
                        ONE_HOUR_IN_MILLIS) {

                    Logger.debug(TAG, "Camera got ok time, proceed");
                    sendNextCommand();
                } else {
                    Logger.warning(TAG, "Camera got wrong time, try to set it");
                    mCameraRestClient.executeCommand(new SetCameraTimeCommand(date));
                }
            } else {
                Logger.error(TAG, "Failed to get camera time, proceed. " +
                        "Supported: " + cameraTimeEvent.isSupported());
                sendNextCommand();
            }
        } else {
            Logger.debug(TAG, "Ignoring camera time event.");
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CameraTimeSetEvent cameraTimeSetEvent) {
        if (mCameraStateCommand == CameraStateCommand.GET_CAMERA_TIME) {
            if (cameraTimeSetEvent.isSuccessful()) {
                Logger.info(TAG, "Successfully set time to camera. Proceed...");
            } else {
                Logger.warning(TAG, "Failed to set time to camera, proceed...");
            }

            sendNextCommand();
        } else {
            Logger.debug(TAG, "Ignoring camera time set event.");
        }
    }
    //endregion

    //region Probing states
    @SuppressWarnings("unused")
    synchronized public void onEventBackgroundThread(FirmwareEvent firmwareEvent) {
        if (firmwareEvent.isSuccessful()) {
            if (mCamera == null) {
                Logger.error(TAG, "Camera firmware received when Camera is null");
            } else {

                Logger.info(TAG, "got camera firmware");
                if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
                    Logger.string("Current Firmware", firmwareEvent.getFirmware().getCurrent());
                    Logger.string("Pending Firmware", firmwareEvent.getFirmware().getPending());
                }
                CameraSession.setFirmware(firmwareEvent.getFirmware());
                mCamera.setFirmwareVersion(firmwareEvent.getFirmware().getCurrent());
                CameraSharedPreferences.setLastConnectedCamera(mCamera);

                sendNextCommand();
            }
        } else {
            Logger.exception(new CameraRestException(firmwareEvent.getState(),
                    firmwareEvent.getResponseCode()));
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(SettingsEvent settingsEvent) {
        if (settingsEvent.isSuccessful()) {
            Logger.info(TAG, "got camera settings");
            CameraSession.setSettings(settingsEvent.getSettings());
            mCamera.setCameraId(settingsEvent.getSettings().getCameraSettings()
                    .getCameraSerialNumber());
            CameraSharedPreferences.setLastConnectedCamera(mCamera);

            sendNextCommand();
        } else {
            Logger.exception(new CameraRestException(settingsEvent.getState(),
                    settingsEvent.getResponseCode()));
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CapabilitiesEvent capabilitiesEvent) {
        if (capabilitiesEvent.isSuccessful()) {
            Logger.info(TAG, "got camera capabilities");
            CameraSession.setCapabilities(capabilitiesEvent.getCapabilities());
            mCameraStateCommand = CameraStateCommand.GET_CAMERA_STATUS;

            finishConnecting();
        } else {
            Logger.exception(new CameraRestException(capabilitiesEvent.getState(),
                    capabilitiesEvent.getResponseCode()));
        }
    }

    /**
     * The download manager is created before CONNECTED is posted, so any download request sent in
     * response to CONNECTED finds it in place.
     */
    private void finishConnecting() {
        mDownloadManager = new CameraDownloadManager(mCameraRestClient);
        Logger.info(TAG, "Finish connecting, Send connected event");
        updateCameraConnectionState(CameraState.CONNECTED);
    }
    //endregion

    //region Disconnection
    @SuppressWarnings("unused")
    public void onEvent(DisconnectCurrentCameraCommand disconnectCurrentCameraCommand) {
        // Only asks the agent to remove the current camera; any resulting state change comes back
        // through the connection callbacks.
        mCameraConnectionAgent.removeCurrentCamera();
    }

    @Override
    public void onDisconnecting() {
        Logger.info(TAG, "CameraConnection Disconnecting");
        updateCameraConnectionState(CameraState.DISCONNECTING);
    }

    @Override
    synchronized public void onDisconnected() {
        handleConnectionLost();
    }

    @Override
    public void onFailed() {
        Logger.info(TAG, "CameraConnection Failed");
        updateCameraConnectionState(CameraState.FAILED);
    }

    @Override
    public void onInvalidPsk() {
        // Invalid password: remove the camera's wifi config from wifiman
        Logger.info(TAG, "CameraConnection invalid psk from user, removing wifi config from wifiman");
        WifiUtil.removeNetwork(this, mCamera.getSsid());
        updateCameraConnectionState(CameraState.INVALID_PSK);
    }

    //endregion

    //region BackchannelNotification
    @Override
    public void onNotificationReceived(BackchannelNotification notification) {
        switch (notification.getNotificationType()) {
            case PHOTO_CAPTURED:
            case SHUTTING_DOWN:
            case TAG_CREATED:
            case TRANSCODING_PROGRESS:
            case VIEWFINDER_STARTED:
            case VIEWFINDER_STOPPED:
            case WIFI_STOPPED:
            case MEMORY_LOW:
                EventBus.getDefault().post(notification);
                break;
            case RECORDING_STOPPED:
                if(EventBus.getDefault().getStickyEvent(RecordingStartedNotificationEvent.class) != null) {
                    EventBus.getDefault().removeStickyEvent(RecordingStartedNotificationEvent.class);
                }
                EventBus.getDefault().post(notification);
                break;
            case RECORDING_STARTED:
                if(mDownloadManager != null) {
                    mDownloadManager.cancelDownload();
                }
                EventBus.getDefault().postSticky(
                        new RecordingStartedNotificationEvent((RecordingStartedNotification) notification));
                break;
            default:
                Logger.error(TAG, "Unknown notification type: " + notification.getNotificationType());
                break;
        }
    }
    //endregion

    synchronized private void handleConnectionLost() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mCameraState != CameraState.DISCONNECTED) {
            if (mNotificationsRunner.isRunning()) {
                mNotificationsRunner.stop();
            }
            mCameraContentSyncManager.cancelSync();
            mPhotoContentSyncManager.cancelSync();
            Logger.info(TAG, "handle connection lost, Send disconnected event");
            updateCameraConnectionState(CameraState.DISCONNECTED);
            CameraSession.reset();
        }
    }

    /**
     * The declaration order is the probing order, because nextCommand steps by ordinal. Reordering
     * or inserting constants changes the connect sequence. Each constant sends one REST request
     * whose response arrives as one of the events handled above.
     */
    private enum CameraStateCommand {
        GET_CAMERA_STATUS {
            @Override
            public void executeCommand(CameraRestClient cameraRestClient) {
                cameraRestClient.executeCommand(new GetCameraStatusCommand());
            }
        },
        GET_CAMERA_TIME {
            @Override
            public void executeCommand(CameraRestClient cameraRestClient) {
                cameraRestClient.executeCommand(new GetCameraTimeCommand());
            }
        },
        GET_FIRMWARE {
            @Override
            public void executeCommand(CameraRestClient cameraRestClient) {
                cameraRestClient.executeCommand(new GetFirmwareCommand());
            }
        },
        GET_SETTINGS {
            @Override
            public void executeCommand(CameraRestClient cameraRestClient) {
                cameraRestClient.executeCommand(new GetSettingsCommand());
            }
        },
        GET_CAPABILITIES {
            @Override
            public void executeCommand(CameraRestClient cameraRestClient) {
                cameraRestClient.executeCommand(new GetCapabilitiesCommand());
            }
        };

        public abstract void executeCommand(CameraRestClient cameraRestClient);

        /**
         * Returns the constant after this one, or null after the last. For example, GET_SETTINGS
         * (ordinal 3) gives GET_CAPABILITIES (4), while GET_CAPABILITIES reads values()[5], which
         * throws, is caught and yields null.
         */
        public CameraStateCommand nextCommand() {
            CameraStateCommand command;
            try {
                command = values()[ordinal() + 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.error(TAG, "Index out of bounds " + e.getLocalizedMessage());
                command = null;
            }
            return command;
        }
    }
}
