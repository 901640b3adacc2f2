/*
 * Runs the camera pairing screen. The user taps to start Wi-Fi discovery and picks a found camera,
 * enters a PIN when the phone has no saved network for it, and once the camera reports CONNECTED
 * moves on to the home or first-time-use screen. The current screen is the int mState, which only
 * showScreen writes, on the UI thread; the event handlers read it to decide whether scan results,
 * PIN errors and back presses apply. Discovery and connection are requested by posting commands on
 * the default EventBus, and results return as Wi-Fi adapter events, camera state events and
 * collections of cameras, received only while registered, which is between a granted location
 * permission in onResume and onPause.
 */
package com.obsatro.malibu.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.camera.CameraService;
import com.obsatro.camera.CameraSession;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.camera.wifi.WifiAdapterState;
import com.obsatro.camera.wifi.WifiUtil;
import com.obsatro.camera.wifi.event.WifiAdapterStateChangedEvent;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.gui.adapter.CameraScanAdapter;
import com.obsatro.malibu.gui.dialog.AppReviewDialogFragment;
import com.obsatro.malibu.gui.dialog.PinDialogFragment;
import com.obsatro.malibu.gui.firsttimeuse.FirstTimeUseActivity;
import com.obsatro.malibu.gui.firsttimeuse.FirstTimeUseSharedPrefs;
import com.obsatro.malibu.ratemyapp.RateMyAppSession;
import com.obsatro.malibu.ratemyapp.SharedPrefsRateMyAppProvider;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.viewkit.PairingProgressBar;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.location.LocationUtils;

import de.greenrobot.event.EventBus;

import java.util.Collection;

/**
 * Pairing screen activity with three main states: {@link PairingActivity#TAP_TO_CONNECT}, {@link PairingActivity#SEARCHING} and {@link PairingActivity#CONNECTING}
 * The activity has an overlay screen {@link PairingActivity#READY}
 */
public class PairingActivity extends FragmentActivity {

    /**
     * Delay before the retry button of the no-camera dialog checks the list again: 20000 means 20
     * seconds.
     */
    private static final long WIFI_SEARCHING_TIMEOUT = 20000;//ms

    /**
     * Opened with ACTION_VIEW when the no-camera container is tapped.
     */
    private static final String ACTION_SPORTS_LINK = "http://www.vendor.example/actionsports";
    /**
     * Tap to connect state
     */
    public static final int TAP_TO_CONNECT = 0;
    /**
     * Scanning for camera state
     */
    public static final int SEARCHING = 1;
    /**
     * Connecting state
     */
    public static final int CONNECTING = 2;
    /**
     * Ready state
     */
    public static final int READY = 3;

    /**
     * Searching screen used once the adapter holds at least one camera; it shows the list instead
     * of the searching text, and updateCameraList switches between this and SEARCHING by whether
     * the adapter is empty.
     */
    public static final int SEARCHING_CAMERA_FOUND = 4;

    /**
     * Tag for debug purposes
     */
    public static final String TAG = "PairingActivity";
    /**
     * Default empty constructor
     */
    public PairingActivity() {
        super();
    }

    /**
     * The coded link to the Action Sports app on Google Play
     */
    public static final String GOOGLE_PLAY_BANDIT_LINK = "market://details?id=com.example.app";

    /**
     * On create called when activity is created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_pairing);
        initViews();
        // Created here because onResume, which always runs after onCreate, can reach
        // checkForRateTheApp, and that reads this field.
        mRateMyAppSession = new RateMyAppSession(new SharedPrefsRateMyAppProvider());
    }

    /**
     * Package-visible current screen constant. When showScreen is called from a background thread
     * the write is queued on the UI thread, so a read made in between still sees the previous
     * screen.
     */
    int mState = TAP_TO_CONNECT;

    /**
     * Camera being paired; set from a list tap, from the cached camera on auto-reconnect, or from
     * the last connected camera on CONNECTED. onFinishedPin stores the entered key on it before
     * the connect command is sent.
     */
    protected Camera mCamera;

    /**
     * Last state reported by the adapter event; it stays null until the first event, and null does
     * not count as DISABLED, so discovery commands are still posted.
     */
    private WifiAdapterState mWifiAdapterState;

    /**
     * Non-null while a PIN dialog shown by this activity has not produced a key; INVALID_PSK uses
     * it to avoid stacking dialogs and onBackPressed uses it to close the dialog first.
     */
    private PinDialogFragment mPinDialogFragment;
    /**
     * Finds first time views and gets references to them
     */
    private void initViews() {

        // Each show* method and showScreen use the views found here, so this must run before any
        // screen is shown.
        mProgressBar = (PairingProgressBar) findViewById(R.id.progress_bar);

        mTitleTextView = (TextView) findViewById(R.id.pairing_title);
        mTitleTextView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mTitleTextView.setIncludeFontPadding(false);

        mTapToConnectContainer = (RelativeLayout) findViewById(R.id.tap_to_connect_container);
        // Tapping the container starts discovery; showTapToConnect gives the progress bar the same
        // action.
        mTapToConnectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchingForCamera();
            }
        });
        mNoCameraLink = (TextView) findViewById(R.id.no_watch_link);
        mTapToConnectBody = (TextView) findViewById(R.id.tap_to_connect_body);
        mTapToConnectBody.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mNoCameraLink.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        mNoCameraContainer = (RelativeLayout) findViewById(R.id.no_camera_container);
        mNoCameraContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri link = Uri.parse(ACTION_SPORTS_LINK);
                Intent openSportsSite = new Intent(Intent.ACTION_VIEW, link);
                startActivity(openSportsSite);

            }
        });

        mSearchingContainer = (RelativeLayout) findViewById(R.id.searching_container);
        mCameraListView = (ListView) findViewById(R.id.camera_list);
        mSearchingLabel = (TextView) findViewById(R.id.label_select_camera);
        mSearchingLabel.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        mCancelContainer = (RelativeLayout) findViewById(R.id.cancel_container);
        mCancelSearching = (TextView) findViewById(R.id.txt_cancel_searching);
        mCancelSearching.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mCancelSearching.setIncludeFontPadding(false);
        // Cancel stops discovery and returns to the tap-to-connect screen.
        mCancelSearching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearchingForCamera();
            }
        });

        mReadyContainer = (RelativeLayout) findViewById(R.id.ready_to_go_container);
        mReadyTextView = (TextView) findViewById(R.id.ready_to_go_body);
        mReadyTextView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        mReadyDoneButton = (PrimaryButton) findViewById(R.id.button_done);
        // Done on the ready overlay leaves pairing.
        mReadyDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToNextActivity();
            }
        });

        // Needs mCameraListView, which is found above.
        initCameraList();
    }

    /**
     * Home is opened only when first-time use is already done, otherwise the first-time-use flow;
     * both paths finish this activity.
     */
    private void proceedToNextActivity() {
        if (FirstTimeUseSharedPrefs.isFirstTimeUseDone()) {
            startHomeActivity();
        } else {
            startFirstTimeUseActivity();
        }
    }

    /**
     * Initializes the camera list view with scanned cameras
     */
    private void initCameraList() {
        mCamerasListAdapter = new CameraScanAdapter(this);
        mCameraListView.setAdapter(mCamerasListAdapter);
        mCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Discovery stops first, and the screen switches to CONNECTING so updateCameraList
            // ignores later scans; then the picked camera is taken from the adapter and connected.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                stopCameraDiscovery();
                showScreen(CONNECTING);
                mCamera = mCamerasListAdapter.getCamera(position);
                initializeConnectionToCamera();
            }
        });
    }

    protected void initializeConnectionToCamera() {
        // A PIN is asked for only when the phone is neither on the camera's SSID nor holding a
        // saved configuration for it; the dialog's result comes back through onFinishedPin.
        if (WifiUtil.isConnectedToWiFi(this, mCamera.getSsid())
                || WifiUtil.hasSavedCameraConfiguration(this, mCamera.getSsid())) {
            sendConnectCommand();
        } else {
            showPairingDialog(PinDialogFragment.Type.NORMAL);
        }
    }

    protected void sendConnectCommand() {
        final CameraConnectionCommand connectionCommand = new CameraConnectionCommand(
                CameraConnectionCommandType.CONNECT);
        connectionCommand.setCamera(mCamera);
        // Posted sticky, so the bus keeps the last connection command for subscribers that
        // register later; it carries mCamera with any pre-shared key set on it.
        EventBus.getDefault().postSticky(connectionCommand);
    }

    private void showPairingDialog(PinDialogFragment.Type type) {
        mPinDialogFragment = PinDialogFragment.newInstance(type);
        // The reference is kept in mPinDialogFragment; note it uses the framework fragment
        // manager, while the review dialogs use the support one.
        mPinDialogFragment.show(getFragmentManager(), PAIRING_PIN_FRAGMENT);
    }

    public static final String PAIRING_PIN_FRAGMENT = "PAIRING_PIN_FRAGMENT";

    /**
     * Called with the key entered in the PIN dialog. A null or empty key returns at once, leaving
     * mCamera and mPinDialogFragment unchanged. Otherwise the key is stored on mCamera and the
     * command sent, and the reference is cleared so a later INVALID_PSK can open an ERROR dialog.
     */
    public void onFinishedPin(String preSharedKey) {
        Logger.debug(TAG, "onFinishedPin");

        if ((preSharedKey == null) || (preSharedKey.equals(""))) {
            return;
        }

        showScreen(CONNECTING);
        mCamera.setPreSharedKey(preSharedKey);
        sendConnectCommand();
        mPinDialogFragment = null;
    }

    private void startHomeActivity() {
        // The activity finishes after starting home so back does not return to pairing; the fade
        // transition is set after both calls.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    private void startFirstTimeUseActivity() {
        Intent intent = new Intent(this, FirstTimeUseActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    private void startCameraDiscovery() {
        // Skipped only when the adapter is known to be DISABLED.
        if (mWifiAdapterState != WifiAdapterState.DISABLED) {
            EventBus.getDefault().post(CameraDiscoveryCommand.START);
        }
    }

    private void stopCameraDiscovery() {
        if (mWifiAdapterState != WifiAdapterState.DISABLED) {
            EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        }
    }

    // Wifi adapter state

    public void onEventBackgroundThread(WifiAdapterStateChangedEvent adapterStateChangedEvent) {
        // Delivered on a background thread. When Wi-Fi turns ENABLED while the screen is
        // SEARCHING, discovery is rebuilt with RECREATE and then started; SEARCHING_CAMERA_FOUND
        // does not trigger this.
        Logger.debug(TAG, "Received wifi adapter state: "
                + adapterStateChangedEvent.getWifiAdapterState().name());
        // Stored before the check so startCameraDiscovery sees ENABLED rather than the previous
        // state.
        mWifiAdapterState = adapterStateChangedEvent.getWifiAdapterState();
        if (mWifiAdapterState == WifiAdapterState.ENABLED && mState == PairingActivity.SEARCHING) {
            EventBus.getDefault().post(CameraDiscoveryCommand.RECREATE);
            startCameraDiscovery();
        }
    }

    // Camera state

    public void onEventBackgroundThread(CameraStateChangedEvent state) {
        // Camera state events arrive on a background thread; the UI changes they cause go through
        // showScreen.
        CameraState newState = state.getNewState();
        Logger.info(TAG, "Camera state received : " + newState);
        handleCameraState(newState);
    }

    /**
     * Synchronized because it runs from the background event thread and from onPermissionGranted
     * on the main thread, so states are handled one at a time.
     */
    private synchronized void handleCameraState(CameraState state) {
        Logger.debug(TAG, "handling camera state "+state.name());
        switch (state) {
        case CONNECTING:
            showScreen(CONNECTING);
            break;
        case CONNECTED:
            // Stays null when the session has no firmware, and is logged that way.
            String firmwareVersion = null;
            if (CameraSession.getFirmware() != null) {
                firmwareVersion = CameraSession.getFirmware().getCurrent();
            }
            BanditEventLogger.logConnectedToCamera(firmwareVersion);
            stopCameraDiscovery();
            if(mPinDialogFragment != null) {
                mPinDialogFragment.dismiss();
            }
            // When the connection was not started from the list in this activity, the last
            // connected camera is used instead.
            if (mCamera == null) {
                mCamera = CameraSharedPreferences.getLastConnectedCamera();
            }
            // A camera already on the previously connected list skips the ready overlay. For
            // example, a first connection to camera "X" adds "X" to the list and shows READY,
            // where Done proceeds; the next time "X" connects, the next activity opens straight
            // away.
            if (mCamera != null && mCamera.getName() != null &&
                    MalibuSharedPreferences.isPreviouslyConnectedCamera(mCamera.getName())) {
                proceedToNextActivity();
                return;
            }else {
                if (mCamera != null) {
                    MalibuSharedPreferences.addConnectedCameraToList(mCamera.getName());
                }
                showScreen(READY);
            }
            break;
        case INVALID_PSK:
            // An ERROR PIN dialog opens only while the connecting screen is shown and no PIN
            // dialog is pending; onFinishedPin clears the reference, so each wrong key can bring
            // up a new dialog.
            if (mState == CONNECTING && mPinDialogFragment == null) {
                showPairingDialog(PinDialogFragment.Type.ERROR);
            }
            break;
        case FAILED:
            Logger.debug(TAG, "Failed to connect");
            // A failed connection, like a disconnect, returns to the tap-to-connect screen.
            showScreen(TAP_TO_CONNECT);
            break;
        case DISCONNECTING:
        case DISCONNECTED:
            Logger.debug(TAG, "Got " + state.name() + " while pairing");
            showScreen(TAP_TO_CONNECT);
            break;
        default:
            break;
        }
    }

    // Scanning

    public void onEventMainThread(Collection<? extends Camera> discoveredCameras) {
        // Scan results arrive on the main thread as a plain collection event.
        updateCameraList(discoveredCameras);
    }

    /**
     * Results are ignored while connecting or on the ready overlay, so a late scan cannot pull the
     * screen back. Any other screen, tap-to-connect included, switches to SEARCHING or
     * SEARCHING_CAMERA_FOUND by whether the adapter is empty after the update.
     */
    protected void updateCameraList(Collection<? extends Camera> discoveredCameras) {
        if(mState == CONNECTING || mState == READY) {
            return;
        }

        mCamerasListAdapter.updateCameraList(discoveredCameras);

        if(mCamerasListAdapter.isEmpty()){
            showScreen(SEARCHING);
        } else {
            showScreen(SEARCHING_CAMERA_FOUND);
        }
        final Camera cacheCamera = CameraSharedPreferences.getLastConnectedCamera();
        // Auto-reconnect needs a cached camera with an SSID and a non-empty pre-shared key;
        // otherwise the list is only shown.
        if(cacheCamera == null || cacheCamera.getSsid() == null || TextUtils.isEmpty(cacheCamera.getPreSharedKey())) {
            return;
        }

        // Reconnect automatically to the last connected camera once it is discovered again
        for (Camera camera : discoveredCameras) {
            // The first discovered camera whose SSID equals the cached one is used. For example,
            // with cached SSID "A" and results [B, A], B is skipped and A matches; the cached
            // camera, which holds the key, is then connected. The loop stops after the first match
            // even when the screen check fails.
            if (camera == null || camera.getSsid() == null || !camera.getSsid().equals(cacheCamera.getSsid())) {
                continue;
            }
            if(mState == SEARCHING || mState == SEARCHING_CAMERA_FOUND) {
                showScreen(CONNECTING);
                mCamera = cacheCamera;
                sendConnectCommand();
            }
            break;
        }
    }

    /**
     * On resume to begin discovery, register the listeners
     */
    @Override
    public void onResume() {
        // Bus registration happens only with coarse location granted; otherwise the request's
        // answer arrives in onRequestPermissionsResult.
        super.onResume();

        if (PermissionsHelper.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            onPermissionGranted();
        } else {
            String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
            PermissionsHelper.showPermissionsDialog(this, permissions, PERMISSION_REQUEST);
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 12990;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first permission not granted goes to onPermissionDenied and stops the loop; when all
        // are granted, or the arrays are empty, onPermissionGranted runs.
        if (requestCode == PERMISSION_REQUEST){
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onPermissionDenied(permissions[i]);
                    return;
                }
            }
            onPermissionGranted();
        }
    }

    /**
     * If the system would show a rationale, the denial is logged and the activity finishes.
     * Otherwise the first such denial sets the never-ask-again flag, logs and finishes; once the
     * flag is already set, the app details screen opens and the activity stays.
     */
    private void onPermissionDenied(String permission) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (PermissionsHelper.isPermissionDeniedNeverAskAgain(permission)) {
                PermissionsHelper.showAppDetailsScreen(this);
                return;
            } else {
                PermissionsHelper.setPermissionDeniedNeverAskAgain(permission, true);
            }
        }
        BanditEventLogger.logPermissionDenied(permission, "PairingActivity");
        finish();
    }

    private void onPermissionGranted() {
        // Registered here, after permission, to match the unregister in onPause.
        EventBusHelper.registerSafe(this);
        // The sticky camera state is replayed because events posted while unregistered are not
        // delivered.
        final CameraStateChangedEvent cachedCameraStateEvent = EventBus.getDefault().getStickyEvent(CameraStateChangedEvent.class);
        if (cachedCameraStateEvent != null) {
            // A cached CONNECTING state while another screen is showing lays out the searching
            // views directly, without changing mState; handleCameraState then switches to
            // CONNECTING.
            if(cachedCameraStateEvent.getNewState() == CameraState.CONNECTING &&
                    mState != CONNECTING) {
                showSearching();
            }
            // A cached CONNECTED state is only logged, so a stale connection does not move on to
            // the next activity.
            if (cachedCameraStateEvent.getNewState() != CameraState.CONNECTED) {
                handleCameraState(cachedCameraStateEvent.getNewState());
            } else {
                Logger.info(TAG, "Received connected state from cache");
            }
        } else {
            showScreen(TAP_TO_CONNECT);
            // The rating prompt is considered only when there is no cached camera state.
            checkForRateTheApp();
        }
    }

    private void checkIfCamerasFound(){
        // Run after the retry delay; an empty list shows the dialog again, so each retry can lead
        // to another check.
        if(mCamerasListAdapter.isEmpty()){
            showNoWIFIDialog();
        }
    }

    private void showNoWIFIDialog(){
        // Skipped when the activity is finishing, so no dialog is built on a closing window.
        if(!isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_camera_title);
            builder.setMessage(R.string.no_camera_text);
            builder.setPositiveButton(R.string.no_camera_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retry restarts the search by stopping and then starting it; the Handler is
                    // created inside a dialog click, so the check runs on that looper after
                    // WIFI_SEARCHING_TIMEOUT.
                    stopSearchingForCamera();
                    startSearchingForCamera();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkIfCamerasFound();
                        }
                    }, WIFI_SEARCHING_TIMEOUT);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.camera_cancel_searching), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopSearchingForCamera();
                }
            });
            builder.show();
        }
    }

    /**
     * On pause unregister the listeners
     */
    @Override
    public void onPause() {
        super.onPause();
        // After this, non-sticky events are missed until onPermissionGranted registers again.
        EventBusHelper.unregisterSafe(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only SEARCHING is reset when the activity stops; SEARCHING_CAMERA_FOUND and the other
        // screens stay as they are.
        if (mState == SEARCHING) {
            showScreen(TAP_TO_CONNECT);
        }
    }

    /**
     * Can be called from any thread: the view changes and the write to mState run on the UI
     * thread, and at once when the caller is already on it. An unknown value changes no views but
     * is still stored in mState.
     */
    public void showScreen(final int screen) {
        Logger.debug(TAG,"Showing screen "+screen);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (screen) {
                case TAP_TO_CONNECT:
                    showTapToConnect();
                    break;
                case SEARCHING:
                    showSearching();
                    break;
                case CONNECTING:
                    showConnecting();
                    break;
                case READY:
                    showReady();
                    break;
                case SEARCHING_CAMERA_FOUND:
                    showSearchingCamerasFound();
                    break;
                default:
                    break;
                }
                mState = screen;
                Logger.debug(TAG,"Shown screen "+mState);
            }
        });
    }

    private void showTapToConnect() {
        // Tap-to-connect and searching share this container and differ in body text, title and
        // progress bar state.
        mTapToConnectBody.setText(getApplicationContext().getResources().getString(
                R.string.camera_tap_to_connect_body));
        mTapToConnectContainer.setVisibility(View.VISIBLE);
        mSearchingContainer.setVisibility(View.GONE);
        mReadyContainer.setVisibility(View.GONE);
        mTitleTextView.setText(R.string.camera_tap_to_connect_title);

        mProgressBar.setState(PairingProgressBar.PairingState.TAP_TO_CONNECT);
        // Only this screen makes the progress bar tappable; the other screens set its listener to
        // null.
        mProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchingForCamera();
            }
        });

        // INVISIBLE keeps the cancel area's space in the layout, unlike GONE.
        mCancelContainer.setVisibility(View.INVISIBLE);
    }

    private void startSearchingForCamera(){
        // Above API 22, discovery starts only when location services are on; otherwise a prompt is
        // shown whose listener only dismisses it, so the user has to tap again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (LocationUtils.isLocationServiceEnabled(this)) {
                WifiUtil.enableWifi(getApplicationContext());
                startCameraDiscovery();
                // SEARCHING_CAMERA_FOUND is chosen at once if the adapter still holds cameras from
                // an earlier scan.
                showScreen(mCamerasListAdapter.isEmpty() ? SEARCHING : SEARCHING_CAMERA_FOUND);
            } else {
                LocationUtils.showStartLocationServiceDialog(this,
                        getResources().getString(R.string.location_not_enabled),
                        getResources().getString(R.string.help_us_improve_button_yes),
                        getResources().getString(R.string.help_us_improve_button_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        } else {
            WifiUtil.enableWifi(getApplicationContext());
            startCameraDiscovery();
            showScreen(mCamerasListAdapter.isEmpty() ? SEARCHING : SEARCHING_CAMERA_FOUND);
        }
    }

    private void showSearching() {
        mTapToConnectBody.setText(getApplicationContext().getResources().getString(
                R.string.camera_searching_body));
        mTapToConnectContainer.setVisibility(View.VISIBLE);
        mSearchingContainer.setVisibility(View.GONE);
        mReadyContainer.setVisibility(View.GONE);
        mTitleTextView.setText(R.string.camera_searching_title);

        mProgressBar.setState(PairingProgressBar.PairingState.SEARCHING);
        // The listener is removed so taps on the bar during a search do not start another one.
        mProgressBar.setOnClickListener(null);
        mCancelContainer.setVisibility(View.VISIBLE);

        Logger.info(TAG, "Searching screen is in layout.");
    }

    private void showSearchingCamerasFound() {
        mTapToConnectContainer.setVisibility(View.GONE);
        // The camera list replaces the shared tap-to-connect container.
        mSearchingContainer.setVisibility(View.VISIBLE);
        mReadyContainer.setVisibility(View.GONE);
        mTitleTextView.setText(R.string.camera_searching_title);

        mProgressBar.setState(PairingProgressBar.PairingState.SEARCHING);
        mProgressBar.setOnClickListener(null);
        mCancelContainer.setVisibility(View.VISIBLE);

        Logger.info(TAG, "Searching screen is in layout.");
    }

    private void stopSearchingForCamera(){
        // Discovery stops before the screen returns to tap-to-connect.
        stopCameraDiscovery();
        showScreen(TAP_TO_CONNECT);
    }


    private void showConnecting() {
        mTapToConnectContainer.setVisibility(View.GONE);
        mReadyContainer.setVisibility(View.GONE);
        mTitleTextView.setText(R.string.camera_connecting_title);

        mProgressBar.setState(PairingProgressBar.PairingState.CONNECTING);
        mProgressBar.setOnClickListener(null);

        mSearchingContainer.setVisibility(View.GONE);
        // Only the title and progress bar stay visible while connecting.
        mCancelContainer.setVisibility(View.INVISIBLE);
    }

    private void showReady() {
        // The ready overlay hides the other containers; its Done button calls
        // proceedToNextActivity.
        mProgressBar.setState(PairingProgressBar.PairingState.READY_TO_GO);
        mProgressBar.setOnClickListener(null);
        mCancelContainer.setVisibility(View.INVISIBLE);

        mTapToConnectContainer.setVisibility(View.GONE);
        mSearchingContainer.setVisibility(View.GONE);
        mReadyContainer.setVisibility(View.VISIBLE);
        mTitleTextView.setText(R.string.camera_pairing_ready_to_go_title);
    }

    // Text views
    TextView mNoCameraLink;
    TextView mCancelSearching;
    TextView mSearchingLabel;
    TextView mTitleTextView;
    TextView mTapToConnectBody;
    TextView mReadyTextView;

    // Progress bar
    PairingProgressBar mProgressBar;

    // Containers
    RelativeLayout mTapToConnectContainer;
    RelativeLayout mNoCameraContainer;
    RelativeLayout mSearchingContainer;
    RelativeLayout mReadyContainer;
    RelativeLayout mCancelContainer;

    // Ready screen
    PrimaryButton mReadyDoneButton;

    // Camera list
    CameraScanAdapter mCamerasListAdapter;
    ListView mCameraListView;

    private void launchMarket() {
        Uri uri = Uri.parse(GOOGLE_PLAY_BANDIT_LINK);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The store page opens only when some activity resolves the intent, which avoids
        // ActivityNotFoundException on devices without a handler.
        if (myAppLinkToMarket.resolveActivity(getPackageManager()) != null) {
            startActivity(myAppLinkToMarket);
        }
    }

    private void composeEmail() {
        Intent intent = getSendUsFedbackIntent();
        // Same guard as launchMarket: nothing happens when no app can send the mail.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Firmware is written as major.minor.revision, for example 2, 0 and 7 give "2.0.7", or an
     * empty string without firmware; the template also gets a fixed app version string and the SDK
     * level.
     */
    private String getTemplateForFeedback() {
        Firmware firmware = CameraSession.getFirmware();
        String firmwareString = "";
        if (firmware != null) {
            firmwareString = firmware.getMajor() +
                    "." + firmware.getMinor() +
                    "." + firmware.getRevision();
        }
        final String feedbackTemplate = getResources()
                .getString(R.string.help_us_improve_send_us_feedback_template,
                        "1.6.9.025b152",
                        android.os.Build.VERSION.SDK_INT,
                        firmwareString);
        return feedbackTemplate;
    }

    private Intent getSendUsFedbackIntent() {
        // ACTION_SENDTO with mailto data limits the choice to email apps; recipient, subject and
        // body come from the extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, getTemplateForFeedback());
        return intent;
    }

    private RateMyAppSession mRateMyAppSession;

    private void checkForRateTheApp() {
        // The prompt is considered only on the main thread and with a usable connection; the
        // session then decides whether it is time to rate.
        if (checkIfMainThread() && NetworkUtil.isUsableConnection(getApplicationContext(), 1)) {
            boolean timeToRate = mRateMyAppSession.isRateTime();
            if (timeToRate) {
                showEnjoyAppDialog();
            }
        }
    }

    private boolean checkIfMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Chain of dialogs: confirming the enjoy dialog leads to the rating dialog, and cancelling it
     * to the feedback dialog. The rate-time flag is cleared before showing, so the session stops
     * reporting rate time.
     */
    private void showEnjoyAppDialog() {
        final AppReviewDialogFragment enjoyDialog = AppReviewDialogFragment.newInstance(
                R.string.alert_enjoying_this_app_title,
                R.string.alert_enjoying_this_app_message,
                R.drawable.graphic_popup_rating_01,
                R.string.alert_exit_application_negative_button
        );

        enjoyDialog.setAppReviewDialogListener(new AppReviewDialogFragment.AppReviewDialogListener() {

            @Override
            public void onConfirmAppReviewDialog() {
                showReviewAppDialog();
            }

            @Override
            public void onCancelAppReviewDialog() {
                showSendUsFeedbackdialog();
            }
        });

        mRateMyAppSession.setIsRateTime(false);
        enjoyDialog.show(getSupportFragmentManager(), "AppReviewDialogFragment");
    }

    /**
     * Confirm composes the feedback email; cancel does nothing.
     */
    private void showSendUsFeedbackdialog() {
        final AppReviewDialogFragment sendFeedbackDialog = AppReviewDialogFragment.newInstance(
                R.string.alert_leave_feedback_title,
                R.string.alert_leave_feedback_message,
                R.drawable.graphic_popup_rating_03,
                R.string.alert_give_a_rating_not_now_button
        );
        sendFeedbackDialog.setAppReviewDialogListener(new AppReviewDialogFragment.AppReviewDialogListener() {

            @Override
            public void onConfirmAppReviewDialog() {
                composeEmail();
            }

            @Override
            public void onCancelAppReviewDialog() {
            }
        });

        sendFeedbackDialog.show(getSupportFragmentManager(), "AppReviewDialogFragment");
    }

    /**
     * Confirm marks the app as rated before opening the store page; cancel does nothing.
     */
    private void showReviewAppDialog() {
        final AppReviewDialogFragment rateDialog = AppReviewDialogFragment.newInstance(
                R.string.alert_give_a_rating_title,
                R.string.alert_give_a_rating_message,
                R.drawable.graphic_popup_rating_02,
                R.string.alert_give_a_rating_not_now_button
        );

        rateDialog.setAppReviewDialogListener(new AppReviewDialogFragment.AppReviewDialogListener() {

            @Override
            public void onConfirmAppReviewDialog() {
                mRateMyAppSession.setAppIsRated();
                launchMarket();
            }

            @Override
            public void onCancelAppReviewDialog() {
            }
        });

        rateDialog.show(getSupportFragmentManager(), "AppReviewDialogFragment");
    }

    /**
     * A pending PIN dialog is closed first and the screen returns to tap-to-connect. Otherwise,
     * back on tap-to-connect stops CameraService and finishes, in SEARCHING it stops discovery,
     * and in CONNECTING it only changes the screen, posting no command. Back is ignored on READY
     * and SEARCHING_CAMERA_FOUND.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        if (mPinDialogFragment != null) {
            mPinDialogFragment.dismiss();
            mPinDialogFragment = null;
            showScreen(TAP_TO_CONNECT);
        } else {
            switch (mState) {
            case TAP_TO_CONNECT:
                stopService(new Intent(this, CameraService.class));
                finish();
                break;
            case SEARCHING:
                stopSearchingForCamera();
                break;
            case CONNECTING:
                showScreen(TAP_TO_CONNECT);
                break;
            default:
                break;
            }
        }
    }

}
