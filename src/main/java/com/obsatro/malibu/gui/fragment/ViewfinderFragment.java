/*
 * Shows the live camera viewfinder, a record/shutter button, a status indicator and a
 * camera-settings list, and talks to the camera only by posting commands on the default EventBus
 * and reacting to the events and notifications that come back. Once presented, the fragment
 * registers on the bus and requests the camera status. Each status event updates the UI,
 * reconciles the streaming state with the local viewfinder receiver, and schedules the next poll
 * on a shared static handler. A settings presenter drives the list, header and capture mode
 * through the VideoSettingsView methods. The recording flag, the viewfinder-started flag and the
 * current settings mode are shared by the click handlers, the event handlers and the presenter
 * callbacks, and the record button handler needs setCameraMode to have stored a mode first.
 */
package com.obsatro.malibu.gui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.command.GetCameraStatusCommand;
import com.obsatro.camera.api.command.SetGpsStatusCommand;
import com.obsatro.camera.api.command.StartRecordingCommand;
import com.obsatro.camera.api.command.StartViewfinderCommand;
import com.obsatro.camera.api.command.StopRecordingCommand;
import com.obsatro.camera.api.command.StopViewfinderCommand;
import com.obsatro.camera.api.command.TagRecordingVideoCommand;
import com.obsatro.camera.api.event.CameraStatusEvent;
import com.obsatro.camera.api.event.HighlightRecordingVideoResponse;
import com.obsatro.camera.api.event.RecordingStatusEvent;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.notification.model.HighlightCreatedNotification;
import com.obsatro.camera.api.notification.model.PhotoCapturedNotification;
import com.obsatro.camera.api.notification.model.RecordingStoppedNotification;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.camera.viewfinder.Viewfinder;
import com.obsatro.camera.viewfinder.ViewfinderGLSurfaceView;
import com.obsatro.fitui.view.SmallButton;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.HomeActivity;
import com.obsatro.malibu.gui.adapter.VideoSettingsListAdapter;
import com.obsatro.malibu.gui.dialog.ExternalMicrophoneDialogFragment;
import com.obsatro.malibu.gui.dialog.GpsDialogFragment;
import com.obsatro.malibu.gui.presenter.AndroidStringInteractor;
import com.obsatro.malibu.gui.presenter.BanditVideoSettingsPresenter;
import com.obsatro.malibu.gui.presenter.StringInteractor;
import com.obsatro.malibu.gui.presenter.VideoSettingsPresenter;
import com.obsatro.malibu.gui.view.VideoSettingsView;
import com.obsatro.malibu.model.CameraSettingsItem;
import com.obsatro.malibu.model.CameraSettingsMode;
import com.obsatro.malibu.viewkit.ListHeader;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;
import com.obsatro.malibu.viewkit.MalibuSnackbar;
import com.obsatro.malibu.viewkit.StatusIndicator;
import com.obsatro.malibu.viewkit.TTRecordButton;
import com.obsatro.malibu.viewkit.VideoControl;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

/**
 * Implements VideoSettingsView so the attached presenter can push the settings list, header title,
 * capture mode, undo prompt and dialogs into this fragment.
 */
public class ViewfinderFragment extends BaseFragment implements VideoSettingsView {

    private static final String TAG = "ViewFinderFragment";
    /**
     * Message code for the status-poll handler; it also identifies the pending poll that
     * removeMessages cancels.
     */
    private static final int GET_CAMERA_STATUS = 1;
    /**
     * Two-digit hours, minutes and seconds; used only to log the recording time in the status
     * handler.
     */
    private static final String RECORDING_TIME_FORMAT = "%02d:%02d:%02d";
    /**
     * 120 * 1000 ms, so each successful or failed status event schedules the next poll two minutes
     * later.
     */
    private static final long CAMERA_STATUS_POLLING_PERIOD = 120 * 1000L;
    /**
     * Short delay used when a refresh is wanted right away, after a recording stop, a photo
     * capture or an icon refresh request.
     */
    private static final long CAMERA_STATUS_IMMEDIATELY_PERIOD = 100L;

    /**
     * Bundle key under which mIsViewfinderStarted is kept across fragment recreation.
     */
    private static final String VIEW_FINDER_STARTED_KEY = "com.obsatro.malibu.key.VIEW_FINDER_STARTED_KEY";

    private ViewfinderGLSurfaceView mSurfaceView;
    private ListHeader mVideoSettingsHeader;
    private VideoControl mVideoControl;
    private TTRecordButton mRecordButton;
    private StatusIndicator mStatusIndicator;
    private ListView mVideoSettingsListView;
    private VideoSettingsListAdapter mVideoSettingsListAdapter;
    private View mCaptureView;
    /**
     * Created once in setupViewfinder with the port stored for the last connected camera; its
     * image listener feeds both the surface and handlePts.
     */
    private Viewfinder mViewfinder;
    private Viewfinder.OnImageReceivedListener mOnImageReceivedListener;
    private VideoSettingsPresenter mVideoSettingsPresenter;
    private SmallButton mSettingsButton;
    private LinearLayout mSettingsLandLayout;
    private View mOverlayLand;
    /**
     * Set only by setCameraMode when the mode is 1 or 2; while it is null, status events return
     * early and are otherwise ignored.
     */
    private CameraSettingsMode mCurrentCameraSettingsMode;
    /**
     * This handler is static, so one queue of pending status polls is shared by every instance.
     * Each refresh replaces the poll still pending, so one poll is pending at a time.
     */
    private static Handler mCameraStatusHandler = new Handler(new CameraStatusHandlerCallback());


    // Camera settings modes: 2 is video, 1 is image
    private View.OnClickListener mRecordButtonClickListener = new View.OnClickListener() {
        // The button shows IN_PROGRESS before the command is posted, so further taps in video mode
        // match neither branch until an event moves the button back to DEFAULT or ACTIVE.
        @Override
        public void onClick(View v) {
            if (mCurrentCameraSettingsMode.getMode() == 2) {
                if (mRecordButton.state == TTRecordButton.RecordButtonState.DEFAULT) {
                    mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);
                    startRecording();
                } else if (mRecordButton.state == TTRecordButton.RecordButtonState.ACTIVE) {
                    mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);
                    // The recording flag and the highlight button are cleared at once, before the
                    // camera confirms the stop.
                    mIsRecording = false;
                    mActionBar.enabledRightBarButton(false);
                    stopRecording();
                }
            } else if (mCurrentCameraSettingsMode.getMode() == 1) {
                if (mRecordButton.state == TTRecordButton.RecordButtonState.DEFAULT) {
                    mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);

                    startRecording();
                } else if (mRecordButton.state == TTRecordButton.RecordButtonState.IN_PROGRESS) {
                    mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);

                    mIsRecording = false;
                    mActionBar.enabledRightBarButton(false);
                    stopRecording();
                }
            }
        }
    };

    private final View.OnClickListener mSettingsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the landscape settings panel, its overlay and the action bar overlay
            // together; this listener is attached only on tablets whose layout has these views.
            if (mSettingsLandLayout.getVisibility() == View.VISIBLE) {
                mSettingsLandLayout.setVisibility(View.GONE);
                mOverlayLand.setVisibility(View.GONE);
                setActionBarOverlayVisibility(false);
            } else {
                mSettingsLandLayout.setVisibility(View.VISIBLE);
                mOverlayLand.setVisibility(View.VISIBLE);
                setActionBarOverlayVisibility(true);
            }
        }
    };

    /**
     * Updated by the record taps, RecordingStatusEvent, onRecordingStarted, the stop notification
     * and every status event; it gates handlePts and decides whether the settings list is enabled.
     */
    private boolean mIsRecording = false;

    /**
     * Whether the camera is streaming to this device. startViewfinder does nothing while it is
     * true and stopViewfinder does nothing while it is false, so it has to follow the camera's
     * reports.
     */
    private boolean mIsViewfinderStarted = false;

    /**
     * Last connection state seen; CameraState events with the same value are ignored.
     */
    private CameraState mCurrentCameraState;

    private final View.OnClickListener mHighlightButtonClickedListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The camera's reply comes back as HighlightRecordingVideoResponse, which triggers the
            // capture flash.
            EventBus.getDefault().post(new TagRecordingVideoCommand());
        }
    };

    /**
     * Viewfinder fragment constructor.
     */
    public ViewfinderFragment() {
        // Seeds the state from the sticky event so that re-delivery of the same state on
        // registration does not restart anything; if no sticky event exists, the first state event
        // always counts as a change.
        mCurrentCameraState = EventBus.getDefault().getStickyEvent(CameraState.class);
        Logger.debug(TAG, "NEW VIEWFINDER INSTANTIATED " + toString());
    }

    /**
     * Returns a new instance of {@link ViewfinderFragment}.
     *
     * @return The new fragment.
     */
    public static ViewfinderFragment newInstance() {

        return new ViewfinderFragment();
    }


    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "ViewfinderFragment stopped. Stopping UDP server. " + toString());
        // Stops only the local receiver and does not tell the camera to stop streaming; the next
        // status event restarts the receiver through startUDPServer if the camera still reports
        // the viewfinder as active.
        mViewfinder.stop();
    }

    @Override
    protected void onFragmentPresented() {
        super.onFragmentPresented();
        // Registration happens before the listeners are wired and the status request is posted, so
        // the resulting events reach this fragment.
        EventBusHelper.registerStickySafe(this);
        mVideoSettingsHeader.setOnClickListener(mVideoSettingsHeaderClickListener);
        mRecordButton.setOnClickListener(mRecordButtonClickListener);
        mVideoSettingsListView.setOnItemClickListener(
                new VideoSettingsListViewClickListener(mVideoSettingsPresenter));
        mVideoSettingsListAdapter.setOnItemSwitchChangeListener(mOnItemSwitchChangeListener);
        // The listener runs on whatever thread the Viewfinder delivers on. The timestamp always
        // goes to handlePts, and frames are queued only while the fragment is visible and the
        // frame is non-null.
        mOnImageReceivedListener = new Viewfinder.OnImageReceivedListener() {
            @Override
            public void onImageReceived(float timeSecs, @Nullable byte[] image) {
                handlePts(timeSecs);
                if (mSurfaceView != null && getUserVisibleHint() && image != null) {
                    mSurfaceView.queueImage(image);
                }
            }
        };
        mViewfinder.setOnImageReceivedListener(mOnImageReceivedListener);
        // Tablet-only landscape settings panel; on other devices, or layouts without these views,
        // the settings button gets no handler here.
        if (DeviceUtil.isTabletDevice(getActivity())
                && mOverlayLand != null && mSettingsButton != null) {
            mSettingsButton.setOnClickListener(mSettingsButtonClickListener);
        }
        mSurfaceView.setOnViewFinderChangedListener(mOnViewfinderChangedListener);
        // After this point the presenter can call back into the VideoSettingsView methods below.
        mVideoSettingsPresenter.attachView(this);
        changeActionBarState(getUserVisibleHint());
        updateActionbarAndCameraSettingItems();
        mActionBar.showRightBarButton();
        mActionBar.setRightBarButtonImage(getResources().getDrawable(R.drawable.selector_btn_highlight));
        mActionBar.setRightBarButtonOnClickListener(mHighlightButtonClickedListener);
        mActionBar.showMenuButton();
        // Drops any pending poll and asks for the status now; the status handler then schedules
        // the next poll, so only one poll is pending.
        mCameraStatusHandler.removeMessages(GET_CAMERA_STATUS);
        EventBus.getDefault().post(new GetCameraStatusCommand());
    }

    @Override
    protected void onFragmentDismissed(boolean willActivityGoBackground) {
        // Unregistering first stops bus events from arriving while the listeners below are being
        // cleared.
        EventBusHelper.unregisterSafe(this);
        if (mSettingsButton != null) mSettingsButton.setOnClickListener(null);
        mVideoSettingsPresenter.detachView();
        mVideoSettingsHeader.setOnClickListener(null);
        mRecordButton.setOnClickListener(null);
        mActionBar.setRightBarButtonOnClickListener(null);
        mVideoSettingsListAdapter.setOnItemSwitchChangeListener(null);
        mVideoSettingsListView.setOnItemClickListener(null);
        mViewfinder.setOnImageReceivedListener(null);
        mOnImageReceivedListener = null;
        mSurfaceView.setOnViewFinderChangedListener(null);
        changeActionBarState(getUserVisibleHint());
        // Cancels the pending poll so no status request is posted while dismissed; since the
        // handler is static, this also cancels a poll scheduled by another instance.
        mCameraStatusHandler.removeMessages(GET_CAMERA_STATUS);
        super.onFragmentDismissed(willActivityGoBackground);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_viewfinder, null);
        // Restores the streaming flag so a recreated fragment does not send a second start command
        // to a camera that is already streaming.
        if (savedInstanceState != null) {
            mIsViewfinderStarted = savedInstanceState
                    .getBoolean(VIEW_FINDER_STARTED_KEY, false);
        }
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (mViewfinder != null) {
            // stopViewfinder acts only while mIsViewfinderStarted is true, so the camera is told
            // to stop only when it was known to be streaming.
            stopViewfinder();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting aspect ratio until the surface reports the real one through onViewfinderResize,
        // which also makes the control visible.
        mVideoControl.setSurfaceAspectRatio(0.75f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before the superclass call so onCreateView can read it back after recreation.
        outState.putBoolean(VIEW_FINDER_STARTED_KEY, mIsViewfinderStarted);
        super.onSaveInstanceState(outState);
    }

    /**
     * Changes the state of the action bar to either the landscape transparent state or the portrait
     * state depending on the orientation of the device and whether the fragment is user visible.
     *
     * @param isVisibleToUser The visibility of the fragment for the user.
     */
    private void changeActionBarState(boolean isVisibleToUser) {
        // Transparent landscape bar only when the device is not in portrait and the fragment is
        // visible; every other case gets the normal bar.
        if ((!DeviceUtil.isPortrait(getActivity())) && isVisibleToUser) {
            mActionBar.setState(MalibuFitActionBar.State.LANDSCAPE_TRANSPARENT);
        } else {
            mActionBar.setState(MalibuFitActionBar.State.NORMAL);
        }
    }

    private void initViews(View view) {

        mSurfaceView = (ViewfinderGLSurfaceView) view.findViewById(R.id.viewFinderSurfaceView);
        mSurfaceView.setKeepScreenOn(true);
        // Must run before the rest of the fragment touches mViewfinder; it reads the last
        // connected camera from shared preferences.
        setupViewfinder();

        mCaptureView = view.findViewById(R.id.captureView);

        mVideoControl = (VideoControl) view.findViewById(R.id.viewfinder_content);
        mVideoControl.setSurfaceView(mSurfaceView);
        mVideoControl.setControlView(view.findViewById(R.id.viewfinder_controls));
        // Kept hidden until the surface reports its first aspect ratio.
        mVideoControl.setVisibility(View.GONE);

        mRecordButton = (TTRecordButton) view.findViewById(R.id.record_button);
        // Starts as DEFAULT in VIDEO mode; setCameraMode later replaces the mode with the one the
        // camera reports.
        mRecordButton.setState(TTRecordButton.RecordButtonState.DEFAULT);
        mRecordButton.setMode(TTRecordButton.RecordButtonMode.VIDEO);

        mStatusIndicator = (StatusIndicator) view.findViewById(R.id.status_indicator);
        // The battery, SD card and GPS indicators stay hidden until the first successful status
        // event turns them on.
        mStatusIndicator.setBatteryLevelVisibility(false);
        mStatusIndicator.setSDCardVisibility(false);
        mStatusIndicator.setGpsIconVisibility(false);
        mVideoSettingsListView = (ListView) view.findViewById(R.id.video_settings_list_view);
        mVideoSettingsListAdapter = new VideoSettingsListAdapter();
        mVideoSettingsListView.setAdapter(mVideoSettingsListAdapter);
        mVideoSettingsHeader = (ListHeader) view.findViewById(R.id.video_settings_header);

        // The settings button exists only in some layouts; the tablet landscape panel and overlay
        // are looked up only when it does and the device is a tablet, otherwise they stay null.
        mSettingsButton = (SmallButton) view.findViewById(R.id.settings_button);
        if (mSettingsButton != null) {
            if (DeviceUtil.isTabletDevice(getActivity())) {
                mSettingsLandLayout = (LinearLayout) view.findViewById(R.id.settings_land_layout);
                mOverlayLand = view.findViewById(R.id.overlay_land);
            }
        }

        // Created only when missing, so a view recreation keeps the same presenter and its state.
        if (mVideoSettingsPresenter == null) {
            StringInteractor stringInteractor = new AndroidStringInteractor(view.getContext());
            mVideoSettingsPresenter = new BanditVideoSettingsPresenter(stringInteractor);
        }
    }


    private void showGpsDialogFragment() {
        GpsDialogFragment gpsDialogFragment = new GpsDialogFragment();
        gpsDialogFragment.setTitle(R.string.alert_disable_gps_title);
        gpsDialogFragment.setSwitchDialogListener(new GpsDialogFragment.OnSwitchDialogListener() {
            @Override
            public void onDisableClicked() {
                // Confirms the switch-off by telling the camera to disable GPS.
                EventBus.getDefault().post(new SetGpsStatusCommand(false));
            }

            @Override
            public void onCancelClicked() {
                // Need to update switch for gps since the user didn't want to disable it
                CameraSettingsItem cameraSettingsItem = (CameraSettingsItem) mVideoSettingsListAdapter.getItem(0);
                if (cameraSettingsItem != null && cameraSettingsItem.isCheckable()) {
                    cameraSettingsItem.setChecked(true);
                    mVideoSettingsListAdapter.notifyDataSetChanged();
                }
            }
        });
        gpsDialogFragment.show(getActivity().getSupportFragmentManager(), "GpsDialogFragment");
    }

    private void startRecording() {
        EventBus.getDefault().post(new StartRecordingCommand());
    }

    private void stopRecording() {
        EventBus.getDefault().post(new StopRecordingCommand());
    }

    private void setupViewfinder() {
        if (mViewfinder == null) {
            // The camera is later asked to stream to this port through StartViewfinderCommand, and
            // the local receiver listens on it.
            int port = CameraSharedPreferences.getLastConnectedCamera().getViewFinderStreamingPort();

            mViewfinder = new Viewfinder();
            mViewfinder.setPort(port);
        }
    }

    private void startViewfinder() {
        // Resumes rendering, opens the local receiver, then asks the camera to stream. The started
        // flag is not set here; it changes only when a status or viewfinder event reports the
        // camera active, so calls made before that each send a start command.
        if (mSurfaceView != null && mViewfinder != null && getUserVisibleHint() && !mIsViewfinderStarted) {
            mSurfaceView.onResume();
            mViewfinder.start();
            sendStartViewfinder(mViewfinder.getPort());
        }
    }

    private void sendStartViewfinder(int port) {
        EventBus.getDefault().post(new StartViewfinderCommand(port));
    }

    private void stopViewfinder() {
        // Mirror of startViewfinder: pause rendering, close the receiver, then tell the camera to
        // stop; the flag is again left for the camera's reports to change.
        if (mSurfaceView != null && mViewfinder != null && mIsViewfinderStarted) {
            mSurfaceView.onPause();
            mSurfaceView.stopDrawing();
            mViewfinder.stop();
            sendStopViewfinder();
        }
    }

    private void sendStopViewfinder() {
        EventBus.getDefault().post(new StopViewfinderCommand());
    }

    /**
     * Local teardown only, with no command to the camera; used when the camera has disconnected.
     */
    private void stopUDPServer() {
        if (mSurfaceView != null && mViewfinder != null) {
            mSurfaceView.onPause();
            mSurfaceView.stopDrawing();
            mViewfinder.stop();
        }
    }

    /**
     * Used when the camera already reports streaming but the local receiver is not running, so no
     * start command is sent; a failed start is only logged.
     */
    private void startUDPServer() {
        if (mSurfaceView != null && mViewfinder != null) {
            boolean isViewfinderStarted = mViewfinder.start();

            if (isViewfinderStarted) {
                Logger.info(TAG, "Local Viewfinder successfully started " + isViewfinderStarted);
            } else {
                Logger.exception(new Exception("Couldn't start local Viewfinder."));
            }
        }
    }

    /**
     * The highlight button is enabled only while recording in a video-type mode: for example,
     * recording in PHOTO_BURST leaves it disabled. The settings list is disabled while recording,
     * whether or not the fragment is visible.
     */
    private void updateActionbarAndCameraSettingItems() {
        if (getUserVisibleHint()) {
            boolean isPhotosOrTimeLapseMode = false;
            if (mRecordButton.mode == TTRecordButton.RecordButtonMode.TIME_LAPSE
                    || mRecordButton.mode == TTRecordButton.RecordButtonMode.NIGHT_LAPSE
                    || mRecordButton.mode == TTRecordButton.RecordButtonMode.PHOTO_SINGLE
                    || mRecordButton.mode == TTRecordButton.RecordButtonMode.PHOTO_BURST
                    || mRecordButton.mode == TTRecordButton.RecordButtonMode.CONTINUOUS) {
                isPhotosOrTimeLapseMode = true;
            }
            mActionBar.enabledRightBarButton(mIsRecording && !isPhotosOrTimeLapseMode);
        }
        setSettingsEnabled(!mIsRecording);
    }

    private void setActionBarOverlayVisibility(boolean visible) {
        if (getBaseActivity() instanceof HomeActivity) {
            ((HomeActivity) getBaseActivity()).setActionBarOverlayVisibility(visible);
        }
    }

    /**
     * Runs on the posting thread, as EventBus onEvent methods do. A failed request while the
     * button waits in IN_PROGRESS in a video-type mode puts the button back to DEFAULT and
     * re-enables the settings, so the user can tap again; photo modes are not reset here.
     */
    public void onEvent(RetrofitError error) {

        if (error.getMessage() != null) {
            String errorString = error.getMessage() + " " + error.getUrl();
            Logger.error(TAG, errorString);
            Logger.exception(new Exception(errorString));
        }
        if ((mRecordButton.mode == TTRecordButton.RecordButtonMode.VIDEO
                || mRecordButton.mode == TTRecordButton.RecordButtonMode.CINEMATIC
                || mRecordButton.mode == TTRecordButton.RecordButtonMode.TIME_LAPSE
                || mRecordButton.mode == TTRecordButton.RecordButtonMode.NIGHT_LAPSE
                || mRecordButton.mode == TTRecordButton.RecordButtonMode.SLOW_MOTION)
                && mRecordButton.state == TTRecordButton.RecordButtonState.IN_PROGRESS) {
            mRecordButton.setState(TTRecordButton.RecordButtonState.DEFAULT);
            setSettingsEnabled(true);
        }
    }

    public void onEventMainThread(RecordingStatusEvent recordingStatusEvent) {
        // On success the camera's recording flag replaces the local one; a failure is only logged
        // and leaves the flag as it is.
        if (recordingStatusEvent.isSuccessful()) {
            // check if this is the right state of isRecording
            mIsRecording = recordingStatusEvent.getRecordingStatus().isRecording();
            // When the camera is not recording, the button waits in IN_PROGRESS until the stop
            // notification resets it to DEFAULT.
            if (!mIsRecording) {
                // update the in progress button
                mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);
            }
            updateActionbarAndCameraSettingItems();
        } else {
            Logger.exception(new CameraRestException(recordingStatusEvent.getState(), recordingStatusEvent.getResponseCode()));
        }

        // Removing the sticky event keeps it from being delivered again on the next sticky
        // registration.
        EventBus.getDefault().removeStickyEvent(recordingStatusEvent);
    }

    /**
     * Updates the UI once recording has started.
     */
    public void onRecordingStarted() {
        // The button stays IN_PROGRESS only when there is no video mode and the image mode is
        // continuous; if a video mode is set, the image mode is never read and the button becomes
        // ACTIVE.
        mIsRecording = true;
        // do not update video button if photo continuous is recording
        if (!(mCurrentCameraSettingsMode.getVideoMode() == null) ||
                !(mCurrentCameraSettingsMode.getImageMode().getMode() == Image.Mode.CONTINUOUS)) {
            mRecordButton.setState(TTRecordButton.RecordButtonState.ACTIVE);
        }
        updateActionbarAndCameraSettingItems();
    }

    /**
     * Resets the button, asks for fresh status 100 ms later, and shows the video snackbar when at
     * least one video came back; with no videos, a continuous photo run shows the photo-burst
     * message instead.
     */
    public void onEventMainThread(RecordingStoppedNotification recordingStoppedNotification) {
        // changes the values on the screen
        mIsRecording = false;
        mRecordButton.setState(TTRecordButton.RecordButtonState.DEFAULT);
        refreshCameraStatus(GET_CAMERA_STATUS, CAMERA_STATUS_IMMEDIATELY_PERIOD);
        updateActionbarAndCameraSettingItems();
        if (recordingStoppedNotification.getVideos() != null && recordingStoppedNotification.getVideos().size() > 0) {
            showNewVideoCreatedSnackbar();
        } else if (mCurrentCameraSettingsMode.getMode() == 1
                && mCurrentCameraSettingsMode.getImageMode().getMode() == Image.Mode.CONTINUOUS) {
            showNewPhotoCapturedSnackbar(true);
        }
    }

    private void showNewVideoCreatedSnackbar() {
        // The View action clears the snackbar callback and then switches the host to the videos
        // menu, if the activity is still attached.
        MalibuSnackbar.make(getView(), getActivity())
                .setMessageText(getResources().getString(R.string.snackbar_message_new_video_created))
                .setActionText(getResources().getString(R.string.snackbar_action_view))
                .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                    @Override
                    public void onClick(View v, MalibuSnackbar malibuSnackbar) {
                        malibuSnackbar.setMalibuSnackbarCallback(null);
                        if (getBaseActivity() != null) {
                            getBaseActivity().selectMenuItem(R.id.application_menu_videos);
                        }
                    }
                })
                .show();
    }

    /**
     * The Undo action asks the presenter to restore the previous setting, and the presenter is
     * told whenever the snackbar is dismissed.
     */
    private void showUndoVideoSettingsSnackbar() {
        MalibuSnackbar.make(getView(), getActivity())
                .setMessageText(getResources().getString(R.string.snackbar_message_changed_video_settings))
                .setActionText(getResources().getString(R.string.snackbar_action_undo))
                .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                    @Override
                    public void onClick(View v, MalibuSnackbar malibuSnackbar) {
                        if (mVideoSettingsPresenter != null) {
                            mVideoSettingsPresenter.resetToPreviousSetting();
                        }
                    }
                })
                .setMalibuSnackbarCallback(new MalibuSnackbar.MalibuSnackbarCallback() {
                    @Override
                    public void onDismissed() {
                        mVideoSettingsPresenter.undoDialogDismissed();
                    }

                    @Override
                    public void onShown() {
                    }
                })
                .show();
    }

    @Override
    public void showUnknownModeDialog() {
        ((HomeActivity) getBaseActivity()).showAlert(R.string.viewfinder_unsupported_mode_dialog_title,
                getBaseActivity().getString(R.string.viewfinder_unsupported_mode_dialog_message));
    }

    @Override
    public void refreshViewFinderIcons() {
        // Asks for the status after 100 ms; the status handler then redraws the battery, SD card
        // and GPS icons.
        refreshCameraStatus(GET_CAMERA_STATUS, CAMERA_STATUS_IMMEDIATELY_PERIOD);
    }

    /**
     * Static, with a weak reference, so the list listener does not keep the presenter reachable;
     * the clicked row position is passed on as the setting index.
     */
    private static class VideoSettingsListViewClickListener implements AdapterView.OnItemClickListener {

        private final WeakReference<VideoSettingsPresenter> mVideoSettingsPresenterRef;

        VideoSettingsListViewClickListener(VideoSettingsPresenter videoSettingsPresenter) {
            mVideoSettingsPresenterRef = new WeakReference<>(videoSettingsPresenter);
        }

        @Override
        public void onItemClick(
                AdapterView<?> adapterView,
                View view,
                int position, long id) {

            // Once the presenter has been collected, clicks are ignored.
            if (mVideoSettingsPresenterRef.get() != null) {
                mVideoSettingsPresenterRef.get().chooseSetting(position);
            }
        }
    }

    @Override
    public void showExternalMicrophoneDialogFragment() {
        // Only a confirm callback is set; confirming forwards to the presenter.
        ExternalMicrophoneDialogFragment externalMicrophoneDialogFragment = new ExternalMicrophoneDialogFragment();
        externalMicrophoneDialogFragment.setTitle(R.string.alert_disable_external_microphone_title);
        externalMicrophoneDialogFragment.setExternalMicrophoneListener(new ExternalMicrophoneDialogFragment.OnExternalMicrophoneDialogListener() {
            @Override
            public void onExternalClicked() {
                mVideoSettingsPresenter.externalMicrophoneConfirmed();
            }
        });
        externalMicrophoneDialogFragment.show(getActivity().getSupportFragmentManager(), "ExternalMicrophoneDialogFragment");
    }

    /**
     * Handles single and burst shots only; continuous capture ends through the stop notification
     * instead. For example, three photo ids give the burst message and one id gives the
     * single-photo message.
     */
    public void onEventMainThread(PhotoCapturedNotification photoCapturedNotification) {
        if (mCurrentCameraSettingsMode.getMode() == 1
                && mCurrentCameraSettingsMode.getImageMode().getMode() != Image.Mode.CONTINUOUS) {
            mRecordButton.setState(TTRecordButton.RecordButtonState.DEFAULT);
            refreshCameraStatus(GET_CAMERA_STATUS, CAMERA_STATUS_IMMEDIATELY_PERIOD);
            setSettingsEnabled(true);
            boolean isPhotoBurst = photoCapturedNotification.getPhotoIds().length > 1;
            showNewPhotoCapturedSnackbar(isPhotoBurst);
        }
    }

    private void showNewPhotoCapturedSnackbar(boolean isPhotoBurst) {
        // The flag selects the burst or single-photo text; the View action opens the photos menu.
        String message = isPhotoBurst
                ? getResources().getString(R.string.snackbar_message_new_photoburst_captured)
                : getResources().getString(R.string.snackbar_message_new_photo_captured);
        MalibuSnackbar.make(getView(), getActivity())
                .setMessageText(message)
                .setActionText(getResources().getString(R.string.snackbar_action_view))
                .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                    @Override
                    public void onClick(View v, MalibuSnackbar malibuSnackbar) {
                        malibuSnackbar.setMalibuSnackbarCallback(null);
                        if (getBaseActivity() != null) {
                            getBaseActivity().selectMenuItem(R.id.application_menu_photos);
                        }
                    }
                })
                .show();
    }


    /**
     * Central status handler, run on the posting thread. Returning early when no mode is set also
     * skips removing the sticky event and scheduling the next poll, so polling resumes only when
     * another status request is posted.
     */
    public void onEvent(final CameraStatusEvent cameraStatusEvent) {
        if (cameraStatusEvent.isSuccessful()) {
            if (mCurrentCameraSettingsMode == null) {
                return;
            }
            // Split of the recording time for the log: 3725 s gives hours 1, minutes 62 - 60 = 2,
            // seconds 3725 - 62 * 60 = 5, printed as 01:02:05.
            long recordingTimeSeconds =
                    cameraStatusEvent.getCameraStatus().getRecordingTime(TimeUnit.SECONDS);
            long hours = TimeUnit.SECONDS.toHours(recordingTimeSeconds);
            long mins = TimeUnit.SECONDS.toMinutes(recordingTimeSeconds);
            String recTime = String.format(RECORDING_TIME_FORMAT,
                    hours, mins - TimeUnit.HOURS.toMinutes(hours),
                    recordingTimeSeconds - TimeUnit.MINUTES.toSeconds(mins));

            Logger.info(TAG, "Got camera status with battery level : "
                    + cameraStatusEvent.getCameraStatus().getBatteryLevelPercentage()
                    + " and recording time is: " + recTime + ", and recording status is: "
                    + cameraStatusEvent.getCameraStatus().isRecording());
            // The camera's report overrides the local recording flag, correcting any optimistic
            // change made by a button tap.
            mIsRecording = cameraStatusEvent.getCameraStatus().isRecording();
            updateActionbarAndCameraSettingItems();
            if (mCurrentCameraSettingsMode.getMode() == 2) {
                Logger.info(TAG, "Got camera status with video remaining : "
                        + cameraStatusEvent.getCameraStatus().getRemainingTime());
            } else if (mCurrentCameraSettingsMode.getMode() == 1) {
                Logger.info(TAG, "Got camera status with photos remaining : "
                        + cameraStatusEvent.getCameraStatus().getRemainingPhotos());
            }

            // Reconciles streaming: if the camera is not streaming, clear the flag and request a
            // start; if it is streaming but the local receiver was stopped (for example in
            // onStop), restart only the receiver.
            if (!cameraStatusEvent.getCameraStatus().isViewfinderActive()) {
                mIsViewfinderStarted = false;
                startViewfinder();
            } else {
                mIsViewfinderStarted = true;
                if (!mViewfinder.isRunning()) {
                    startUDPServer();
                }
            }

            // View updates are posted to the UI thread because this handler runs on the posting
            // thread.
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (getUserVisibleHint()) {
                        // The navigation menu is locked while the camera records, but only while
                        // this fragment is visible.
                        getBaseActivity().setMenuEnabled(!mIsRecording);
                    }

                    // Battery level
                    mStatusIndicator.setBatteryLevelVisibility(true);
                    mStatusIndicator.setSDCardVisibility(true);
                    mStatusIndicator.setBatteryLevel(
                            cameraStatusEvent.getCameraStatus().getBatteryLevelPercentage());


                    // The SD card level shows remaining recording time in video mode and remaining
                    // photos in image mode.
                    if (mCurrentCameraSettingsMode.getMode() == 2) {
                        mStatusIndicator.setVideoSDCardLevel(
                                cameraStatusEvent.getCameraStatus().getRemainingTime());
                    } else if (mCurrentCameraSettingsMode.getMode() == 1) {
                        mStatusIndicator.setImageSDCardLevel(
                                cameraStatusEvent.getCameraStatus().getRemainingPhotos());
                    }

                    // GPS status indicator
                    mStatusIndicator.setGpsIconVisibility(true);
                    // GPS indicator rules: it is greyed out when GPS is off in settings and shows
                    // 0 without a fix. Otherwise it shows the signal strength, or full strength
                    // (100) when the camera cannot report strength. While a reconnection has not
                    // read the settings yet, GPS counts as off.
                    if (CameraSession.getSettings() == null
                            || !CameraSession.getSettings().getCameraSettings().isGpsEnabled()) {
                        mStatusIndicator.disableGPS();
                    } else if (!cameraStatusEvent.getCameraStatus().isGnssFixAvailable()) {
                        mStatusIndicator.setGpsLevel(0);
                    } else {
                        // Cameras that cannot report GNSS strength throw NotSupportedException,
                        // and the indicator then shows 100.
                        try {
                            mStatusIndicator.setGpsLevel(
                                    cameraStatusEvent.getCameraStatus().getGnssStrengthPct());
                        } catch (NotSupportedException e) {
                            mStatusIndicator.setGpsLevel(100);
                        }
                    }

                    // record button
                    if (cameraStatusEvent.getCameraStatus().isRecording()) {
                        // Video-type modes show ACTIVE with the elapsed time; continuous photo
                        // shows IN_PROGRESS, which is the state the record button treats as
                        // stoppable in image mode. Single and burst photo modes keep their current
                        // state while recording.
                        if (mRecordButton.mode == TTRecordButton.RecordButtonMode.VIDEO
                                || mRecordButton.mode == TTRecordButton.RecordButtonMode.CINEMATIC
                                || mRecordButton.mode == TTRecordButton.RecordButtonMode.TIME_LAPSE
                                || mRecordButton.mode == TTRecordButton.RecordButtonMode.NIGHT_LAPSE
                                || mRecordButton.mode == TTRecordButton.RecordButtonMode.SLOW_MOTION) {
                            // update in progress recording video button
                            mRecordButton.setState(TTRecordButton.RecordButtonState.ACTIVE);
                            // A recording time of -1 means no time is known, so the button's time
                            // is left unchanged; milliseconds are cast to int for the button.
                            if (cameraStatusEvent.getCameraStatus().getRecordingTime(TimeUnit.MILLISECONDS) != -1) {
                                mRecordButton.setTime((int)
                                        cameraStatusEvent.getCameraStatus().getRecordingTime(TimeUnit.MILLISECONDS));
                            }
                        } else if (mRecordButton.mode == TTRecordButton.RecordButtonMode.CONTINUOUS) {
                            // update in progress recording photo continuous
                            mRecordButton.setState(TTRecordButton.RecordButtonState.IN_PROGRESS);
                        }
                    } else {
                        // recording is stopped(both video and continuous)
                        mRecordButton.setState(TTRecordButton.RecordButtonState.DEFAULT);
                    }

                    // camera settings: 0 is GPS, 1 is heart rate sensor
                    mVideoSettingsPresenter.updateCameraSettingsSubmenuByStatusEvent(0,
                            cameraStatusEvent.getCameraStatus().isGnssFixAvailable());
                    // The heart-rate flag may throw NotSupportedException; in that case only the
                    // GPS submenu is updated.
                    try {
                        mVideoSettingsPresenter.updateCameraSettingsSubmenuByStatusEvent(1,
                                cameraStatusEvent.getCameraStatus().isHeartRateSensorConnected());
                    } catch (NotSupportedException e) {
                        Logger.info(TAG, "HeartRate not supported");
                    }
                }
            });
        } else {
            Logger.exception(new CameraRestException(cameraStatusEvent.getState(), cameraStatusEvent.getResponseCode()));
        }

        // Always removes the sticky status event and replaces any pending poll with one two
        // minutes out, which keeps the polling loop running.
        EventBus.getDefault().removeStickyEvent(cameraStatusEvent);
        refreshCameraStatus(GET_CAMERA_STATUS, CAMERA_STATUS_POLLING_PERIOD);
    }

    /**
     * Acts only on a change of state. CONNECTED while visible starts the viewfinder; DISCONNECTED
     * clears the flag and closes the local receiver without messaging the camera; other states are
     * only recorded.
     */
    public void onEventMainThread(CameraState cameraState) {
        Logger.debug(TAG, "Got camera state" + cameraState.name());
        if (cameraState != mCurrentCameraState) {
            if (cameraState == CameraState.CONNECTED && getUserVisibleHint()) {
                startViewfinder();
            } else if (cameraState == CameraState.DISCONNECTED) {
                mIsViewfinderStarted = false;
                stopUDPServer();
            }

            mCurrentCameraState = cameraState;
            Logger.debug(TAG, "Camera state changed");
        }
    }

    /**
     * Static and holding no fragment reference; it only posts a status request, and whichever
     * fragment is registered receives the resulting status event.
     */
    static class CameraStatusHandlerCallback implements android.os.Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            boolean handled = true;

            switch (msg.what) {
                case GET_CAMERA_STATUS:
                    EventBus.getDefault().post(new GetCameraStatusCommand());
                    break;

                default:
                    // Returning false for other codes lets Handler fall back to its own
                    // handleMessage, as the Handler.Callback contract defines.
                    handled = false;
                    break;
            }

            return handled;
        }

    }

    private void refreshCameraStatus(int status, long millis) {
        // Cancelling before sending keeps at most one pending message per code, so the latest
        // delay wins: a 100 ms refresh followed by a status event leaves only the two-minute poll.
        mCameraStatusHandler.removeMessages(status);
        mCameraStatusHandler.sendEmptyMessageDelayed(status, millis);
    }

    /**
     * Runs on the posting thread, so the capture flash is posted to the UI thread; failed
     * responses are ignored.
     */
    public void onEvent(HighlightRecordingVideoResponse highlightRecordingVideoResponse) {
        if (highlightRecordingVideoResponse.isSuccessful()) {
            // Highlight created!
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    capture();
                }
            });
        }
    }

    /**
     * Also fires for highlights created on the camera, and already runs on the main thread.
     */
    public void onEventMainThread(HighlightCreatedNotification highlightCreatedNotification) {
        // Highlight created, possibly from the camera itself
        capture();
    }

    /**
     * The status object is read for the log before success is checked. A 409 (Conflict) response
     * still adopts the reported active flag, so the local flag follows the camera; other errors
     * leave the flag unchanged.
     */
    public void onEvent(final ViewfinderStatusEvent viewfinderStatusEvent) {
        Logger.info(TAG, "ViewfinderStatusEvent received : "
                + viewfinderStatusEvent.getViewfinderStatusObject().isActive());
        if (viewfinderStatusEvent.isSuccessful()) {
            mIsViewfinderStarted = viewfinderStatusEvent.getViewfinderStatusObject().isActive();
        } else if (viewfinderStatusEvent.getResponseCode() == 409) {
            mIsViewfinderStarted = viewfinderStatusEvent.getViewfinderStatusObject().isActive();
            Logger.debug(TAG, "ViewFinder response code is 409, setting started to "
                    + mIsViewfinderStarted);
        } else {
            Logger.info(TAG, "ViewfinderStatusEvent error with response code : "
                    + viewfinderStatusEvent.getResponseCode());
        }
    }

    private void setRecordButtonVideoState(final String mode) {
        // Also requests fresh status so the button state and icons match the new mode.
        EventBus.getDefault().post(new GetCameraStatusCommand());

        if (mode.equals(Video.Mode.NORMAL.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.VIDEO);
        } else if (mode.equals(Video.Mode.TIME_LAPSE.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.TIME_LAPSE);
        } else if (mode.equals(Video.Mode.SLOW_MOTION.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.SLOW_MOTION);
        } else if (mode.equals(Video.Mode.CINEMATIC.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.CINEMATIC);
        } else if (mode.equals(Video.Mode.NIGHT_LAPSE.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.NIGHT_LAPSE);
        } else {
            // An unrecognised video mode string is logged and shown as TIME_LAPSE.
            Logger.error(TAG, "Unknown Video mode settings");
            Logger.exception(new Exception("Got video mode: " + mode));
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.TIME_LAPSE);
        }
    }


    private void setRecordButtonImageState(final String mode) {
        EventBus.getDefault().post(new GetCameraStatusCommand());

        if (mode.equals(Image.Mode.SINGLE.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.PHOTO_SINGLE);
        } else if (mode.equals(Image.Mode.BURST.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.PHOTO_BURST);
        } else if (mode.equals(Image.Mode.CONTINUOUS.value())) {
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.CONTINUOUS);
        } else {
            // An unrecognised image mode string is logged and shown as PHOTO_SINGLE.
            Logger.error(TAG, "Unknown Image mode settings");
            Logger.exception(new Exception("Got Image mode: " + mode));
            mRecordButton.setMode(TTRecordButton.RecordButtonMode.PHOTO_SINGLE);
        }
    }

    private void refreshSettingsButton(final String title) {
        // The title is applied only outside portrait and only when the layout has a settings
        // button.
        if (!DeviceUtil.isPortrait(getActivity())) {
            if (mSettingsButton != null) {
                mSettingsButton.setTitle(title);
            }
        }
    }


    /**
     * Flash effect: the overlay starts visible at alpha 0, fades to 0.33 over 100 ms and then to 1
     * over another 100 ms after a 1 ms delay, and is hidden when the set ends.
     */
    private void capture() {
        final AnimatorSet animSet = new AnimatorSet();

        mCaptureView.setVisibility(View.VISIBLE);
        mCaptureView.setAlpha(0f);

        final ObjectAnimator firstAnimatePhase = ObjectAnimator
                .ofFloat(mCaptureView, "alpha", 00f, .33f);
        firstAnimatePhase.setDuration(100);
        final ObjectAnimator secondAnimatePhase = ObjectAnimator
                .ofFloat(mCaptureView, "alpha", .33f, 1f);
        secondAnimatePhase.setDuration(100);
        animSet.playSequentially(firstAnimatePhase, secondAnimatePhase);
        animSet.setStartDelay(1);

        animSet.start();
        // Added right after start; the set runs on the animation loop after a 1 ms delay, so the
        // end callback still fires.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mCaptureView.setVisibility(View.GONE);
            }
        });
    }

    private void setSettingsEnabled(boolean enabled) {
        if (mVideoSettingsListAdapter != null) {
            // Disabling also asks the presenter to return to its default list before greying out
            // the rows; enabling only re-enables them.
            if (!enabled) {
                mVideoSettingsPresenter.showDefault();
            }
            mVideoSettingsListAdapter.setEnabled(enabled);
            mVideoSettingsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back press is consumed only when the presenter reports it went back a level, for
        // example out of a submenu.
        return mVideoSettingsPresenter != null && mVideoSettingsPresenter.goBack();
    }

    /**
     * The timestamp arrives in seconds from the image listener and is ignored unless recording.
     * For example, 12.5 s becomes 12500 ms on the button, and a zero timestamp changes nothing.
     */
    private void handlePts(float timestamp) {
        if (!mIsRecording) {
            return;
        }

        final float timeStampInMillis = timestamp * 1000;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((mRecordButton.mode == TTRecordButton.RecordButtonMode.VIDEO
                            || mRecordButton.mode == TTRecordButton.RecordButtonMode.CINEMATIC
                            || mRecordButton.mode == TTRecordButton.RecordButtonMode.TIME_LAPSE
                            || mRecordButton.mode == TTRecordButton.RecordButtonMode.NIGHT_LAPSE
                            || mRecordButton.mode == TTRecordButton.RecordButtonMode.SLOW_MOTION)
                            && timeStampInMillis != 0) {
                        // The first frame with a non-zero timestamp in a video-type mode moves the
                        // button from IN_PROGRESS to ACTIVE.
                        if (mRecordButton.state != TTRecordButton.RecordButtonState.ACTIVE) {
                            mRecordButton.setState(TTRecordButton.RecordButtonState.ACTIVE);
                        }

                        Logger.info(TAG, "Recording started with secs  " + timeStampInMillis);
                        mRecordButton.setTime((int)timeStampInMillis);
                    }
                }
            });
        }
    }

    @Override
    public void setSettingsList(ArrayList<CameraSettingsItem> items) {
        if (mVideoSettingsListAdapter != null) {
            // The adapter is replaced wholesale with the presenter's items.
            mVideoSettingsListAdapter.reloadDataSet(items);
        }
    }

    @Override
    public void setSettingsHeader(boolean shouldShowBack, String title) {
        if (mVideoSettingsHeader != null) {
            // A submenu header shows the back state; the top-level list shows the default state.
            ListHeader.ListHeaderState state = shouldShowBack
                    ? ListHeader.ListHeaderState.BACK : ListHeader.ListHeaderState.DEFAULT;
            mVideoSettingsHeader.setState(state);
            mVideoSettingsHeader.setTitle(title);
        }
    }

    @Override
    public void setCameraMode(CameraSettingsMode cameraSettingsMode, String settingsButtonTitle) {
        // Only modes 2 and 1 are stored; any other mode is logged and leaves the previous mode in
        // place, while the settings button title is still updated.
        if (cameraSettingsMode.getMode() == 2) {
            setRecordButtonVideoState(cameraSettingsMode.getVideoMode().getMode().value());
            mCurrentCameraSettingsMode = cameraSettingsMode;
        } else if (cameraSettingsMode.getMode() == 1) {
            setRecordButtonImageState(cameraSettingsMode.getImageMode().getMode().value());
            mCurrentCameraSettingsMode = cameraSettingsMode;
        } else {
            Logger.error(TAG, "Unknown mode");
        }
        refreshSettingsButton(settingsButtonTitle);
    }

    @Override
    public void showUndoAction() {
        showUndoVideoSettingsSnackbar();
    }

    private final View.OnClickListener mVideoSettingsHeaderClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The header acts as a back control that returns the presenter to the parent list.
            mVideoSettingsPresenter.goBack();
        }
    };

    private final AbstractVideoGLSurfaceView.OnViewfinderChangedListener mOnViewfinderChangedListener
            = new AbstractVideoGLSurfaceView.OnViewfinderChangedListener() {
        // The first size report also reveals the video control that initViews hid.
        @Override
        public void onViewfinderResize(float newAspectRatio) {
            mVideoControl.setSurfaceAspectRatio(newAspectRatio);
            mVideoControl.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The row position is not used, as the GPS switch is the only switch handled here. Turning it
     * on is sent to the camera at once; turning it off first asks for confirmation through the GPS
     * dialog.
     */
    private VideoSettingsListAdapter.OnItemSwitchChangeListener mOnItemSwitchChangeListener = new VideoSettingsListAdapter.OnItemSwitchChangeListener() {
        @Override
        public void onItemSwitchChange(int position, boolean isChecked) {
            if (isChecked) {
                EventBus.getDefault().post(new SetGpsStatusCommand(isChecked));
            } else {
                showGpsDialogFragment();
            }
        }
    };
}
