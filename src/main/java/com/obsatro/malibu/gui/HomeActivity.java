/*
 * Runs the main screen: a five-page pager (viewfinder, library, story, settings, camera status)
 * switched from a side drawer, plus the reactions to camera events from the event bus. Subscriber
 * methods are registered in onResume and dropped in onPause. Camera state changes show or hide a
 * disconnect dialog, start ephemeris and firmware uploads on connect, and reset their in-progress
 * flags on disconnect. Upload progress lives in the ephemeris and firmware preference stores: a
 * flag is set before each upload command and cleared when its completion event or a disconnect
 * arrives. The pager adapter and the page listener both push the current position into the action
 * bar title and the drawer's active item, and the adapter also sets the allowed orientation.
 */
package com.obsatro.malibu.gui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.api.command.GetFirmwareCommand;
import com.obsatro.camera.api.command.GetSettingsCommand;
import com.obsatro.camera.api.command.UpgradeFirmwareCommand;
import com.obsatro.camera.api.command.UploadEphemerisCommand;
import com.obsatro.camera.api.event.EphemerisUploadCompletedEvent;
import com.obsatro.camera.api.event.FirmwareUpgradeStatus;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.api.notification.event.RecordingStartedNotificationEvent;
import com.obsatro.camera.api.notification.model.MemoryLowNotification;
import com.obsatro.camera.api.notification.model.RecordingStoppedNotification;
import com.obsatro.camera.api.notification.model.ShuttingDownNotification;
import com.obsatro.camera.command.DisconnectCurrentCameraCommand;
import com.obsatro.camera.command.GetHighlightsCountCommand;
import com.obsatro.camera.command.GetPhotosCountCommand;
import com.obsatro.camera.command.GetVideosCountCommand;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.event.HighlightsCountEvent;
import com.obsatro.camera.event.PhotosCountEvent;
import com.obsatro.camera.event.VideosCountEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.fitui.view.CustomViewPager;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.dialog.AlertDialogFragment;
import com.obsatro.malibu.gui.dialog.DisconnectDialogFragment;
import com.obsatro.malibu.gui.dialog.DownloadDialogFragment;
import com.obsatro.malibu.gui.dialog.ExitDialogFragment;
import com.obsatro.malibu.gui.fragment.BaseFragment;
import com.obsatro.malibu.gui.fragment.CameraBaseFragment;
import com.obsatro.malibu.gui.fragment.CameraStatusFragment;
import com.obsatro.malibu.gui.fragment.MyLibraryFragment;
import com.obsatro.malibu.gui.fragment.MyStoryFragment;
import com.obsatro.malibu.gui.fragment.ViewfinderFragment;
import com.obsatro.malibu.gui.preferences.PreferencesFragment;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.ratemyapp.RateMyAppSession;
import com.obsatro.malibu.ratemyapp.SharedPrefsRateMyAppProvider;
import com.obsatro.malibu.update.ephemeris.EphemerisDownloadCompletedEvent;
import com.obsatro.malibu.update.ephemeris.EphemerisSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareUploader;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.viewkit.drawer.menu.DrawerMenuListAdapter;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * The dialog callbacks it implements route back into this activity. Removing the camera returns to
 * pairing, cancelling an alert frees the single alert slot, and confirming exit disconnects and
 * finishes.
 */
public class HomeActivity extends BaseMenuActivity
        implements DisconnectDialogFragment.CameraRemovalListener, DownloadDialogFragment.OnDialogCanceledListener, ExitDialogFragment.OnExitConfirmationListener {

    public static final String TAG = "HomeActivity";

    /**
     * Pager positions, not menu ids. They must match the switch in the adapter's getItem, which
     * builds one fragment per value, and its getCount of 5.
     */
    public static final int FRAGMENT_VIEWFINDER = 0;
    public static final int FRAGMENT_MY_LIBRARY = 1;
    public static final int FRAGMENT_MY_STORY = 2;
    public static final int FRAGMENT_PREFERENCES = 3;
    public static final int FRAGMENT_CAMERA_STATUS = 4;

    /**
     * The next four keys store the booleans written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String STATE_MENU_ENABLED = "exMenuEnabled";
    private static final String KEY_EXIT_DIALOG_IS_VISIBLE = "com.obsatro.malibu.key.EXIT_DIALOG_IS_VISIBLE";
    private static final String KEY_FILTER_MENU_IS_OPENED = "com.obsatro.malibu.key.FILTER_MENU_IS_OPENED";
    private static final String KEY_MENU_SHOULD_BE_CLOSED = "com.obsatro.malibu.key.MENU_SHOULD_BE_CLOSED";

    private HomeActivityFragmentAdapter mFragmentAdapter;
    private OnPageChangedListener mOnPageChangedListener;
    private CustomViewPager mViewPager;

    private DrawerMenuListAdapter mDrawerMenuListAdapter;

    /**
     * Set only by onConfirmExit. Once true, later non-connected state events no longer open the
     * disconnect dialog while the activity finishes.
     */
    private boolean mIsExitFromApplication;
    /**
     * Tracks whether the right-hand drawer (the filter menu) is open. The drawer listener keeps it
     * current, and it is saved so the filter menu can be reopened after recreation.
     */
    private boolean mIsFilterMenuOpened;
    /**
     * Set when a drawer item is clicked and cleared when the left drawer reports closed. If the
     * activity is recreated before that close arrives, onRestoreInstanceState closes the menu
     * instead.
     */
    private boolean mShouldMenuBeClosedFromLandscapeToPortrait;

    /**
     * Each of the next three dialog references is non-null only while this activity tracks that
     * dialog as shown. showAlert checks all three so that only one dialog appears at a time.
     */
    @Nullable
    private AlertDialogFragment mAlertDialogFragment;

    @Nullable
    private DisconnectDialogFragment mDisconnectDialogFragment;

    @Nullable
    private ExitDialogFragment mExitDialogFragment;

    /**
     * Filled in onPause from the exit dialog's visibility, because that dialog is dismissed there.
     * The saved flag lets onRestoreInstanceState show it again.
     */
    private boolean mIsExitDialogVisible;
    /**
     * Assigned only in onCreate, and only on a tablet in landscape. It stays null in any other
     * configuration.
     */
    private View mActionBarOverlay;
    private RateMyAppSession mRateMyAppSession;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRateMyAppSession = new RateMyAppSession(new SharedPrefsRateMyAppProvider());
        // A non-null bundle means the system is recreating the activity, for example after
        // rotation. The connection count is bumped only on a fresh start, so one launch followed
        // by two rotations counts once.
        final boolean isRecreation = savedInstanceState != null;
        if (!isRecreation) {
            incrementNumberOfConnections();
        }

        mActionBar.clearActionBar();

        initDrawer();

        mFragmentAdapter = new HomeActivityFragmentAdapter(this);
        mOnPageChangedListener = new OnPageChangedListener(this);

        // Paging is switched off, so pages change only through setCurrentItem calls: from the
        // drawer items, the recording-started handler, and onCreate itself.
        mViewPager = (CustomViewPager)findViewById(R.id.fragment_container);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mFragmentAdapter);
        mActionBar.setVisibility(View.VISIBLE);
        mActionBar.showMenuButton();
        mViewPager.setCurrentItem(FRAGMENT_VIEWFINDER, false);
        // In landscape the viewfinder gets an empty title, the same rule setActionBarTitle applies
        // to position 0.
        mActionBar.setTitle(DeviceUtil.isPortrait(this) ? getString(R.string.application_menu_viewfinder) : "");
        mDrawerMenuListAdapter.setActiveItem(R.id.application_menu_viewfinder);
        if (DeviceUtil.isTabletDevice(this) && !DeviceUtil.isPortrait(this)) {
            mActionBarOverlay = findViewById(R.id.actionbar_overlay_land);
        }

        // After recreation the fragment manager may still hold a disconnect dialog under this tag.
        // Picking it up again lets showAlert and updateDismissDialog see that it is already shown,
        // and not stack a second one.
        mDisconnectDialogFragment = (DisconnectDialogFragment)getSupportFragmentManager().findFragmentByTag("DisconnectDialogFragment");
    }

    /**
     * Builds the left drawer from a menu resource and maps each item's view id to a page. The
     * three library entries share one page and differ only by tab index: videos 0, photos 1,
     * highlights 2. selectCurrentMenuItem applies the same mapping in reverse.
     */
    private void initDrawer() {
        setMenuHeaderText(CameraSharedPreferences.getLastConnectedCamera().getName());
        mDrawerMenuListAdapter = new DrawerMenuListAdapter(this, R.menu.drawer_menu_left);
        setMenuAdapter(mDrawerMenuListAdapter);
        setMenuItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeMenu();
                // The menu close started above may still be running. This flag asks a recreated
                // activity to finish closing it.
                mShouldMenuBeClosedFromLandscapeToPortrait = true;
                switch(view.getId()) {
                    case R.id.application_menu_viewfinder:
                        onMenuViewFinder();
                        break;
                    case R.id.application_menu_videos:
                        onMenuLibrary(0);
                        break;
                    case R.id.application_menu_highlights:
                        onMenuLibrary(2);
                        break;
                    case R.id.application_menu_photos:
                        onMenuLibrary(1);
                        break;
                    case R.id.application_menu_my_story:
                        onMenuMyStory();
                        break;
                    case R.id.application_menu_preferences:
                        onMenuSettings();
                        break;
                    case R.id.application_menu_camera_status:
                        onMenuCameraStatus();
                        break;
                }
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Both storage-write and coarse-location permissions must be granted. If either is
        // missing, the failure is logged and the activity finishes without subscribing to events
        // or attaching the page and drawer listeners.
        boolean isPermissionGranted = PermissionsHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        isPermissionGranted = isPermissionGranted && PermissionsHelper.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (isPermissionGranted) {
            // Event subscription and the listeners are attached here and detached in onPause.
            // Every onEvent method therefore runs only between resume and pause.
            EventBusHelper.registerStickySafe(this);
            mViewPager.addOnPageChangeListener(mOnPageChangedListener);
            setDrawerListener(mDrawerListener);
        } else {
            Logger.exception(new Exception("Some of the permissions haven't been granted on home activity"));
            finish();
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The menu defaults to enabled when the key is absent. It is stored as disabled while
            // a recording is running, so the lock survives a rotation during recording.
            boolean isMenuEnabled = savedInstanceState.getBoolean(STATE_MENU_ENABLED, true);
            setMenuEnabled(isMenuEnabled);
            mIsExitDialogVisible = savedInstanceState.getBoolean(KEY_EXIT_DIALOG_IS_VISIBLE, false);
            // onPause dismissed the exit dialog, so a fresh one is created here when it was
            // visible at save time.
            if (mIsExitDialogVisible) {
                showExitDialog();
            }

            mIsFilterMenuOpened = savedInstanceState.getBoolean(KEY_FILTER_MENU_IS_OPENED, false);
            if (mIsFilterMenuOpened) {
                openFilterMenu();
            }

            mShouldMenuBeClosedFromLandscapeToPortrait = savedInstanceState.getBoolean(KEY_MENU_SHOULD_BE_CLOSED, false);
            if (mShouldMenuBeClosedFromLandscapeToPortrait) {
                // The flag is cleared before closeMenu, so the request is carried out only once.
                mShouldMenuBeClosedFromLandscapeToPortrait = false;
                closeMenu();
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_MENU_ENABLED, isMenuEnabled());
        outState.putBoolean(KEY_EXIT_DIALOG_IS_VISIBLE, mIsExitDialogVisible);
        outState.putBoolean(KEY_FILTER_MENU_IS_OPENED, mIsFilterMenuOpened);
        outState.putBoolean(KEY_MENU_SHOULD_BE_CLOSED, mShouldMenuBeClosedFromLandscapeToPortrait);
        super.onSaveInstanceState(outState);
    }

    /**
     * Undoes what onResume attached. The exit dialog is dismissed here and its visibility
     * recorded, so it can be restored after recreation rather than left attached to a destroyed
     * instance.
     */
    @Override protected void onPause() {
        super.onPause();
        EventBusHelper.unregisterSafe(this);
        mViewPager.removeOnPageChangeListener(mOnPageChangedListener);
        setDrawerListener(null);
        if (mExitDialogFragment != null) {
            mIsExitDialogVisible = mExitDialogFragment.isVisible();
            if (mIsExitDialogVisible) {
                mExitDialogFragment.dismiss();
                mExitDialogFragment = null;
            }
        } else {
            // No tracked exit dialog means none is shown, so no exit dialog will be restored.
            mIsExitDialogVisible = false;
        }
    }

    /**
     * Delivered on the main thread. The dialog update runs for every new state. Only CONNECTED
     * starts uploads, and only DISCONNECTED clears the upload flags, so any other state changes
     * only the dialogs.
     */
    public synchronized void onEventMainThread(CameraStateChangedEvent cameraStateChangedEvent) {

        Logger.debug(TAG, "Got camera state" + cameraStateChangedEvent.getNewState().name());
        updateDismissDialog(cameraStateChangedEvent.getNewState());

        if (cameraStateChangedEvent.getNewState() == CameraState.CONNECTED) {
            updateEphemeris();
            updateFirmware();
        } else if (cameraStateChangedEvent.getNewState() == CameraState.DISCONNECTED) {
            // A disconnect ends any transfer. Both ephemeris types (0 and 1) and the firmware flag
            // are reset, so the next connection can start uploads again.
            EphemerisSharedPreferences.setFileUploadInProgress(false, 0);
            EphemerisSharedPreferences.setFileUploadInProgress(false, 1);
            FirmwareSharedPreferences.setUploadInProgress(false);
        }
    }

    /**
     * Sends a firmware upgrade only when firmware info is known, no upload is flagged, a
     * downloaded update is ready, and the camera's firmware needs it. All four must hold. For
     * example, a second CONNECTED event during an upload finds the flag set and sends nothing.
     */
    private void updateFirmware() {
        if (CameraSession.getFirmware() != null) {
            final Firmware currentCameraFw = CameraSession.getFirmware();
            final boolean isUploadInProgress = FirmwareSharedPreferences.isUploadInProgress();
            final boolean isUpdateAvailable = FirmwareUploader.isUpdateReadyForUpload();
            final boolean shouldBeUpdated = FirmwareUploader.shouldBeUpdated(currentCameraFw);

            Logger.debug(TAG, "Upload in progress: " + isUploadInProgress + " Update available: " + isUpdateAvailable + " Should be updated: " + shouldBeUpdated);

            if (!isUploadInProgress && isUpdateAvailable && shouldBeUpdated) {
                final String downloadedFirmwareLocalPath = FirmwareSharedPreferences.getDownloadedFirmwareLocalPath();
                Logger.debug(TAG, "Sending UpgradeFirmwareCommand with path = " + downloadedFirmwareLocalPath);
                // The flag is set before the command is posted. A state event handled in between
                // then sees the upload as already running.
                FirmwareSharedPreferences.setUploadInProgress(true);
                EventBus.getDefault().post(new UpgradeFirmwareCommand(downloadedFirmwareLocalPath));
            }
        }
    }

    /**
     * Runs off the main thread. After a successful upgrade it asks the camera for its firmware
     * again, so the session's value is refreshed. The in-progress flag is cleared either way, so a
     * failed upgrade can be retried on the next connect.
     */
    public void onEventBackgroundThread(FirmwareUpgradeStatus firmwareUpgradeStatus) {
        Logger.debug(TAG, "Received FirmwareUpgradeStatus " + firmwareUpgradeStatus.isSuccessful());
        if (firmwareUpgradeStatus.isSuccessful()) {
            EventBus.getDefault().post(new GetFirmwareCommand());
        }
        FirmwareSharedPreferences.setUploadInProgress(false);
    }

    /**
     * Handles the two ephemeris types separately; the log text labels 0 as GPS and 1 as GLONASS.
     * Each type is uploaded only when it has a downloaded file and no upload of its own running,
     * so one type can go while the other waits.
     */
    private void updateEphemeris() {
        Logger.debug(TAG, "Gps EphemerisSharedPreferences.isFileUploadInProgress=" + EphemerisSharedPreferences.isFileUploadInProgress(0)
                + " Gps EphemerisSharedPreferences.getFileDownloadedLocalPath=" + EphemerisSharedPreferences.getFileDownloadedLocalPath(0));
        Logger.debug(TAG, "Glonass EphemerisSharedPreferences.isFileUploadInProgress=" + EphemerisSharedPreferences.isFileUploadInProgress(1)
                + " Gloanss EphemerisSharedPreferences.getFileDownloadedLocalPath=" + EphemerisSharedPreferences.getFileDownloadedLocalPath(1));
        if (shouldUploadEphemerisToCamera(0)) {
            Logger.debug(TAG, "Uploading GPS ephemeris to camera");
            uploadEphemerisToCamera(0);
        }
        if (shouldUploadEphemerisToCamera(1)) {
            Logger.debug(TAG, "Uploading GLONASS ephemeris to camera");
            uploadEphemerisToCamera(1);
        }
    }

    /**
     * True only when this type has no upload flagged and a local file path is recorded. A null
     * path means nothing has been downloaded, or the last upload deleted the file.
     */
    private boolean shouldUploadEphemerisToCamera(int ephemerisType) {
        return !EphemerisSharedPreferences.isFileUploadInProgress(ephemerisType)
                && EphemerisSharedPreferences.getFileDownloadedLocalPath(ephemerisType) != null;
    }

    /**
     * Marks the type as in progress before posting, like the firmware path. The flag is cleared by
     * the upload-completed handler or by a disconnect.
     */
    private void uploadEphemerisToCamera(int ephemerisType) {
        EphemerisSharedPreferences.setFileUploadInProgress(true, ephemerisType);
        EventBus.getDefault().post(new UploadEphemerisCommand(EphemerisSharedPreferences.getFileDownloadedLocalPath(ephemerisType), ephemerisType));
    }

    /**
     * A successful download is sent to the camera straight away, without the
     * shouldUploadEphemerisToCamera check used on connect. A failed download only logs.
     */
    public void onEventBackgroundThread(EphemerisDownloadCompletedEvent ephemerisCompleted) {

        Logger.debug(TAG, "Ephemeris downloaded event has been fired.");

        if (ephemerisCompleted.isSuccess()) {
            Logger.debug(TAG, ephemerisCompleted.getEphemerisType() + " ephemeris downloaded - uploading to camera");
            uploadEphemerisToCamera(ephemerisCompleted.getEphemerisType());
        } else {
            Logger.error(TAG, "Failed in getting the ephemeris from the internet");
        }
    }

    /**
     * On success the uploaded file is deleted. Its recorded path is cleared only if the delete
     * worked. A file that stays on disk keeps its path, so shouldUploadEphemerisToCamera returns
     * true for it on the next connect.
     */
    public void onEventBackgroundThread(EphemerisUploadCompletedEvent ephemerisCompleted) {
        if (ephemerisCompleted.isSuccessful()) {
            Logger.debug(TAG, "Succeeded in sending the " + ephemerisCompleted.getEphemerisType() + " ephemeris to the camera");

            File ephemeris = new File(EphemerisSharedPreferences.getFileDownloadedLocalPath(ephemerisCompleted.getEphemerisType()));
            if (ephemeris.exists() && ephemeris.isFile() && ephemeris.delete()) {
                EphemerisSharedPreferences.setFileDownloadedLocalPath(null, ephemerisCompleted.getEphemerisType());
            }
        } else {
            Logger.error(TAG, "Failed in sending " + ephemerisCompleted.getEphemerisType() + " the ephemeris to the camera");
        }

        // Cleared for success and failure alike, so a failed upload is tried again on a later
        // connect.
        EphemerisSharedPreferences.setFileUploadInProgress(false, ephemerisCompleted.getEphemerisType());
    }

    /**
     * Locks the drawer while recording. The current page first drops its own dialogs or selection,
     * then the pager jumps to the viewfinder.
     */
    public synchronized void onEventMainThread(RecordingStartedNotificationEvent recordingStartedNotification) {

        setMenuEnabled(false);
        if (mViewPager.getCurrentItem() == FRAGMENT_VIEWFINDER) {
            ((ViewfinderFragment)getViewPagerFragment(FRAGMENT_VIEWFINDER)).onRecordingStarted();
        } else if (mViewPager.getCurrentItem() == FRAGMENT_MY_STORY) {
            ((MyStoryFragment)getViewPagerFragment(FRAGMENT_MY_STORY)).dismissCreateStoryDialog();
        } else if (mViewPager.getCurrentItem() == FRAGMENT_MY_LIBRARY) {
            ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).dismissDownloadDialog();
            ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).dismissDeleteDialog();
            ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).dismissSelectMode();
        }

        mViewPager.setCurrentItem(FRAGMENT_VIEWFINDER, false);
        // Removing the sticky copy stops this event from being delivered again when the activity
        // registers once more on its next resume.
        EventBus.getDefault().removeStickyEvent(RecordingStartedNotificationEvent.class);
    }

    /**
     * Counterpart of the recording-started handler. It only unlocks the drawer; it does not change
     * the page.
     */
    public synchronized void onEventMainThread(RecordingStoppedNotification recordingStoppedNotification) {
        setMenuEnabled(true);
    }

    /**
     * The story page's create dialog is closed only when that page is current. Other pages keep
     * their state.
     */
    public void onEventMainThread(MemoryLowNotification memoryLowNotification) {
        showAlert(R.string.alert_memory_card_full_title, getResources().getString(R.string.alert_memory_card_full_message));
        if (mViewPager.getCurrentItem() == FRAGMENT_MY_STORY) {
            ((MyStoryFragment)getViewPagerFragment(FRAGMENT_MY_STORY)).dismissCreateStoryDialog();
        }
    }

    /**
     * Only a critical battery produces an alert. Other shutdown notices are ignored here.
     */
    public void onEventMainThread(ShuttingDownNotification shuttingDownNotification) {
        if (shuttingDownNotification.isBatteryCritical()) {
            showAlert(R.string.alert_battery_low_title, getResources().getString(R.string.alert_battery_low_message));
        }
    }

    /**
     * Same event as the background handler above, delivered on the main thread. This one only
     * tells the user about a successful upgrade.
     */
    public void onEventMainThread(FirmwareUpgradeStatus firmwareUpgradeStatus) {
        Logger.info(TAG, "Received FirmwareUpgradeStatus");
        if (firmwareUpgradeStatus.isSuccessful()) {
            showAlert(R.string.alert_update_firmware_title, getResources().getString(R.string.alert_update_firmware_message));
        }
    }

    /**
     * The three count handlers fill the drawer badges. Their counts are requested each time a
     * drawer opens.
     */
    public void onEventMainThread(VideosCountEvent videosCountEvent) {
        mDrawerMenuListAdapter.setCountForItem(R.id.application_menu_videos, videosCountEvent.getTotalVideos());
    }

    public void onEventMainThread(HighlightsCountEvent highlightsCountEvent) {
        mDrawerMenuListAdapter.setCountForItem(R.id.application_menu_highlights, highlightsCountEvent.getTotalHighlights());
    }

    public void onEventMainThread(PhotosCountEvent photosCountEvent) {
        mDrawerMenuListAdapter.setCountForItem(R.id.application_menu_photos, photosCountEvent.getTotalPhotos());
    }

    public void showAlert(int titleStringResource, String message) {
        // Only one dialog at a time. An alert is dropped, not queued, while an alert or disconnect
        // dialog is tracked, or an exit dialog is still added (declined, it is removed).
        if (mAlertDialogFragment == null && mDisconnectDialogFragment == null
                && (mExitDialogFragment == null || !mExitDialogFragment.isAdded())) {
            // If the alert is dropped by updateDismissDialog on a state change or cancelled, the
            // reference is cleared, and a later showAlert can open a new one.
            mAlertDialogFragment = new AlertDialogFragment();
            mAlertDialogFragment.setAlertTitle(titleStringResource);
            mAlertDialogFragment.setAlertMessage(message);
            mAlertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    /**
     * Cancelling the alert frees the single alert slot that showAlert checks.
     */
    @Override public void onDialogCanceled() {
        mAlertDialogFragment = null;
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * Stops discovery and disconnects, then leaves for the pairing screen. Dropping the bus
     * subscription first means state events caused by this disconnect no longer reach this
     * activity, so no disconnect dialog opens while it finishes.
     */
    @Override public void removeCurrentCamera() {
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        EventBus.getDefault().post(new DisconnectCurrentCameraCommand());
        EventBusHelper.unregisterSafe(this);
        Intent intent = new Intent(this, PairingActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    /**
     * Any state other than CONNECTED counts as disconnected here. On connect, settings are
     * requested and, only if the disconnect dialog was up, it is closed and the current page gets
     * onConnect. On disconnect, any alert is closed so the disconnect dialog can take the slot.
     */
    private void updateDismissDialog(CameraState cameraState) {

        boolean show = cameraState == CameraState.CONNECTED;
        if (show) {
            EventBus.getDefault().post(new GetSettingsCommand());

            if (mDisconnectDialogFragment != null) {
                mDisconnectDialogFragment.dismiss();
                mDisconnectDialogFragment = null;
                // Only camera-bound pages (CameraBaseFragment) get the connect and disconnect
                // hooks. Settings-like pages that are not camera-bound are skipped.
                if (getViewPagerFragment(mViewPager.getCurrentItem()) instanceof CameraBaseFragment) {
                    ((CameraBaseFragment)getViewPagerFragment(mViewPager.getCurrentItem())).onConnect();
                }
            }

        } else {
            if (mAlertDialogFragment != null) {
                mAlertDialogFragment.dismiss();
                mAlertDialogFragment = null;
            }
            // Shown at most once per outage, and never after the user confirmed exit. Discovery
            // restarts so the collection handler can reconnect when the camera reappears.
            if (mDisconnectDialogFragment == null && !mIsExitFromApplication) {
                mDisconnectDialogFragment = new DisconnectDialogFragment();
                mDisconnectDialogFragment.show(getSupportFragmentManager(), "DisconnectDialogFragment");
                if (getViewPagerFragment(mViewPager.getCurrentItem()) instanceof CameraBaseFragment) {
                    ((CameraBaseFragment)getViewPagerFragment(mViewPager.getCurrentItem())).onDisconnect();
                }
                EventBus.getDefault().post(CameraDiscoveryCommand.START);
            }
        }
    }

    /**
     * Titles per pager position. Positions outside 0 to 4 leave the title unchanged.
     */
    private void setActionBarTitle(int position) {
        switch (position) {
            case FRAGMENT_VIEWFINDER:
                mActionBar.setTitle(DeviceUtil.isPortrait(this) ? getString(R.string.application_menu_viewfinder) : "");
                break;
            case FRAGMENT_MY_LIBRARY:
                mActionBar.setTitle(getString(R.string.application_menu_library));
                break;
            case FRAGMENT_MY_STORY:
                mActionBar.setTitle(getString(R.string.application_menu_create_a_story));
                break;
            case FRAGMENT_PREFERENCES:
                mActionBar.setTitle(getString(R.string.application_menu_settings));
                break;
            case FRAGMENT_CAMERA_STATUS:
                mActionBar.setTitle(getString(R.string.application_menu_camera_status));
                break;
        }
    }

    /**
     * Looks a page up by the tag FragmentPagerAdapter gives its fragments. The result is null for
     * a page the adapter has not created yet.
     */
    public BaseFragment getViewPagerFragment(int position) {
        return (BaseFragment)getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + position);
    }

    /**
     * Set the visibility of the action bar overlay (only present on tablets in landscape orientation).
     *
     * @param visible true if the overlay must be shown, false if it must be invisible.
     */
    public void setActionBarOverlayVisibility(boolean visible) {
        mActionBarOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onMenuViewFinder() {
        setCurrentMenuItem(FRAGMENT_VIEWFINDER);
    }

    /**
     * Moves to the library page, then picks the tab given by the drawer item: 0 videos, 1 photos,
     * 2 highlights.
     */
    private void onMenuLibrary(int position) {
        setCurrentMenuItem(FRAGMENT_MY_LIBRARY);
        ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).setSelectedTab(position);
    }

    private void onMenuMyStory() {
        setCurrentMenuItem(FRAGMENT_MY_STORY);
    }

    private void onMenuSettings() {
        setCurrentMenuItem(FRAGMENT_PREFERENCES);

    }

    private void onMenuCameraStatus() {
        setCurrentMenuItem(FRAGMENT_CAMERA_STATUS);
    }

    /**
     * The drawer closes first. Otherwise the current page may consume the press, and only an
     * unconsumed press on the viewfinder opens the exit dialog. On other pages an unconsumed press
     * does nothing.
     */
    @Override public void onBackPressed() {
        if (isMenuOpened()) {
            closeMenu();
        } else {
            if (!getViewPagerFragment(mViewPager.getCurrentItem()).onBackPressed()) {
                if (mViewPager.getCurrentItem() == FRAGMENT_VIEWFINDER) {
                    showExitDialog();
                }
            }
        }
        Logger.debug(TAG, "onBackPressed");
    }

    /**
     * Creates a new dialog each time and keeps the reference that onPause and showAlert inspect.
     */
    private void showExitDialog() {
        mExitDialogFragment = new ExitDialogFragment();
        mExitDialogFragment.setOnExitConfirmationListener(this);
        mExitDialogFragment.show(getSupportFragmentManager(), "ExitDialogFragment");
    }

    /**
     * The exit flag is set before the disconnect is posted, so the non-connected state that
     * follows does not open the disconnect dialog.
     */
    @Override public void onConfirmExit() {
        mIsExitFromApplication = true;
        EventBus.getDefault().post(new CameraConnectionCommand(CameraConnectionCommandType.DISCONNECT));
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attached in onResume and detached in onPause. Opening either drawer refreshes all badge
     * counts. Only the right drawer, the filter menu, changes the filter flag and tells the
     * library page.
     */
    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
        @Override public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override public void onDrawerOpened(View drawerView) {
            // The counts arrive later through the three count events. The story count is read
            // directly from stored preferences when a session exists.
            EventBus.getDefault().post(new GetVideosCountCommand());
            EventBus.getDefault().post(new GetHighlightsCountCommand());
            EventBus.getDefault().post(new GetPhotosCountCommand());
            MyStorySession myStorySession = MalibuSharedPreferences.getMyStorySession();
            if (myStorySession != null) {
                mDrawerMenuListAdapter.setCountForItem(R.id.application_menu_my_story, myStorySession.getMyStoryItemList().size());
            }
            if (drawerView.getId() == R.id.right_drawer) {
                mIsFilterMenuOpened = true;
                if (mViewPager.getCurrentItem() == FRAGMENT_MY_LIBRARY) {
                    ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).onFilterMenuOpened();
                }
            }
        }

        @Override public void onDrawerClosed(View drawerView) {
            if (drawerView.getId() == R.id.right_drawer) {
                mIsFilterMenuOpened = false;
                if (mViewPager.getCurrentItem() == FRAGMENT_MY_LIBRARY) {
                    ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).onFilterMenuClosed();
                }
            } else {
                // Any drawer other than the right one finished closing, so there is no pending
                // close to replay after recreation.
                mShouldMenuBeClosedFromLandscapeToPortrait = false;
            }
        }

        @Override public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Reconnects automatically only to the last connected camera, and only if it has an SSID and a
     * non-empty pre-shared key. The first camera in the collection whose SSID matches triggers one
     * connect command, and the loop stops there.
     */
    public void onEventMainThread(Collection<? extends Camera> cameraSet) {
        Camera lastConnectedCamera = CameraSharedPreferences.getLastConnectedCamera();
        if (lastConnectedCamera != null && lastConnectedCamera.getSsid() != null) {
            if (!TextUtils.isEmpty(lastConnectedCamera.getPreSharedKey())) {
                for (Camera camera : cameraSet) {
                    if (camera != null && camera.getSsid() != null) {
                        if (camera.getSsid().equals(lastConnectedCamera.getSsid())) {
                            sendConnectCommand(lastConnectedCamera);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops discovery before connecting. The command is posted sticky, so a subscriber that
     * registers after this post still receives it.
     */
    private void sendConnectCommand(Camera camera) {
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        CameraConnectionCommand connectionCommand = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        connectionCommand.setCamera(camera);
        EventBus.getDefault().postSticky(connectionCommand);
    }

    /**
     * Reverse of the drawer mapping: a pager position (and, for the library, its selected tab)
     * gives the drawer item to highlight. For example, position 1 with tab 2 gives the highlights
     * item.
     */
    public void selectCurrentMenuItem(int position) {
        int menuItemID = -1;
        switch (position) {
            case FRAGMENT_VIEWFINDER:
                menuItemID = R.id.application_menu_viewfinder;
                break;
            case FRAGMENT_MY_LIBRARY:
                int selectedMyLibraryTab = ((MyLibraryFragment)getViewPagerFragment(FRAGMENT_MY_LIBRARY)).getSelectedTabIndex();
                if (selectedMyLibraryTab == 0) {
                    menuItemID = R.id.application_menu_videos;
                } else if (selectedMyLibraryTab == 1) {
                    menuItemID = R.id.application_menu_photos;
                } else if (selectedMyLibraryTab == 2) {
                    menuItemID = R.id.application_menu_highlights;
                }
                break;
            case FRAGMENT_MY_STORY:
                menuItemID = R.id.application_menu_my_story;
                break;
            case FRAGMENT_PREFERENCES:
                menuItemID = R.id.application_menu_preferences;
                break;
            case FRAGMENT_CAMERA_STATUS:
                menuItemID = R.id.application_menu_camera_status;
                break;
        }
        // The id stays -1 for an unknown position or a library tab outside 0 to 2. Resource ids
        // are positive, so the check tells a match from none.
        if (menuItemID > 0) {
            mDrawerMenuListAdapter.setActiveItem(menuItemID);
        } else {
            Logger.debug(TAG, "selectCurrentMenuItem : no item selected");
        }
    }

    private void setCurrentMenuItem(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    /**
     * Creates one fragment per pager position on demand. It holds the activity weakly, so every
     * access first checks that the activity still exists.
     */
    private static class HomeActivityFragmentAdapter extends FragmentPagerAdapter {

        private final WeakReference<HomeActivity> mHomeActivity;

        public HomeActivityFragmentAdapter(HomeActivity context) {
            super(context.getSupportFragmentManager());
            mHomeActivity = new WeakReference<>(context);
        }

        @Override public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case FRAGMENT_VIEWFINDER:
                    fragment = ViewfinderFragment.newInstance();
                    break;
                case FRAGMENT_MY_LIBRARY:
                    fragment = MyLibraryFragment.newInstance();
                    break;
                case FRAGMENT_MY_STORY:
                    fragment = MyStoryFragment.newInstance();
                    break;
                case FRAGMENT_PREFERENCES:
                    fragment = PreferencesFragment.newInstance();
                    break;
                case FRAGMENT_CAMERA_STATUS:
                    fragment = CameraStatusFragment.newInstance();
                    break;
            }
            // Null for a position with no case, which getCount keeps out of range.
            return fragment;
        }

        /**
         * Called as the pager settles on a page. Viewfinder and library (0 and 1) follow the
         * sensor; story, settings and camera status (2, 3 and 4) are locked to portrait. It also
         * refreshes the title and the drawer highlight.
         */
        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Logger.info(TAG, "Setting primary item to " + position);
            if (mHomeActivity.get() != null) {
                if (position != FRAGMENT_PREFERENCES && position != FRAGMENT_CAMERA_STATUS && position != FRAGMENT_MY_STORY) {
                    mHomeActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    mHomeActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                }
                if (mHomeActivity.get() != null) {
                    mHomeActivity.get().setActionBarTitle(position);
                    mHomeActivity.get().selectCurrentMenuItem(position);
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override public int getCount() {
            return 5;
        }
    }

    /**
     * Remembers the page being left, starting at the viewfinder (0). When the library is left, its
     * preview is released; for example, switching from 1 to 3 calls releasePreview on the library
     * fragment.
     */
    private static class OnPageChangedListener extends ViewPager.SimpleOnPageChangeListener {

        private final WeakReference<HomeActivity> mHomeActivity;

        private int mCurrentPagerPosition = 0;

        OnPageChangedListener(HomeActivity context) {
            mHomeActivity = new WeakReference<>(context);
        }

        @Override public void onPageSelected(int position) {

            if (mHomeActivity.get() != null) {
                BaseFragment previousFragment = mHomeActivity.get().getViewPagerFragment(mCurrentPagerPosition);
                if (previousFragment != null) {
                    if (previousFragment instanceof MyLibraryFragment) {
                        MyLibraryFragment myLibraryFragment = (MyLibraryFragment)previousFragment;
                        myLibraryFragment.releasePreview();
                    }
                }
            }
            // Updated only after the previous page is handled, so the lookup above still sees the
            // page being left.
            mCurrentPagerPosition = position;
            if (mHomeActivity.get() != null) {
                mHomeActivity.get().setActionBarTitle(position);
                mHomeActivity.get().selectCurrentMenuItem(position);
            }
        }
    }

    /**
     * Gives fragments the session created in onCreate. It is the same instance whose connection
     * count was incremented.
     */
    public RateMyAppSession getRateMyAppSession() {
        return mRateMyAppSession;
    }

    /** Increments number of Malibu application connection. */
    private void incrementNumberOfConnections() {
        mRateMyAppSession.incrementNumOfConnections();
    }

}
