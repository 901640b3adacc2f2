/*
 * Drives the camera settings menu. It builds lists of CameraSettingsItem from the camera's
 * capabilities and current settings, shows one list at a time through VideoSettingsView, and turns
 * taps into commands posted on the EventBus. mState records which list is on screen, which decides
 * how chooseSetting reads a tapped position and where goBack leads. Posting a command does not
 * update the mode, scene or rotation held here: each successful set-event reply asks for the
 * settings again, and the resulting SettingsEvent compares them with the current ones and rebuilds
 * the lists when something differs. Before sending a change it keeps the previous mode or scene,
 * so resetToPreviousSetting can send it back.
 */
package com.obsatro.malibu.gui.presenter;

import android.support.annotation.NonNull;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.command.GetSettingsCommand;
import com.obsatro.camera.api.command.SetExternalMicStateCommand;
import com.obsatro.camera.api.command.SetImageModesCommand;
import com.obsatro.camera.api.command.SetRotationCommand;
import com.obsatro.camera.api.command.SetSceneCommand;
import com.obsatro.camera.api.command.SetVideoModesCommand;
import com.obsatro.camera.api.command.SwitchToImageModeCommand;
import com.obsatro.camera.api.command.SwitchToVideoModeCommand;
import com.obsatro.camera.api.event.ExternalMicStateSetEvent;
import com.obsatro.camera.api.event.GpsStateSetEvent;
import com.obsatro.camera.api.event.ImageModeSetEvent;
import com.obsatro.camera.api.event.RotationSetEvent;
import com.obsatro.camera.api.event.SceneSetEvent;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.event.VideoModeSetEvent;
import com.obsatro.camera.api.model.CameraSettings;
import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageCapabilities;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.SceneCapabilities;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoCapabilities;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.ImageModeSetting;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoModeSetting;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.view.VideoSettingsView;
import com.obsatro.malibu.model.BanditImageMode;
import com.obsatro.malibu.model.BanditVideoMode;
import com.obsatro.malibu.model.CameraSettingsItem;
import com.obsatro.malibu.model.CameraSettingsMode;
import com.obsatro.util.StringHelper;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Presenter that controls to show the available camera settings on a list
 * and be able to change it on the Bandit.
 */
public class BanditVideoSettingsPresenter implements VideoSettingsPresenter {

    private static final String TAG = "BanditSettingsPresenter";

    /**
     * Screen states held in mState. Each value names the list currently shown, and chooseSetting
     * and handleVideoSettingsBackButtonClick branch on it to decide what a tapped position means
     * and which list back returns to.
     */
    private static final int SETTINGS_STATE_DEFAULT = 0;
    private static final int SETTINGS_STATE_RECORDING_MODE = 1;
    private static final int SETTINGS_STATE_ADJUSTMENTS = 2;
    /**
     * Suffix appended to a slow-motion factor by getSlowmotion, so a rate of 10 becomes "10x".
     */
    private static final String SLOWMOTION_MULTIPLICATION = "x";
    private static final int SETTINGS_STATE_IMAGE = 3;
    private static final int SETTINGS_STATE_ADJUSTMENT_SIZE_FRAME = 4;
    private static final int SETTINGS_STATE_ADJUSTMENT_ANGLE_OF_VIEW = 5;
    private static final int SETTINGS_STATE_ADJUSTMENT_INTERVAL = 6;
    private static final int SETTINGS_STATE_CAMERA = 7;
    private static final int SETTINGS_STATE_SOUND = 8;
    /**
     * Positions inside mCameraSettings, in the order initCameraSettingsSubmenuItems adds the
     * items. These are public because callers pass them to
     * updateCameraSettingsSubmenuByStatusEvent, and they must keep matching that insertion order.
     */
    public static final int CAMERA_SETTINGS_GPS_ITEM = 0;
    public static final int CAMERA_SETTINGS_HEARTRATE_ITEM = 1;
    public static final int CAMERA_SETTINGS_MICROPHONE_ITEM = 2;
    private static final int CAMERA_SETTINGS_ITEM = 3;
    /**
     * Positions in mSoundSettings, which match the order initSoundSettingsSubmenuItems adds the
     * internal and then the external microphone item.
     */
    private static final int INTERNAL_MICROPHONE_ITEM = 0;
    private static final int EXTERNAL_MICROPHONE_ITEM = 1;
    /**
     * Positions in the root list mSettings, which initSettings fills in the order mode, recording
     * settings, image/scene, camera. Index 1 is the recording-settings row, and tapping it opens
     * the adjustments list.
     */
    private static final int VIDEO_MODE_ITEM = 0;
    private static final int IMAGE_ITEM = 2;
    private static final int ADJUSTMENTS_ITEM = 1;
    /**
     * Positions in the video adjustments list built by initAdjustments. In image mode the second
     * row is the burst or continuous item, so ADJUSTMENT_ANGLE_OF_VIEW_ITEM opens the list
     * initFieldsOfView fills with bursts or intervals.
     */
    private static final int ADJUSTMENT_SIZE_FRAME_ITEM = 0;
    private static final int ADJUSTMENT_ANGLE_OF_VIEW_ITEM = 1;
    private static final int ADJUSTMENT_INTERVAL_ITEM = 2;
    private static final int SETTINGS_STATE_SCENE = 9;
    /**
     * Positions in mImageSettings, which initImageSettings fills with the scene item first and the
     * rotation item second.
     */
    private static final int IMAGE_SETTINGS_SCENE_ITEM_POSITION = 0;
    private static final int IMAGE_SETTINGS_ROTATION_ITEM_POSITION = 1;

    /**
     * Resolution strings that getImageSizeSubtitle matches exactly to choose a dimension
     * description. Any other resolution gets no subtitle.
     */
    private static final String PHOTO_MODE_RESOLUTION_16MP = "16MP";
    private static final String PHOTO_MODE_RESOLUTION_8MP = "8MP";

    /**
     * The scene currently known to be set on the camera.
     */
    private Scene mCurrentScene;

    /**
     * The scene before the scene choice - used to retrieve previous if undo is clicked.
     */
    private Scene mPreviousScene;

    /**
     * All the settings items are in settings, recording, adjustments,
     * image, size&framerate, fieldsOfView, intervals
     */
    private ArrayList<CameraSettingsItem> mSettings;
    /**
     * Each list is rebuilt from mCurrentSettingsMode by initSettingsData whenever the mode
     * changes. mRecordingModes is the exception: it depends only on capabilities and is built once
     * in the constructor. Any of these lists stays null until its init method runs, and the
     * present methods skip a null list.
     */
    private ArrayList<CameraSettingsItem> mRecordingModes;
    private ArrayList<CameraSettingsItem> mAdjustments;
    private ArrayList<CameraSettingsItem> mSizeAndFrameRate;
    private ArrayList<CameraSettingsItem> mFieldsOfView;
    private ArrayList<CameraSettingsItem> mIntervals;
    private ArrayList<CameraSettingsItem> mImageSettings;
    private ArrayList<CameraSettingsItem> mCameraSettings;
    private ArrayList<CameraSettingsItem> mSoundSettings;
    private ArrayList<CameraSettingsItem> mScenes;
    /**
     * Mode reported by the camera. getMode() of 2 is the branch that carries a VideoMode and 1 is
     * the branch that carries an ImageMode, and nearly every builder here switches on that value.
     * It is null until the first settings are applied.
     */
    private CameraSettingsMode mCurrentSettingsMode;

    /**
     * The settings mode before the last change - used to retrieve previous if undo is clicked.
     */
    private CameraSettingsMode mPreviousSettingsMode;

    /**
     * One of the SETTINGS_STATE_* values. It is changed only by the present* methods, and only
     * when their list is non-null.
     */
    private int mState;

    /**
     * Taken from CameraSession once in the constructor. These stay null if any part of the
     * capabilities is missing.
     */
    private VideoCapabilities mVideoCapabilities;
    private ImageCapabilities mImageCapabilities;

    /**
     * Scene capabilities are not mandatory.
     */
    private SceneCapabilities mSceneCapabilities;

    /**
     * Set between attachView and detachView. Most view calls are guarded by a null check, so work
     * done while no view is attached only updates the lists.
     */
    private VideoSettingsView mVideoSettingsView;
    private StringInteractor mStringInteractor;
    /**
     * Rotation flags. mIsRotated is read only when mIsRotationSupported is true, and both are
     * refreshed from each SettingsEvent. Toggling rotation sends the negation of mIsRotated.
     */
    private boolean mIsRotated;
    private boolean mIsRotationSupported;
    /**
     * Shown as the root list header by loadHeader. It stays null when no camera was stored.
     */
    private String mCameraName;

    /**
     * Builds everything from the session cache, so the lists are ready before a view attaches.
     * Capabilities must be loaded first, because setupSettings builds the lists from
     * mVideoCapabilities and findVideoMode walks mRecordingModes. The current state is initialised
     * before the camera submenu exists, so the root camera row is first built with the no-sensors
     * subtitle.
     */
    public BanditVideoSettingsPresenter(StringInteractor stringInteractor) {
        mState = SETTINGS_STATE_DEFAULT;
        mStringInteractor = stringInteractor;

        // With no stored camera nothing but mState and the interactor is set up, all lists stay
        // null, and every present call does nothing.
        Camera camera = CameraSharedPreferences.getLastConnectedCamera();
        if (camera != null) {
            mCameraName = camera.getName();
            initCapabilitiesAndModes(CameraSession.getCapabilities());

            if (CameraSession.getSettings() != null) {
                // Rotation is read from the session too, as the first settings reply may come
                // before this presenter is registered.
                CameraSettings cameraSettings = CameraSession.getSettings().getCameraSettings();
                // The rotation flag read comes only after the support check: because of the
                // short-circuit, isImageRotationEnabled is never called when isSettingSupported(2)
                // is false. If it throws, mIsRotated keeps its default false.
                mIsRotationSupported = cameraSettings.isSettingSupported(2);
                try {
                    mIsRotated = mIsRotationSupported && cameraSettings.isImageRotationEnabled();
                } catch (NotSupportedException e) {
                    Logger.debug(TAG, "Image rotation not supported");
                }
                // The state is initialised before the camera submenu is built, so
                // createCameraSettingsSubtitle still sees a null mCameraSettings here.
                initialiseCurrentSettingsState(CameraSession.getSettings());
                initCameraSettingsSubmenuItems(CameraSession.getSettings());
            } else {
                Logger.exception(new Exception("CameraSession settings are null."));
            }
            // The sound list needs only strings, so it is built whenever a camera is stored, even
            // when the session settings are null.
            initSoundSettingsSubmenuItems();
        } else {
            Logger.exception(new Exception("Camera is null on BanditVideoSettingsPresenter construct"));
        }
    }

    /**
     * Two fixed rows without icons, internal microphone first and external second, matching
     * INTERNAL_MICROPHONE_ITEM and EXTERNAL_MICROPHONE_ITEM. Choosing a row in
     * SETTINGS_STATE_SOUND compares it with the connected flag of the camera submenu's microphone
     * item.
     */
    private void initSoundSettingsSubmenuItems() {
        mSoundSettings = new ArrayList<>();
        CameraSettingsItem internalMicItem = new CameraSettingsItem(
            mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_internal_microphone),
            mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_internal_microphone_description),
            0, 0);
        mSoundSettings.add(internalMicItem);

        CameraSettingsItem externalMicItem = new CameraSettingsItem(
            mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_external_microphone),
            mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_external_microphone_description),
            0, 0);
        mSoundSettings.add(externalMicItem);
    }

    /**
     * Builds the camera submenu in the fixed order GPS, heart rate, microphone, matching the
     * CAMERA_SETTINGS_*_ITEM positions. With null settings the list is left as it was, which may
     * still be null. It runs again from onEvent(SettingsEvent) if the list is still missing.
     */
    private void initCameraSettingsSubmenuItems(Settings settings) {
        if (settings != null) {
            CameraSettings cameraSettings = settings.getCameraSettings();
            mCameraSettings = new ArrayList<>();

            CameraSettingsItem gpsItem = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_camera_settings_gps_title),
                mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_off),
                R.drawable.ic_viewfinder_gps_enable,
                R.drawable.ic_viewfinder_gps_disable);
            // The GPS check state comes from the camera, while isSettingSupported(0) decides
            // whether the user may toggle it. Its subtitle starts as the off text until
            // refreshCameraSettingsSubMenuSubtitle recomputes it.
            gpsItem.setChecked(cameraSettings.isGpsEnabled());
            if (cameraSettings.isSettingSupported(0)) {
                gpsItem.setCheckable(true);
            } else {
                gpsItem.setCheckable(false);
            }
            mCameraSettings.add(gpsItem);

            CameraSettingsItem hearRateItem = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_camera_settings_heart_rate_title),
                mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_searching),
                R.drawable.ic_viewfinder_heartrate_enable,
                R.drawable.ic_viewfinder_heartrate_disable);
            // isSettingSupported(6) decides whether the heart-rate row is enabled. Its subtitle
            // starts as searching until a status event reports a connection.
            if (cameraSettings.isSettingSupported(6)) {
                hearRateItem.setEnabled(true);
            } else {
                hearRateItem.setEnabled(false);
            }
            mCameraSettings.add(hearRateItem);

            String subtitle;
            boolean extMicIsSupported = false;
            // isExternalMicEnabled throws NotSupportedException when the camera offers no
            // microphone choice. In that case the row shows the unsupported text and is disabled.
            // Otherwise its subtitle names the microphone currently in use.
            try {
                if (cameraSettings.isExternalMicEnabled()) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_external_microphone);
                } else {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_internal_microphone);
                }
                extMicIsSupported = true;
            } catch (NotSupportedException exception) {
                Logger.info(TAG, "external microphone choice not supported");
                subtitle = mStringInteractor.getString(R.string.viewfinder_unsupported_settings);
            }
            CameraSettingsItem externalMicItem = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_camera_settings_microphone_title),
                subtitle,
                R.drawable.ic_viewfinder_microphone_enable,
                R.drawable.ic_viewfinder_microphone_disable);
            // Only the enabled flag is set here. The connected flag that the sound list and the
            // subtitles read is set later, by updateCameraSettingsSubmenuItem.
            externalMicItem.setEnabled(extMicIsSupported);

            mCameraSettings.add(externalMicItem);
        }
    }

    /**
     * Stores the connected flag for one submenu row and recomputes that row's subtitle, which in
     * turn refreshes the camera row of the root list. It needs mCameraSettings to be built.
     */
    private void updateCameraSettingsSubmenuItem(int position, boolean isConnected) {
        CameraSettingsItem cameraSettingsItem = mCameraSettings.get(position);
        cameraSettingsItem.setConnected(isConnected);
        refreshCameraSettingsSubMenuSubtitle(position);
    }

    /**
     * Re-applies the rotation flags to the existing rotation row in place, so the image list
     * reflects a new SettingsEvent without being rebuilt.
     */
    private void updateImageRotationItem() {
        CameraSettingsItem imageRotateCameraSettingsItem = mImageSettings.get(IMAGE_SETTINGS_ROTATION_ITEM_POSITION);
        setValuesForImageRotation(imageRotateCameraSettingsItem);
    }

    /**
     * Marks the row supported and enabled together from mIsRotationSupported. When rotation is
     * unsupported the subtitle is left untouched, so a new row keeps its unsupported text from
     * initImageSettings.
     */
    private void setValuesForImageRotation(CameraSettingsItem imageRotateCameraSettingsItem) {
        imageRotateCameraSettingsItem.setSupported(mIsRotationSupported);
        imageRotateCameraSettingsItem.setEnabled(mIsRotationSupported);
        if (mIsRotationSupported) {
            if (mIsRotated) {
                imageRotateCameraSettingsItem.setSubtitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_image_rotation_rotated));
            } else {
                imageRotateCameraSettingsItem.setSubtitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_image_rotation_normal));
            }
        }
    }

    /**
     * Rewrites only the subtitle of the camera row at index 3 of the root list. It is skipped
     * before mSettings exists.
     */
    private void refreshCameraSettingsSubtitle() {
        if (mSettings != null) {
            mSettings.get(CAMERA_SETTINGS_ITEM).setSubtitle(createCameraSettingsSubtitle());
        }
    }

    /**
     * Initialise settings state for the current recording video mode.
     *
     * @param settings settings received with the settings command
     */
    private void initialiseCurrentSettingsState(Settings settings) {
        Logger.debug(TAG, "InitCurrentSettingsState");
        if (settings == null) {

            Logger.exception(new Exception("Trying to initialise current settings state while settings are null"));

        } else {
            // A NotSupportedException leaves scene null, so setupScene clears mCurrentScene and
            // the image lists show scenes as unsupported. The scene is set before setupSettings
            // because initImageSettings and initSettings read mCurrentScene.
            Scene scene = null;
            try {
                scene = settings.getSceneSettings();
            } catch (NotSupportedException e) {
                Logger.debug(TAG, "Scenes unavailable");
            }
            setupScene(scene);

            // When the settings carry both modes, the video mode wins. When they carry neither,
            // nothing is rebuilt and the previous mode stays current.
            if (settings.getVideoMode() != null) {
                setupSettings(new CameraSettingsMode(settings.getVideoMode()));
            } else if (settings.getImageMode() != null) {
                setupSettings(new CameraSettingsMode(settings.getImageMode()));
            } else {
                Logger.exception(new Exception("Both Video and Image modes are null."));
            }
        }
    }

    /**
     * Initialise capabilities for the current recording video mode.
     *
     * @param capabilities to be initialised
     */
    private void initCapabilitiesAndModes(Capabilities capabilities) {
        // All three checks must pass, otherwise nothing is stored and mRecordingModes stays null.
        // Scene capabilities are the only optional part.
        if (capabilities != null && capabilities.getVideoCapabilities() != null && capabilities.getImageCapabilities() != null) {
            mVideoCapabilities = capabilities.getVideoCapabilities();
            mImageCapabilities = capabilities.getImageCapabilities();
            try {
                mSceneCapabilities = capabilities.getSceneCapabilities();
            } catch (NotSupportedException e) {
                mSceneCapabilities = null;
                Logger.debug(TAG, "Scene capabilities not available");
            }
            // Built once from capabilities. The list order is the order of the checks in
            // initRecordingModes, and chooseSetting indexes it by the tapped position.
            mRecordingModes = initRecordingModes();
        }
    }

// ------- VideoSettingsPresenter Interface

    @Override
    public void showDefault() {
        // Returns to the root list from any other screen. At the root it does nothing.
        if (mState != SETTINGS_STATE_DEFAULT) {
            presentSettings();
        }
    }

    /**
     * Must not be called before mCurrentSettingsMode is set.
     */
    private boolean isCurrentModeUnknown() {
        return mCurrentSettingsMode.isModeUnknown();
    }

    /**
     * Interprets a tapped list position according to mState. Navigation taps call a present
     * method. Value taps either return to the root list when the value is already current, or
     * record the current mode or scene for undo and post a command. The local state only changes
     * once the camera's settings reply arrives.
     */
    @Override
    public void chooseSetting(int position) {
        Logger.debug(TAG, "Got position : " + position + " Current state: " + mState);
        // indicates position clicked on list
        switch (mState) {
            case SETTINGS_STATE_DEFAULT: {
                switch (position) {
                    // Root list: the three navigation rows open their lists. Position 3, the
                    // camera row, opens the camera submenu.
                    case VIDEO_MODE_ITEM:
                        presentRecordingModes();
                        break;
                    case ADJUSTMENTS_ITEM:
                        presentAdjustments();
                        break;
                    case IMAGE_ITEM:
                        presentImageSettings();
                        break;
                    case CAMERA_SETTINGS_ITEM:
                        presentCameraSettingsSubMenu();
                        break;
                    default: {
                        Logger.error(TAG, "Unknown default item");
                        break;
                    }
                }
                break;
            }
            case SETTINGS_STATE_SCENE: {

                // Scenes are compared with equals. Re-choosing the current scene only returns to
                // the root list and posts no command.
                Scene selectedScene = mScenes.get(position).getScene();
                if (selectedScene.equals(mCurrentScene)) {
                    presentSettings();
                } else {
                    // Kept so resetToPreviousSetting can send the old scene back, and so
                    // setupSettings can offer undo once the new settings arrive.
                    mPreviousScene = mCurrentScene;
                    updateScene(selectedScene);
                }

                break;
            }

            case SETTINGS_STATE_RECORDING_MODE: {

                VideoMode selectedVideoMode;
                ImageMode selectedImageMode;
                CameraSettingsItem selectedMode;

                // With an unknown current mode there is nothing to compare against or undo, so the
                // previous mode is cleared and the selected mode is always requested.
                if (isCurrentModeUnknown()) {
                    mPreviousSettingsMode = null;
                    if (mRecordingModes.get(position).getVideoMode() != null) {
                        switchToVideoMode(mRecordingModes.get(position).getVideoMode().getMode());
                    } else if (mRecordingModes.get(position).getImageMode() != null) {
                        switchToImageMode(mRecordingModes.get(position).getImageMode().getMode());

                    }
                    break;
                }
                selectedMode = mRecordingModes.get(position);
                selectedVideoMode = selectedMode.getVideoMode();
                selectedImageMode = selectedMode.getImageMode();

                // Same-kind, same-mode taps only go back. A different mode, or a switch between
                // video and image, saves the current mode for undo and switches by mode enum
                // alone, leaving the camera to choose that mode's detailed settings.
                switch (mCurrentSettingsMode.getMode()) {
                    case 2: { // video mode

                        if (selectedVideoMode != null) {
                            if (selectedVideoMode.getMode().equals(mCurrentSettingsMode.getVideoMode().getMode())) {
                                presentSettings();
                            } else {
                                mPreviousSettingsMode = mCurrentSettingsMode;
                                switchToVideoMode(selectedVideoMode.getMode());
                            }
                        } else if (selectedImageMode != null) {
                            // A switch across kinds always goes out, because an image selection
                            // can never equal the current video mode.
                            mPreviousSettingsMode = mCurrentSettingsMode;
                            switchToImageMode(selectedImageMode.getMode());

                        }
                        break;
                    }
                    case 1: { // image mode
                        if (selectedImageMode != null) {
                            if (selectedImageMode.getMode().equals(mCurrentSettingsMode.getImageMode().getMode())) {
                                presentSettings();
                            } else {
                                mPreviousSettingsMode = mCurrentSettingsMode;
                                switchToImageMode(selectedImageMode.getMode());
                            }
                        } else if (selectedVideoMode != null) {
                            mPreviousSettingsMode = mCurrentSettingsMode;
                            switchToVideoMode(selectedVideoMode.getMode());
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case SETTINGS_STATE_ADJUSTMENTS: {
                // Position meaning depends on the list initAdjustments built. In image mode row 1
                // is the burst or continuous item, and presentFieldOfView shows the list that
                // initFieldsOfView filled with those values.
                if (position == ADJUSTMENT_SIZE_FRAME_ITEM) {
                    presentSizeAndFramerate();
                } else if (position == ADJUSTMENT_ANGLE_OF_VIEW_ITEM) {
                    presentFieldOfView();
                } else if (position == ADJUSTMENT_INTERVAL_ITEM) {
                    presentIntervals();
                } else {
                    Logger.error(TAG, "Unknown adjustment item");
                }

                break;
            }
            case SETTINGS_STATE_IMAGE: {
                // Row 0 opens the scene list even when scenes are unsupported, in which case
                // initScenes supplied an empty list.
                if (position == IMAGE_SETTINGS_SCENE_ITEM_POSITION) {
                    presentScenes();

                } else if (position == IMAGE_SETTINGS_ROTATION_ITEM_POSITION) {
                    // The inverse of the last known rotation is requested. mIsRotated itself
                    // changes only when the following SettingsEvent reports the new value.
                    boolean newRotationValue = !mIsRotated;
                    EventBus.getDefault().post(new SetRotationCommand(newRotationValue));
                }
                break;
            }

            case SETTINGS_STATE_ADJUSTMENT_SIZE_FRAME: {
                VideoMode videoMode;
                ImageMode imageMode;
                // Each row of this list holds a complete VideoMode or ImageMode built for the
                // current mode, so the tapped row's mode is sent as it is.
                if (mCurrentSettingsMode.getMode() == 2) {
                    videoMode = mSizeAndFrameRate.get(position).getVideoMode();
                    changeVideoMode(videoMode);
                } else if (mCurrentSettingsMode.getMode() == 1) {
                    imageMode = mSizeAndFrameRate.get(position).getImageMode();
                    changeImageMode(imageMode);
                }
                break;
            }
            case SETTINGS_STATE_ADJUSTMENT_ANGLE_OF_VIEW: {

                VideoMode videoMode;
                ImageMode imageMode;

                if (mCurrentSettingsMode.getMode() == 2) {
                    videoMode = mFieldsOfView.get(position).getVideoMode();
                    changeVideoMode(videoMode);
                } else if (mCurrentSettingsMode.getMode() == 1) {
                    imageMode = mFieldsOfView.get(position).getImageMode();
                    changeImageMode(imageMode);
                }
                break;
            }

            case SETTINGS_STATE_ADJUSTMENT_INTERVAL: {

                // Interval rows exist only for the time-lapse video modes, so only the video mode
                // is read here.
                VideoMode videoMode = mIntervals.get(position).getVideoMode();
                changeVideoMode(videoMode);
                break;
            }

            case SETTINGS_STATE_CAMERA: {
                // should only be on the line sound settings
                if (position == CAMERA_SETTINGS_MICROPHONE_ITEM) {
                    presentSoundSettings();
                }
                break;
            }

            case SETTINGS_STATE_SOUND: {

                // Internal chosen: a command is sent only if the microphone row is marked
                // connected, that is, if the external microphone is in use. Otherwise nothing
                // happens and the list stays open.
                if (position == INTERNAL_MICROPHONE_ITEM) {
                    CameraSettingsItem item = mCameraSettings.get(CAMERA_SETTINGS_MICROPHONE_ITEM);
                    if (item.isConnected()) {
                        // internal microphone chosen while the external one is in use, so switch back to internal
                        EventBus.getDefault().post(new SetExternalMicStateCommand(false));
                    }
                } else if (position == EXTERNAL_MICROPHONE_ITEM) {
                    // External chosen while not connected opens a confirmation dialog. The command
                    // is sent only from externalMicrophoneConfirmed after the user agrees.
                    CameraSettingsItem item = mCameraSettings.get(CAMERA_SETTINGS_MICROPHONE_ITEM);
                    if (!item.isConnected()) {
                        // i.e. the connection is not established => connect it
                        // this leads to a dialog

                        mVideoSettingsView.showExternalMicrophoneDialogFragment();
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Called by the view when the external microphone dialog is confirmed. The reply is handled in
     * onEvent(ExternalMicStateSetEvent).
     */
    @Override
    public void externalMicrophoneConfirmed() {
        EventBus.getDefault().post(new SetExternalMicStateCommand(true));
    }

    /**
     * Compares the whole VideoMode, including resolution, framerate, field of view, interval and
     * slow-motion rate, so any differing field counts as a change. Equal returns to the root list
     * without posting. The tapped row must carry a video mode.
     */
    private void changeVideoMode(VideoMode videoMode) {
        if (videoMode.equals(mCurrentSettingsMode.getVideoMode())) {
            presentSettings();
        } else {
            mPreviousSettingsMode = mCurrentSettingsMode;
            updateMode(videoMode);
        }
    }

    /**
     * Image counterpart of changeVideoMode. Resolution, count, duration and interval all take part
     * in the equals check.
     */
    private void changeImageMode(ImageMode imageMode) {
        if (imageMode.equals(mCurrentSettingsMode.getImageMode())) {
            presentSettings();
        } else {
            mPreviousSettingsMode = mCurrentSettingsMode;
            updateMode(imageMode);
        }
    }

    /**
     * Returns false only at the root list, leaving the back press to the caller. Any other state
     * moves one level up and consumes it.
     */
    @Override
    public boolean goBack() {
        if (mState == SETTINGS_STATE_DEFAULT) {
            return false;
        } else {
            handleVideoSettingsBackButtonClick();
            return true;
        }
    }

    @Override
    public void resetToPreviousSetting() {

        // The previous mode is cleared before sending, so a second undo does nothing. Within the
        // same kind the full stored mode is restored through updateMode. Across kinds only the
        // mode enum is switched back.
        if (mPreviousSettingsMode != null) {
            CameraSettingsMode tempCameraSettingsMode = mPreviousSettingsMode;
            // after it was retrieved we assume it was used and therefore not needed
            mPreviousSettingsMode = null;

            // Mode 2 is the branch that carries a video mode, so getVideoMode is read only here,
            // and getImageMode only in the mode 1 branch.
            if (tempCameraSettingsMode.getMode() == 2) {
                if (tempCameraSettingsMode.getMode() == mCurrentSettingsMode.getMode()) {
                    updateMode(tempCameraSettingsMode.getVideoMode());
                } else {
                    switchToVideoMode(tempCameraSettingsMode.getVideoMode().getMode());
                }
            } else if (tempCameraSettingsMode.getMode() == 1) {
                if (tempCameraSettingsMode.getMode() == mCurrentSettingsMode.getMode()) {
                    updateMode(tempCameraSettingsMode.getImageMode());
                } else {
                    switchToImageMode(tempCameraSettingsMode.getImageMode().getMode());
                }
            }
        }
        // The scene is undone independently of the mode, so one undo can send both a mode command
        // and a scene command.
        if (mPreviousScene != null) {
            Scene tmpPreviousScene = mPreviousScene;
            mPreviousScene = null;
            updateScene(tmpPreviousScene);
        }


    }

    /**
     * Registers before the view is stored. Showing the mode with shouldShowWarning true means an
     * unknown mode prompts the dialog each time a view attaches.
     */
    @Override
    public void attachView(VideoSettingsView videoSettingsView) {
        register();
        mVideoSettingsView = videoSettingsView;
        presentSettings();
        presentCurrentSettingsMode(true);
    }

    /**
     * The view is cleared first, so later present calls become no-ops. Unregistering then stops
     * event delivery.
     */
    @Override
    public void detachView() {
        mVideoSettingsView = null;
        unregister();
    }

    /**
     * Only the checked flag and the derived subtitles change here. The isSupported argument is not
     * read.
     */
    private void updateCameraSettingsSubmenuBySwitch(int position, boolean isEnabled, boolean isSupported) {
        CameraSettingsItem cameraSettingsItem = mCameraSettings.get(position);
        cameraSettingsItem.setChecked(isEnabled);

        refreshCameraSettingsSubMenuSubtitle(position);
    }

    /**
     * Camera state is never updated from this reply itself. A successful change only asks for
     * fresh settings, and the GPS row is updated when the SettingsEvent arrives.
     */
    public void onEvent(GpsStateSetEvent event) {
        if (event.isSuccessful()) {
            EventBus.getDefault().post(new GetSettingsCommand());
        }
    }

    /**
     * Same pattern as GPS: mIsRotated and the rotation row are refreshed by the SettingsEvent that
     * this request produces.
     */
    public void onEvent(RotationSetEvent event) {
        if (event.isSuccessful()) {
            EventBus.getDefault().post(new GetSettingsCommand());
        }
    }

    /**
     * The microphone row is marked from the reply at once, so the sound choice and the subtitles
     * are right even before the follow-up settings arrive. The camera submenu is then shown again.
     */
    public void onEvent(ExternalMicStateSetEvent event) {
        if (event.isSuccessful()) {
            updateCameraSettingsSubmenuItem(CAMERA_SETTINGS_MICROPHONE_ITEM, event.isEnabled());
            EventBus.getDefault().post(new GetSettingsCommand());
            presentCameraSettingsSubMenu();
        }
    }

    /**
     * Entry point for sensor status events from the view layer. position must be one of the public
     * CAMERA_SETTINGS_*_ITEM values.
     */
    @Override
    public void updateCameraSettingsSubmenuByStatusEvent(int position, boolean isConnected) {
        updateCameraSettingsSubmenuItem(position, isConnected);
    }

    /**
     * Derives a row's subtitle from its flags and then refreshes the root camera row, since that
     * summary depends on the same flags. GPS shows off when unchecked, connected when checked and
     * connected, and searching otherwise. Heart rate shows connected or searching. The microphone
     * row shows external or internal. Any other position sets a null subtitle.
     */
    private void refreshCameraSettingsSubMenuSubtitle(int position) {
        String subtitle = null;
        CameraSettingsItem cameraSettingsItem = mCameraSettings.get(position);

        switch (position) {
            case CAMERA_SETTINGS_GPS_ITEM:
                if (!cameraSettingsItem.isChecked()) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_off);
                } else if (cameraSettingsItem.isConnected()) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_connected);
                } else {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_searching);
                }
                break;

            case CAMERA_SETTINGS_HEARTRATE_ITEM:

                if (cameraSettingsItem.isConnected()) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_connected);
                } else {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_searching);
                }
                break;

            case CAMERA_SETTINGS_MICROPHONE_ITEM:

                if (cameraSettingsItem.isConnected()) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_external_microphone);
                } else {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_internal_microphone);
                }
                break;
            default:
                break;
        }
        cameraSettingsItem.setSubtitle(subtitle);

        // Keeps the root camera summary in step with the row just changed.
        refreshCameraSettingsSubtitle();
    }

    /**
     * Register the presenter to be able to receive the respective events.
     */
    private void register() {
        EventBusHelper.registerSafe(this);
    }

    /**
     * Unregister the presenter so that it won't be able to receive the respective events.
     */
    private void unregister() {
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * Send request to camera to change current mode.
     *
     * @param videoMode new video mode
     */
    private void switchToVideoMode(Video.Mode videoMode) {
        EventBus.getDefault().post(new SwitchToVideoModeCommand(videoMode));
    }

    /**
     * Request to update current video mode settings
     */
    private void updateMode(VideoMode videoMode) {
        EventBus.getDefault().post(new SetVideoModesCommand(videoMode));
    }

    /**
     * Send request to camera to change current mode.
     *
     * @param imageMode new image mode
     */
    private void switchToImageMode(Image.Mode imageMode) {
        EventBus.getDefault().post(new SwitchToImageModeCommand(imageMode));
    }

    /**
     * Request to update current image mode settings
     */
    private void updateMode(ImageMode imageMode) {
        EventBus.getDefault().post(new SetImageModesCommand(imageMode));
    }

    /**
     * Request to update scene settings - to be applied to the camera
     */
    private void updateScene(Scene scene) {
        EventBus.getDefault().post(new SetSceneCommand(scene));
    }

    /**
     * Handle back button click which will move user to previous state. If on 'Recording modes' or 'Adjustments' or 'Image' screen
     * user will be moved to 'Settings' screen. If user is on 'Size and Frame rate' or 'Fields of view' or 'Interval' screen
     * they will be moved to 'Adjustments' screen.
     */
    public void handleVideoSettingsBackButtonClick() {
        // The three video sub-adjustment lists go back to adjustments, sound goes back to the
        // camera submenu, and scenes go back to the image list. At the root nothing happens.
        if (mState == SETTINGS_STATE_RECORDING_MODE || mState == SETTINGS_STATE_ADJUSTMENTS || mState == SETTINGS_STATE_CAMERA || mState == SETTINGS_STATE_IMAGE) {
            presentSettings();
        } else if (mState == SETTINGS_STATE_ADJUSTMENT_SIZE_FRAME || mState == SETTINGS_STATE_ADJUSTMENT_ANGLE_OF_VIEW || mState == SETTINGS_STATE_ADJUSTMENT_INTERVAL) {
            presentAdjustments();
        } else if (mState == SETTINGS_STATE_SOUND) {
            presentCameraSettingsSubMenu();
        } else if (mState == SETTINGS_STATE_SCENE) {
            presentImageSettings();
        }
    }

    /**
     * Initialise array list of recording modes according to the modes supported by the camera.
     */
    private ArrayList<CameraSettingsItem> initRecordingModes() {
        // The list order here is the order the user sees, and the position chooseSetting reads in
        // SETTINGS_STATE_RECORDING_MODE: normal, cinematic, slow motion, single, burst,
        // continuous, time lapse, night lapse. A mode appears only if the capabilities return
        // settings for it.
        ArrayList<CameraSettingsItem> recordingModes = new ArrayList<>();

        // The rows carry a mode built with only the mode enum, because a recording-mode tap only
        // sends a switch command with that enum.
        if (mVideoCapabilities.getSettings(Video.Mode.NORMAL) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_video_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_video_description),
                R.drawable.ic_viewfinder_mode_video_enabled,
                R.drawable.ic_viewfinder_mode_video_disabled);
            BanditVideoMode videoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.NORMAL).build();
            recordingModeItem.setVideoMode(videoMode);
            recordingModes.add(recordingModeItem);
        }

        if (mVideoCapabilities.getSettings(Video.Mode.CINEMATIC) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_cinematic_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_cinematic_description),
                R.drawable.ic_viewfinder_mode_cinematic_enabled,
                R.drawable.ic_viewfinder_mode_cinematic_disabled);
            BanditVideoMode videoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.CINEMATIC).build();
            recordingModeItem.setVideoMode(videoMode);
            recordingModes.add(recordingModeItem);
        }

        if (mVideoCapabilities.getSettings(Video.Mode.SLOW_MOTION) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_slow_motion_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_slow_motion_description),
                R.drawable.ic_viewfinder_mode_slowmotion_enabled,
                R.drawable.ic_viewfinder_mode_slowmotion_disabled);
            BanditVideoMode videoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.SLOW_MOTION).build();
            recordingModeItem.setVideoMode(videoMode);
            recordingModes.add(recordingModeItem);
        }

        // Image modes are checked through getModeSettings on the image capabilities and store an
        // ImageMode instead of a VideoMode, which is how chooseSetting tells the two kinds apart.
        if (mImageCapabilities.getModeSettings(Image.Mode.SINGLE) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_single_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_single_description),
                R.drawable.ic_viewfinder_mode_photo_enabled,
                R.drawable.ic_viewfinder_mode_photo_disabled);
            BanditImageMode banditImageMode = new BanditImageMode.Builder().mode(Image.Mode.SINGLE).build();
            recordingModeItem.setImageMode(banditImageMode);
            recordingModes.add(recordingModeItem);
        }
        if (mImageCapabilities.getModeSettings(Image.Mode.BURST) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_description),
                R.drawable.ic_viewfinder_mode_photoburst_enabled,
                R.drawable.ic_viewfinder_mode_photoburst_disabled);
            BanditImageMode banditImageMode = new BanditImageMode.Builder().mode(Image.Mode.BURST).build();
            recordingModeItem.setImageMode(banditImageMode);
            recordingModes.add(recordingModeItem);
        }
        if (mImageCapabilities.getModeSettings(Image.Mode.CONTINUOUS) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuos_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuos_description),
                R.drawable.ic_viewfinder_mode_photocontinuous_enabled,
                R.drawable.ic_viewfinder_mode_photocontinuous_disabled);
            BanditImageMode banditImageMode = new BanditImageMode.Builder().mode(Image.Mode.CONTINUOUS).build();
            recordingModeItem.setImageMode(banditImageMode);
            recordingModes.add(recordingModeItem);
        }

        // The time-lapse modes come after the photo modes in the list.
        if (mVideoCapabilities.getSettings(Video.Mode.TIME_LAPSE) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_time_lapse_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_time_lapse_description),
                R.drawable.ic_viewfinder_mode_timelapse_enabled,
                R.drawable.ic_viewfinder_mode_timelapse_disabled);
            BanditVideoMode videoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.TIME_LAPSE).build();
            recordingModeItem.setVideoMode(videoMode);
            recordingModes.add(recordingModeItem);
        }

        if (mVideoCapabilities.getSettings(Video.Mode.NIGHT_LAPSE) != null) {
            CameraSettingsItem recordingModeItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_night_lapse_title),
                mStringInteractor.getString(R.string.viewfinder_mode_settings_night_lapse_description),
                R.drawable.ic_viewfinder_mode_nightlapse_enabled,
                R.drawable.ic_viewfinder_mode_nightlapse_disabled);
            BanditVideoMode videoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.NIGHT_LAPSE).build();
            recordingModeItem.setVideoMode(videoMode);
            recordingModes.add(recordingModeItem);
        }

        return recordingModes;
    }

    /**
     * Reads only the first VideoModeSetting for the current video mode, so intervals offered under
     * other resolutions are not listed. Each row copies the current mode and replaces only the
     * interval. For example, intervals [0, 2, 5] give the rows automatic, "2 <secs>" and "5
     * <secs>".
     */
    private ArrayList<CameraSettingsItem> initIntervals() {
        ArrayList<CameraSettingsItem> intervals = new ArrayList<>();

        // Needs the current mode to be video and to have capability settings.
        // initVideoSettingsData checks both before calling.
        for (int i = 0; i < mVideoCapabilities.getSettings(mCurrentSettingsMode.getVideoMode().getMode()).get(0).getIntervals().size(); i++) {
            int interval = mVideoCapabilities.getSettings(mCurrentSettingsMode.getVideoMode().getMode()).get(0).getIntervals().get(i);

            String intervalString;
            // An interval of 0 is shown with the automatic label, matching how initAdjustments and
            // initSettings display it.
            if (interval == 0) {
                intervalString = mStringInteractor.getString(R.string.viewfinder_settings_time_lapse_automatic);
            } else {
                intervalString = new StringBuilder().append(interval).append(" ").append(mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuous_interval_secs)).toString();
            }
            CameraSettingsItem interValItem = new CameraSettingsItem(
                intervalString,
                "",
                0, 0);
            // All other fields are copied from the current mode, so choosing a row changes only
            // the interval.
            VideoMode banditVideoMode = new BanditVideoMode.Builder()
                .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                .resolution(mCurrentSettingsMode.getVideoMode().getResolution())
                .framerate(mCurrentSettingsMode.getVideoMode().getFramerate())
                .fieldOfView(mCurrentSettingsMode.getVideoMode().getFieldOfView())
                .intervalSecs(interval)
                .slowMotionRate(mCurrentSettingsMode.getVideoMode().getSlowMotionRate())
                .build();
            interValItem.setVideoMode(banditVideoMode);
            intervals.add(interValItem);
        }

        return intervals;
    }

    /**
     * Retrieves the name for an image, and the scene mode + appropriate icon based on the mode.
     * Depending on the current mode below, it checks the current scene and retrieves appropriate values for the CameraSettingsItem.
     *
     * @return array list of image and scene settings
     */

    private ArrayList<CameraSettingsItem> initImageSettings() {
        // Always two rows, scene at 0 and rotation at 1, matching the IMAGE_SETTINGS_* positions
        // chooseSetting uses.
        ArrayList<CameraSettingsItem> imageSettings = new ArrayList<>(2);

        String currentSceneModeSubtitle;
        // The subtitle names the current scene mode. PHONE shows the custom label, and any
        // unlisted mode shows the unknown label.
        if (mCurrentScene != null) {
            Scene.Mode currentSceneMode = mCurrentScene.getSceneMode();
            switch (currentSceneMode) {
                case AUTO:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_automatic_title);
                    break;
                case BRIGHT:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_bright_title);
                    break;
                case NIGHT:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_night_title);
                    break;
                case UNDERWATER:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_underwater_title);
                    break;
                case PHONE:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_custom_title);
                    break;
                default:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_unknown_title);
            }
            CameraSettingsItem scenesItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_scene_settings_title),
                currentSceneModeSubtitle,
                R.drawable.ic_viewfinder_scene_enabled,
                R.drawable.ic_viewfinder_scene_disabled);
            scenesItem.setSupported(true);
            imageSettings.add(scenesItem);

        } else {
            // i.e. scene not supported
            CameraSettingsItem scenesItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_scene_settings_title),
                mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                R.drawable.ic_viewfinder_scene_enabled,
                R.drawable.ic_viewfinder_scene_disabled);
            scenesItem.setSupported(false);
            imageSettings.add(scenesItem);
        }

        // The subtitle starts as the unsupported text and is replaced by setValuesForImageRotation
        // only when rotation is supported.
        CameraSettingsItem imageRotate = new CameraSettingsItem(
            mStringInteractor.getString(R.string.viewfinder_mode_settings_image_rotation_title),
            mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
            R.drawable.ic_viewfinder_180_enable,
            R.drawable.ic_viewfinder_180_disable);

        setValuesForImageRotation(imageRotate);
        imageSettings.add(imageRotate);

        return imageSettings;
    }

    /*
    * Acts as a icon mapper to create items for the scene modes
    * supported by the camera.
    */
    private ArrayList<CameraSettingsItem> initScenes() {

        ArrayList<CameraSettingsItem> scenes = new ArrayList<>();
        // Without scene capabilities the list is empty rather than null, so presentScenes still
        // switches to SETTINGS_STATE_SCENE and shows an empty list.
        if (mSceneCapabilities != null && mSceneCapabilities.getSceneSettings() != null) {
            for (int i = 0; i < mSceneCapabilities.getSceneSettings().size(); i++) {

                Scene scene = mSceneCapabilities.getSceneSettings().get(i);
                Scene.Mode sceneMode = scene.getSceneMode();
                String sceneTitle;
                String sceneSubtitle;
                int sceneEnabledIcon;
                int sceneDisabledIcon;

                switch (sceneMode) {
                    case AUTO:
                        sceneTitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_automatic_title);
                        sceneSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_automatic_description);
                        sceneEnabledIcon = R.drawable.ic_viewfinder_scene_auto_enable;
                        sceneDisabledIcon = R.drawable.ic_viewfinder_scene_auto_disable;
                        break;
                    case BRIGHT:
                        sceneTitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_bright_title);
                        sceneSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_bright_description);
                        sceneEnabledIcon = R.drawable.ic_viewfinder_scene_bright_enable;
                        sceneDisabledIcon = R.drawable.ic_viewfinder_scene_bright_disable;
                        break;
                    case NIGHT:
                        sceneTitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_night_title);
                        sceneSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_night_description);
                        sceneEnabledIcon = R.drawable.ic_viewfinder_scene_lowlight_enable;
                        sceneDisabledIcon = R.drawable.ic_viewfinder_scene_lowlight_disable;
                        break;
                    case UNDERWATER:
                        sceneTitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_underwater_title);
                        sceneSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_underwater_descritpion);
                        sceneEnabledIcon = R.drawable.ic_viewfinder_scene_underwater_enable;
                        sceneDisabledIcon = R.drawable.ic_viewfinder_scene_underwater_disable;
                        break;
                    // Modes outside the four mapped ones get the unknown title, an empty subtitle
                    // and icon ids of 0, but still carry their Scene, so they can be chosen.
                    default:
                        sceneTitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_unknown_title);
                        sceneSubtitle = "";
                        sceneEnabledIcon = 0;
                        sceneDisabledIcon = 0;
                }

                CameraSettingsItem sceneItem = new CameraSettingsItem(sceneTitle, sceneSubtitle, sceneEnabledIcon, sceneDisabledIcon);
                sceneItem.setScene(scene);
                scenes.add(sceneItem);
            }

        }
        return scenes;
    }

    /**
     * Find video mode settings item corresponding to a given video mode enum.
     *
     * @param videoMode enum specifying the video modes to be searched
     */
    private CameraSettingsItem findVideoMode(Video.Mode videoMode) {
        CameraSettingsItem foundVideoModeSetting;
        // Returns the first recording-mode row whose video mode matches. UNKNOWN skips the search
        // and goes straight to the fallback.
        if (videoMode != Video.Mode.UNKNOWN) {
            for (int i = 0; i < mRecordingModes.size(); i++) {
                VideoMode currentVideoMode = mRecordingModes.get(i).getVideoMode();
                if (currentVideoMode != null && currentVideoMode.getMode().equals(videoMode)) {
                    Logger.debug(TAG, "Found video mode matching " + videoMode + " : " + mRecordingModes.get(i).getVideoMode().getMode());
                    foundVideoModeSetting = mRecordingModes.get(i);
                    return foundVideoModeSetting;
                }
            }

        }
        // The fallback is a new row titled with UNKNOWN's value and carrying an UNKNOWN video
        // mode. initSettings checks that mode to build its unsupported rows.
        Logger.warning(TAG, "Didn't find video mode, using " + Video.Mode.UNKNOWN.value() + " instead");
        VideoMode unknownVideoMode = new BanditVideoMode.Builder().videoMode(Video.Mode.UNKNOWN).build();
        foundVideoModeSetting = new CameraSettingsItem(
            Video.Mode.UNKNOWN.value(),
            "",
            R.drawable.ic_viewfinder_mode_timelapse_enabled,
            R.drawable.ic_viewfinder_mode_timelapse_disabled);
        foundVideoModeSetting.setVideoMode(unknownVideoMode);
        return foundVideoModeSetting;
    }

    /**
     * Find image mode settings item corresponding to a given image mode enum.
     *
     * @param imageMode enum specifying the image modes to be searched
     */
    private CameraSettingsItem findImageMode(Image.Mode imageMode) {
        CameraSettingsItem foundImageModeSetting;
        // Image counterpart of findVideoMode. It returns the first recording-mode row with a
        // matching image mode, or a new row carrying an UNKNOWN image mode.
        if (imageMode != Image.Mode.UNKNOWN) {
            for (int i = 0; i < mRecordingModes.size(); i++) {
                ImageMode currentImageMode = mRecordingModes.get(i).getImageMode();
                if (currentImageMode != null && currentImageMode.getMode().equals(imageMode)) {
                    foundImageModeSetting = mRecordingModes.get(i);
                    return foundImageModeSetting;
                }
            }
        }
        Logger.warning(TAG, "Didn't find image mode, using " + Image.Mode.UNKNOWN.value() + " instead");
        BanditImageMode unknownImageMode = new BanditImageMode.Builder().mode(Image.Mode.UNKNOWN).build();
        foundImageModeSetting = new CameraSettingsItem(
            Image.Mode.UNKNOWN.value(),
            "",
            R.drawable.ic_viewfinder_mode_photo_enabled,
            R.drawable.ic_viewfinder_mode_photo_disabled);
        foundImageModeSetting.setImageMode(unknownImageMode);
        return foundImageModeSetting;
    }

    /**
     * Method receiving the required settings for the bandit.
     *
     * @param event settings received from the camera
     */
    public void onEvent(SettingsEvent event) {
        // Starts true, so a reply is applied in full unless the comparison below finds that
        // nothing changed.
        boolean shouldReinitialiseState = true;
        boolean videoModeChanged = false;
        boolean imageModeChanged = false;
        boolean sceneChanged = false;
        if (event.isSuccessful()) {

            // Before any mode is known, the whole state is built from this reply and none of the
            // comparisons run.
            if (mCurrentSettingsMode == null) {
                // no current mode yet, so the state is initialised from the received settings
                shouldReinitialiseState = true;
            } else {
                if (event.getSettings().getCameraSettings() != null) {
                    // Builds the camera submenu lazily when the constructor had no session
                    // settings.
                    if (mCameraSettings == null) {
                        initCameraSettingsSubmenuItems(event.getSettings());
                    }
                    boolean isGpsSupported = event.getSettings().getCameraSettings().isSettingSupported(0);
                    updateCameraSettingsSubmenuBySwitch(CAMERA_SETTINGS_GPS_ITEM, event.getSettings().getCameraSettings().isGpsEnabled(), isGpsSupported);
                    try {
                        updateCameraSettingsSubmenuItem(CAMERA_SETTINGS_MICROPHONE_ITEM, event.getSettings().getCameraSettings().isExternalMicEnabled());
                    } catch (NotSupportedException e) {
                        Logger.info(TAG, "External mic not supported");
                    }
                    // The view is used without a null check here, so this path expects an attached
                    // view.
                    mVideoSettingsView.refreshViewFinderIcons();

                    // Handle image rotation settings
                    mIsRotationSupported = event.getSettings().getCameraSettings().isSettingSupported(2);
                    if (mIsRotationSupported) {
                        try {
                            mIsRotated = event.getSettings().getCameraSettings().isImageRotationEnabled();
                            Logger.debug(TAG, "Image is rotated: " + mIsRotated);
                            updateImageRotationItem();
                        } catch (NotSupportedException e) {
                            Logger.debug(TAG, "Image rotation not supported while settings say it's supported!!!!!");
                            Logger.exception(e);
                            updateImageRotationItem();
                        }
                    } else {
                        Logger.debug(TAG, "Image rotation not supported in settings!");
                        updateImageRotationItem();
                    }
                }
                // don't reinitialise if the received settings are the same as the current ones

                try {
                    // A non-null scene that differs from the current one, or a first scene after
                    // none, marks a change. A null scene clears mCurrentScene and always marks a
                    // change, even if it was already null. A NotSupportedException changes
                    // nothing.
                    if (event.getSettings().getSceneSettings() != null) {
                        Scene settingsScene = event.getSettings().getSceneSettings();

                        if (mCurrentScene != null && mCurrentScene.equals(settingsScene)) {
                            Logger.info(TAG, "Got same scene as current");
                        } else {
                            Logger.info(TAG, "Scene was not supported, now we got proper scene");
                            mCurrentScene = settingsScene;
                            sceneChanged = true;
                        }

                    } else {
                        Logger.info(TAG, "Scene not present in settings - not supported.");
                        mCurrentScene = null;
                        sceneChanged = true;
                    }
                } catch (NotSupportedException e) {
                    Logger.error(TAG, "Scenes not supported at the moment");
                }

                // An UNKNOWN mode is never treated as equal, so every reply reporting an unknown
                // video or image mode rebuilds the lists and shows the unknown-mode warning again.
                if (event.getSettings().getVideoMode() != null) {
                    VideoMode currentCameraVideoMode = event.getSettings().getVideoMode();

                    // Any change of kind fails the first check. For example, current mode 1
                    // (image) and a reply with a video mode sets videoModeChanged.
                    if (mCurrentSettingsMode.getMode() == 2
                        && currentCameraVideoMode.equals(mCurrentSettingsMode.getVideoMode())
                        && !currentCameraVideoMode.getMode().equals(Video.Mode.UNKNOWN)) {
                        Logger.info(TAG, "Got same video mode as in settings");
                    } else {
                        videoModeChanged = true;
                    }
                } else if (event.getSettings().getImageMode() != null) {
                    ImageMode currentCameraImageMode = event.getSettings().getImageMode();

                    if (mCurrentSettingsMode.getMode() == 1
                        && currentCameraImageMode.equals(mCurrentSettingsMode.getImageMode())
                        && !currentCameraImageMode.getMode().equals(Image.Mode.UNKNOWN)) {
                        Logger.info(TAG, "Got same image mode as in settings");
                    } else {
                        imageModeChanged = true;
                    }
                }
                // Camera submenu and rotation updates above are applied in place, so they alone do
                // not trigger a rebuild.
                if (!sceneChanged && !videoModeChanged && !imageModeChanged) {
                    shouldReinitialiseState = false;
                }

            }
            // A rebuild replaces every list and returns to the root list, whatever screen was
            // open.
            if (shouldReinitialiseState) {
                initialiseCurrentSettingsState(event.getSettings());
                presentSettings();
                presentCurrentSettingsMode(true);
            }
        }
    }

    /**
     * Shows settings list and highlights "Settings" header in list. This is default starting screen for settings.
     * These are the choices for recording mode, adjustments, etc..
     */
    private void presentSettings() {
        // Reset to the root list shows the camera name instead of the back header.
        if (mSettings != null) {
            mState = SETTINGS_STATE_DEFAULT;
            loadHeader(false);

            loadList(mSettings);
        }
    }

    /**
     * Shows adjustments list and highlights "Adjust.." header in list. This is the screen to adjust framerate & size,
     * fields of view and intervals.
     */
    private void presentAdjustments() {
        if (mAdjustments != null) {
            mState = SETTINGS_STATE_ADJUSTMENTS;
            loadHeader(true);
            loadList(mAdjustments);
        }
    }

    /**
     * Shows recording modes list and highlights "Mode.." header in list.
     */
    private void presentRecordingModes() {
        if (mRecordingModes != null) {
            mState = SETTINGS_STATE_RECORDING_MODE;
            loadHeader(true);
            loadList(mRecordingModes);
        }
    }

    private void presentCameraSettingsSubMenu() {
        if (mCameraSettings != null) {
            mState = SETTINGS_STATE_CAMERA;
            loadHeader(true);
            loadList(mCameraSettings);
        }
    }

    private void presentSoundSettings() {
        if (mSoundSettings != null) {
            mState = SETTINGS_STATE_SOUND;
            loadHeader(true);
            loadList(mSoundSettings);
        }

    }

    /**
     * Shows size and frame rate list.
     */
    private void presentSizeAndFramerate() {
        // The header is left as presentAdjustments set it, so the back header stays shown. A null
        // list, as when the current mode has no capabilities, leaves the screen and mState
        // unchanged.
        if (mSizeAndFrameRate != null) {
            mState = SETTINGS_STATE_ADJUSTMENT_SIZE_FRAME;
            loadList(mSizeAndFrameRate);
        }
    }

    /**
     * Shows fields of view list.
     */
    private void presentFieldOfView() {
        if (mFieldsOfView != null) {
            mState = SETTINGS_STATE_ADJUSTMENT_ANGLE_OF_VIEW;
            loadList(mFieldsOfView);
        }
    }

    /**
     * Shows intervals list.
     */
    private void presentIntervals() {
        if (mIntervals != null) {
            mState = SETTINGS_STATE_ADJUSTMENT_INTERVAL;
            loadList(mIntervals);
        }
    }

    private void presentImageSettings() {
        if (mImageSettings != null) {
            mState = SETTINGS_STATE_IMAGE;
            loadHeader(true);
            loadList(mImageSettings);
        }
    }

    /**
     * Method to present the available scene modes to USER.
     */
    private void presentScenes() {
        if (mScenes != null) {
            mState = SETTINGS_STATE_SCENE;
            loadHeader(true);
            loadList(mScenes);
        }
    }

    /**
     * Initialise settings items with information of current settings for recording video mode.
     */
    private ArrayList<CameraSettingsItem> initSettings() {

        ArrayList<CameraSettingsItem> settings = new ArrayList<>();

        // Builds four rows: mode, recording settings, image/scene and camera. This keeps index 3
        // valid for refreshCameraSettingsSubtitle. The mode row copies the title and icons of the
        // matching recording-mode row.
        if (mCurrentSettingsMode.getMode() == 2) {

            // findVideoMode walks mRecordingModes, so this relies on the constructor having built
            // it from capabilities.
            CameraSettingsItem videoModeItem = findVideoMode(mCurrentSettingsMode.getVideoMode().getMode());
            settings.add(new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_mode_settings),
                videoModeItem.getTitle(),
                videoModeItem.getImageNameEnabled(),
                videoModeItem.getImageNameDisabled()));


            // For an unknown mode the recording, scene and camera rows are all shown as
            // unsupported, and the method returns early without reading resolution or framerate,
            // which may not be meaningful.
            boolean unknowCase = videoModeItem.getVideoMode().getMode().equals(Video.Mode.UNKNOWN);
            if (unknowCase) {
                CameraSettingsItem recordingSettingsItem = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_recording_settings),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_settings_enabled,
                    R.drawable.ic_viewfinder_settings_disabled);

                recordingSettingsItem.setSupported(false);
                settings.add(recordingSettingsItem);

                CameraSettingsItem scenesItem = new CameraSettingsItem(
                    mStringInteractor.getString(R.string.viewfinder_scene_settings_title),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_scene_enabled,
                    R.drawable.ic_viewfinder_scene_disabled);
                scenesItem.setSupported(false);
                settings.add(scenesItem);

                CameraSettingsItem internalMic = new CameraSettingsItem(
                    mStringInteractor.getString(R.string.viewfinder_camera_settings_title),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_camera_enable,
                    R.drawable.ic_viewfinder_camera_disable);
                internalMic.setSupported(false);
                settings.add(internalMic);

                return settings;
            }

            VideoMode videoMode = mCurrentSettingsMode.getVideoMode();
            String subtitle;
            // Subtitles by mode. For example, slow motion shows "<res>, 10x <slow motion label>,
            // <Fov>". Time lapse shows "<res>, automatic" when the interval is 0, or "<res>, 5
            // <second label>". Every other mode shows "<res>, <framerate>, <Fov>".
            switch (videoMode.getMode()) {
                case SLOW_MOTION:
                    subtitle = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getResolution().value()).append(", ").append(getSlowmotion(mCurrentSettingsMode.getVideoMode().getSlowMotionRate())).append(" ")
                        .append(StringHelper.capitalizeFirstLetter(mStringInteractor.getString(R.string.viewfinder_mode_settings_slow_motion_subtitle)))
                        .append(", ").append(StringHelper.capitalizeFirstLetter(mCurrentSettingsMode.getVideoMode().getFieldOfView())).toString();
                    break;
                case TIME_LAPSE:
                case NIGHT_LAPSE:
                    String intervalString;
                    if (mCurrentSettingsMode.getVideoMode().getIntervalSecs() == 0) {
                        intervalString = mStringInteractor.getString(R.string.viewfinder_settings_time_lapse_automatic);
                    } else {
                        intervalString = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getIntervalSecs()).append(" ").append(mStringInteractor.getString(R.string.viewfinder_settings_second_interval)).toString();

                    }

                    subtitle = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getResolution().value()).append(", ").append(intervalString).toString();
                    break;
                default:
                    subtitle = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getResolution().value()).append(", ").append(mCurrentSettingsMode.getVideoMode().getFramerate().value())
                        .append(", ").append(StringHelper.capitalizeFirstLetter(mCurrentSettingsMode.getVideoMode().getFieldOfView())).toString();
                    break;
            }
            settings.add(new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_recording_settings),
                subtitle,
                R.drawable.ic_viewfinder_settings_enabled,
                R.drawable.ic_viewfinder_settings_disabled));

        } else if (mCurrentSettingsMode.getMode() == 1) {

            CameraSettingsItem imageModeItem = findImageMode(mCurrentSettingsMode.getImageMode().getMode());
            settings.add(new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_mode_settings),
                imageModeItem.getTitle(),
                imageModeItem.getImageNameEnabled(),
                imageModeItem.getImageNameDisabled()));

            // Same early return as the video branch: an unknown image mode gets unsupported rows
            // and no size subtitle.
            if (imageModeItem.getImageMode().getMode().equals(Image.Mode.UNKNOWN)) {
                CameraSettingsItem recordingSettingsItem = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_recording_settings),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_settings_enabled,
                    R.drawable.ic_viewfinder_settings_disabled);
                recordingSettingsItem.setSupported(false);
                settings.add(recordingSettingsItem);

                CameraSettingsItem scenesItem = new CameraSettingsItem(
                    mStringInteractor.getString(R.string.viewfinder_scene_settings_title),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_scene_enabled,
                    R.drawable.ic_viewfinder_scene_disabled);
                scenesItem.setSupported(false);
                settings.add(scenesItem);

                CameraSettingsItem internalMic = new CameraSettingsItem(
                    mStringInteractor.getString(R.string.viewfinder_camera_settings_title),
                    mStringInteractor.getString(R.string.viewfinder_unsupported_settings),
                    R.drawable.ic_viewfinder_camera_enable,
                    R.drawable.ic_viewfinder_camera_disable);
                internalMic.setSupported(false);
                settings.add(internalMic);

                return settings;
            }

            String subtitle = null;
            ImageMode imageMode = mCurrentSettingsMode.getImageMode();
            // SINGLE shows only the resolution. BURST appends the duration and a seconds label,
            // and CONTINUOUS appends the interval and its label. Any other mode leaves the
            // subtitle null.
            switch (imageMode.getMode()) {

                case SINGLE:
                    subtitle = imageMode.getResolution();
                    break;
                case BURST:
                    subtitle = new StringBuilder().append(imageMode.getResolution()).append(", ").append(String.valueOf(imageMode.getDurationSecs()))
                        .append(" ").append(mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_number_of_secs))
                        .toString();
                    break;
                case CONTINUOUS:
                    subtitle = new StringBuilder().append(imageMode.getResolution()).append(", ").append(String.valueOf(imageMode.getIntervalSecs()))
                        .append(" ").append(mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuous_interval_secs))
                        .toString();
                    break;
            }
            settings.add(new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_recording_settings),
                subtitle,
                R.drawable.ic_viewfinder_settings_enabled,
                R.drawable.ic_viewfinder_settings_disabled));
        }

        String imageSettingsTitle = mStringInteractor.getString(R.string.viewfinder_mode_settings_recording_image_title);
        String currentSceneModeSubtitle;
        // The scene subtitle uses the same mapping as initImageSettings, and this row stays
        // supported even when there is no scene, because it also leads to rotation.
        if (mCurrentScene != null) {
            Scene.Mode currentSceneMode = mCurrentScene.getSceneMode();
            switch (currentSceneMode) {
                case AUTO:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_automatic_title);
                    break;
                case BRIGHT:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_bright_title);
                    break;
                case NIGHT:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_night_title);
                    break;
                case UNDERWATER:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_underwater_title);
                    break;
                case PHONE:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_custom_title);
                    break;
                default:
                    currentSceneModeSubtitle = mStringInteractor.getString(R.string.viewfinder_scene_setting_unknown_title);
            }
            CameraSettingsItem imageSettingsItem = new CameraSettingsItem(
                imageSettingsTitle,
                currentSceneModeSubtitle,
                R.drawable.ic_viewfinder_scene_enabled,
                R.drawable.ic_viewfinder_scene_disabled);
            imageSettingsItem.setSupported(true);
            settings.add(imageSettingsItem);
        } else {
            // i.e. scene not supported
            CameraSettingsItem imageSettingsItem = new CameraSettingsItem(
                imageSettingsTitle,
                mStringInteractor.getString(R.string.viewfinder_scene_settings_subtitle),
                R.drawable.ic_viewfinder_scene_enabled,
                R.drawable.ic_viewfinder_scene_disabled);
            // Even without a scene the image row stays selectable, showing a generic subtitle.
            imageSettingsItem.setSupported(true);
            settings.add(imageSettingsItem);
        }

        // The camera row's subtitle summarises active sensors. It is updated afterwards by
        // refreshCameraSettingsSubtitle.
        CameraSettingsItem internalMic = new CameraSettingsItem(mStringInteractor.getString(R.string.viewfinder_camera_settings_title),
            createCameraSettingsSubtitle(),
            R.drawable.ic_viewfinder_camera_enable,
            R.drawable.ic_viewfinder_camera_disable);
        internalMic.setSupported(true);
        settings.add(internalMic);


        return settings;
    }

    /**
     * Joins the labels of the active sensors with ", " in the order GPS (checked), heart rate
     * (connected), external microphone (connected). For example, GPS on and external microphone
     * connected gives "<GPS>, <external mic>". With nothing active, or before mCameraSettings
     * exists, it returns the no-sensors label.
     */
    private String createCameraSettingsSubtitle() {
        String subtitle = null;

        if (mCameraSettings != null) {

            if (mCameraSettings.get(CAMERA_SETTINGS_GPS_ITEM).isChecked()) {
                subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_gps_title);
            }

            if (mCameraSettings.get(CAMERA_SETTINGS_HEARTRATE_ITEM).isConnected()) {
                if (subtitle == null) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_heart_rate_title);
                } else {
                    subtitle += ", " + mStringInteractor.getString(R.string.viewfinder_camera_settings_heart_rate_title);
                }
            }

            if (mCameraSettings.get(CAMERA_SETTINGS_MICROPHONE_ITEM).isConnected()) {
                if (subtitle == null) {
                    subtitle = mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_external_microphone);
                } else {
                    subtitle += ", " + mStringInteractor.getString(R.string.viewfinder_camera_sound_settings_title_external_microphone);
                }
            }
        }

        if (subtitle == null) {
            subtitle = mStringInteractor.getString(R.string.viewfinder_camera_settings_subtitle_no_sensors);
        }

        return subtitle;
    }

    /**
     * Initialise adjustment items with subtitle according to the current selected video mode.
     */
    private ArrayList<CameraSettingsItem> initAdjustments() {

        ArrayList<CameraSettingsItem> adjustments = new ArrayList<>();

        // Video mode gives size/framerate (or size/slow motion), field of view and, for the
        // time-lapse modes only, interval. This matches ADJUSTMENT_*_ITEM positions 0, 1 and 2.
        if (mCurrentSettingsMode.getMode() == 2) {

            String subtitle;
            String title = mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_size_and_framerate);
            subtitle = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getResolution().value()).append(", ").append(mCurrentSettingsMode.getVideoMode().getFramerate().value()).toString();

            // Slow motion replaces the framerate with the factor, for example "<res>, 4x <Slow
            // motion label>".
            if (mCurrentSettingsMode.getVideoMode().getMode().equals(Video.Mode.SLOW_MOTION)) {

                title = mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_size_and_slowmotion);
                subtitle = new StringBuilder().append(mCurrentSettingsMode.getVideoMode().getResolution().value()).append(", ").append(getSlowmotion(mCurrentSettingsMode.getVideoMode().getSlowMotionRate()))
                    .append(" ").append(StringHelper.capitalizeFirstLetter(mStringInteractor.getString(R.string.viewfinder_mode_settings_slow_motion_subtitle)))
                    .toString();
            }
            CameraSettingsItem sizeAndFramerateItem = new CameraSettingsItem(title, subtitle, 0, 0);
            adjustments.add(sizeAndFramerateItem);

            CameraSettingsItem fieldOfViewItem = new CameraSettingsItem(
                mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_angle_of_view),
                StringHelper.capitalizeFirstLetter(mCurrentSettingsMode.getVideoMode().getFieldOfView()),
                0, 0);
            adjustments.add(fieldOfViewItem);

            // Picks a label by value: 0 gives the automatic label, 1 the singular seconds label,
            // and anything else the plural, as in "5 <seconds>".
            if (mCurrentSettingsMode.getVideoMode().getMode().equals(Video.Mode.TIME_LAPSE)
                || mCurrentSettingsMode.getVideoMode().getMode().equals(Video.Mode.NIGHT_LAPSE)) {
                int interval = mCurrentSettingsMode.getVideoMode().getIntervalSecs();

                String intervalString;

                // picks the singular or plural seconds label
                switch (interval) {

                    case 0:
                        intervalString = mStringInteractor.getString(R.string.viewfinder_settings_time_lapse_automatic);
                        break;
                    case 1:
                        intervalString = String.valueOf(interval) + " " + mStringInteractor.getString(R.string.viewfinder_settings_seconds_singular);
                        break;
                    default:
                        intervalString = String.valueOf(interval) + " " + mStringInteractor.getString(R.string.viewfinder_settings_seconds_plural);
                        break;
                }


                CameraSettingsItem intervalItem = new CameraSettingsItem(
                    mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_interval),
                    intervalString,
                    0, 0);
                adjustments.add(intervalItem);
            }

        } else if (mCurrentSettingsMode.getMode() == 1) {
            // An unknown image mode gets an empty list, so the adjustments screen shows nothing to
            // pick.
            if (mCurrentSettingsMode.getImageMode().getMode() == Image.Mode.UNKNOWN) {
                return adjustments;
            }
            String title = mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_size);
            String subtitle = mCurrentSettingsMode.getImageMode().getResolution();
            CameraSettingsItem imageSizeItem = new CameraSettingsItem(title, subtitle, 0, 0);
            adjustments.add(imageSizeItem);
            // Image rows are size first, then a burst or continuous row. The second row is
            // position 1, which chooseSetting routes to the list initFieldsOfView fills with
            // bursts or intervals.
            if (mCurrentSettingsMode.getImageMode().getMode().equals(Image.Mode.BURST)) {

                title = mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_subtitle);
                subtitle = new StringBuilder().append(mCurrentSettingsMode.getImageMode().getDurationSecs()).append(" ").append(mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_number_of_secs)).toString();
                CameraSettingsItem burstSpeedItem = new CameraSettingsItem(title, subtitle, 0, 0);
                adjustments.add(burstSpeedItem);
            }
            if (mCurrentSettingsMode.getImageMode().getMode().equals(Image.Mode.CONTINUOUS)) {

                title = mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_interval);

                subtitle = new StringBuilder().append(mCurrentSettingsMode.getImageMode().getIntervalSecs()).append(" ").append(mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuous_interval_secs)).toString();
                CameraSettingsItem continuousIntervalItem = new CameraSettingsItem(title, subtitle, 0, 0);
                adjustments.add(continuousIntervalItem);
            }
        }

        return adjustments;
    }

    /**
     * Initialise size and frame rate items using the resolution and the frame rates available.
     */
    private ArrayList<CameraSettingsItem> initSizeAndFrameRate() {
        // Returns the option list for the current mode. It returns an empty list for an unmapped
        // mode, and null when the mode is neither kind or a known video mode has no capability
        // settings. A null result keeps presentSizeAndFramerate from opening.
        if (mCurrentSettingsMode.getMode() == 2) {

            switch (mCurrentSettingsMode.getVideoMode().getMode()) {

                case SLOW_MOTION:
                    if (mVideoCapabilities.getSettings(Video.Mode.SLOW_MOTION) != null) {
                        return getSizeFrameRatesSlowmotion(mVideoCapabilities.getSettings(Video.Mode.SLOW_MOTION));
                    }
                    break;
                case TIME_LAPSE:
                    if (mVideoCapabilities.getSettings(Video.Mode.TIME_LAPSE) != null) {
                        return getSizeFrameRatesTimeLapse(mVideoCapabilities.getSettings(Video.Mode.TIME_LAPSE));
                    }
                    break;

                case NIGHT_LAPSE:
                    if (mVideoCapabilities.getSettings(Video.Mode.NIGHT_LAPSE) != null) {
                        return getSizeFrameRatesTimeLapse(mVideoCapabilities.getSettings(Video.Mode.NIGHT_LAPSE));
                    }
                    break;

                case NORMAL:
                    if (mVideoCapabilities.getSettings(Video.Mode.NORMAL) != null) {
                        return getSizeFrameRates(mVideoCapabilities.getSettings(Video.Mode.NORMAL));
                    }
                    break;

                case CINEMATIC:
                    if (mVideoCapabilities.getSettings(Video.Mode.CINEMATIC) != null) {
                        return getSizeFrameRates(mVideoCapabilities.getSettings(Video.Mode.CINEMATIC));
                    }
                    break;

                default: {
                    Logger.error(TAG, "Unknown mode for size and frame rate");
                    return new ArrayList<>();
                }
            }
        } else if (mCurrentSettingsMode.getMode() == 1) {
            // Image modes list only sizes, because image modes have no framerate.
            switch (mCurrentSettingsMode.getImageMode().getMode()) {

                case SINGLE:
                    return getImageSize(mImageCapabilities.getModeSettings(Image.Mode.SINGLE));
                case BURST:
                    return getImageSize(mImageCapabilities.getModeSettings(Image.Mode.BURST));
                case CONTINUOUS:
                    return getImageSize(mImageCapabilities.getModeSettings(Image.Mode.CONTINUOUS));

                default: {
                    Logger.error(TAG, "Unknown mode for size and frame rate");
                    return new ArrayList<>();
                }
            }
        }
        return null;
    }

    /**
     * Lists each resolution once, taking interval, duration and count from its first setting. For
     * example, settings 16MP/1s, 16MP/2s and 8MP/1s give two rows: 16MP with 1s and 8MP with 1s.
     */
    private ArrayList<CameraSettingsItem> getImageSize(ArrayList<ImageModeSetting> imageModeSettings) {

        ArrayList<String> imageResolutions = new ArrayList<>(); // resolutions already added, to avoid duplicates
        ArrayList<CameraSettingsItem> imageResolutionItems = new ArrayList<>();
        for (ImageModeSetting imageModeSetting : imageModeSettings) {
            String resolution = imageModeSetting.getResolution();
            if (!imageResolutions.contains(resolution)) {
                imageResolutions.add(resolution);
                CameraSettingsItem imageResolutionItem = new CameraSettingsItem(resolution, getImageSizeSubtitle(resolution), 0, 0);
                BanditImageMode mode = new BanditImageMode.Builder()
                    .mode(mCurrentSettingsMode.getImageMode().getMode())
                    .resolution(resolution)
                    .intervalSecs(imageModeSetting.getIntervalSecs())
                    .durationSecs(imageModeSetting.getDurationSecs())
                    .count(imageModeSetting.getCount())
                    .build();
                imageResolutionItem.setImageMode(mode);
                imageResolutionItems.add(imageResolutionItem);
            }
        }
        return imageResolutionItems;
    }

    /**
     * Returns the dimension description for the two known resolutions, and null for any other
     * resolution.
     */
    private String getImageSizeSubtitle(String size) {
        if (size.equals(PHOTO_MODE_RESOLUTION_16MP)) {
            return mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_dimension_16MP);
        } else if (size.equals(PHOTO_MODE_RESOLUTION_8MP)) {
            return mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_dimension_8MP);
        }
        return null;
    }

    /**
     * Initialise field of view items using the resolution of the current video mode and the field of views available.
     */
    private ArrayList<CameraSettingsItem> initFieldsOfView() {

        // In video mode the rows are the fields of view offered for the current resolution. In
        // image mode this list slot holds burst durations or continuous intervals instead. SINGLE
        // and other cases return null, so that screen does not open.
        if (mCurrentSettingsMode.getMode() == 2) {
            if (mVideoCapabilities != null) {
                Video.Mode videoMode = mCurrentSettingsMode.getVideoMode().getMode();

                if (mVideoCapabilities.getSettings(videoMode) != null) {
                    return getFieldsOfView(mCurrentSettingsMode.getVideoMode().getResolution().value(), mVideoCapabilities.getSettings(videoMode));
                } else {
                    Logger.error(TAG, "Unknown mode for fields of view");
                }
            }
        } else if (mCurrentSettingsMode.getMode() == 1) {
            if (mCurrentSettingsMode.getImageMode().getMode().equals(Image.Mode.BURST)) {
                return getImageBursts();

            } else if (mCurrentSettingsMode.getImageMode().getMode().equals(Image.Mode.CONTINUOUS)) {
                return getContinuousIntervals();
            }
        }
        return null;
    }

    /**
     * One row per burst setting at the current resolution. The title is the duration with a
     * seconds label, and the row carries that setting's count, duration and interval.
     */
    private ArrayList<CameraSettingsItem> getImageBursts() {
        ArrayList<CameraSettingsItem> imageBurstItems = new ArrayList<>();
        for (ImageModeSetting imageModeSetting : mImageCapabilities.getModeSettings((Image.Mode.BURST))) {

            if (imageModeSetting.getResolution().equals(mCurrentSettingsMode.getImageMode().getResolution())) {

                String parsedInterval = String.valueOf(imageModeSetting.getDurationSecs());
                if (parsedInterval != null) {
                    CameraSettingsItem imageBurstItem = new CameraSettingsItem(StringHelper.join(parsedInterval, " ", mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_number_of_secs)), mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_multiple_number_of_photos), 0, 0);
                    BanditImageMode imageMode = new BanditImageMode.Builder()
                            .mode(mCurrentSettingsMode.getImageMode().getMode())
                            .resolution(mCurrentSettingsMode.getImageMode().getResolution())
                            .count(imageModeSetting.getCount())
                            .durationSecs(imageModeSetting.getDurationSecs())
                            .intervalSecs(imageModeSetting.getIntervalSecs())
                            .build();
                    imageBurstItem.setImageMode(imageMode);
                    imageBurstItems.add(imageBurstItem);
                }
            }
        }
        return imageBurstItems;
    }

    /**
     * One row per continuous setting at the current resolution. Only mode, resolution and interval
     * are set on the resulting image mode.
     */
    private ArrayList<CameraSettingsItem> getContinuousIntervals() {
        ArrayList<CameraSettingsItem> continuousItems = new ArrayList<>();
        for (ImageModeSetting imageModeSetting : mImageCapabilities.getModeSettings((Image.Mode.CONTINUOUS))) {

            if (imageModeSetting.getResolution().equals(mCurrentSettingsMode.getImageMode().getResolution())) {
                String parsedInterval = String.valueOf(imageModeSetting.getIntervalSecs());
                if (parsedInterval != null) {
                    CameraSettingsItem continuousItem = new CameraSettingsItem(StringHelper.join(parsedInterval) + " " + mStringInteractor.getString(R.string.viewfinder_mode_settings_photo_continuous_interval_secs), null, 0, 0);
                    BanditImageMode imageMode = new BanditImageMode.Builder()
                            .mode(mCurrentSettingsMode.getImageMode().getMode())
                            .resolution(mCurrentSettingsMode.getImageMode().getResolution())
                            .intervalSecs(imageModeSetting.getIntervalSecs())
                            .build();
                    continuousItem.setImageMode(imageMode);
                    continuousItems.add(continuousItem);
                }
            }
        }
        return continuousItems;
    }

    /**
     * One row per resolution and framerate pair. For example, two resolutions with three and two
     * framerates give five rows. The current field of view is kept when the resolution offers it,
     * otherwise the first one offered is used, which assumes the list is non-empty.
     */
    private ArrayList<CameraSettingsItem> getSizeFrameRates(ArrayList<VideoModeSetting> videoModeSettings) {

        ArrayList<CameraSettingsItem> sizeAndFrameRates = new ArrayList<>();

        for (int i = 0; i < videoModeSettings.size(); i++) {
            Resolution resolution = videoModeSettings.get(i).getResolution();
            ArrayList<String> fieldOfViews = videoModeSettings.get(i).getFieldOfViews();
            // Interval and slow-motion rate are not set on these modes, so a row from this list
            // drops them.
            for (int j = 0; j < videoModeSettings.get(i).getFramerates().size(); j++) {
                Framerate framerate = videoModeSettings.get(i).getFramerates().get(j);

                String framerateTxt = getFramerateLongString(framerate);
                CameraSettingsItem sizeAndFrameRateItem = new CameraSettingsItem(
                    resolution.value(),
                    framerateTxt,
                    0, 0
                );
                String selectedFieldOfView;
                String currentFieldOfView = mCurrentSettingsMode.getVideoMode().getFieldOfView();
                if (fieldOfViews.contains(currentFieldOfView)) {
                    selectedFieldOfView = currentFieldOfView;
                } else {
                    selectedFieldOfView = fieldOfViews.get(0);
                }
                VideoMode videoMode = new BanditVideoMode.Builder()
                    .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                    .resolution(resolution)
                    .framerate(framerate)
                    .fieldOfView(selectedFieldOfView)
                    .build();
                sizeAndFrameRateItem.setVideoMode(videoMode);
                sizeAndFrameRates.add(sizeAndFrameRateItem);
            }
        }

        return sizeAndFrameRates;
    }

    /**
     * Builds a label like "30 <fps label>" from the framerate's integer value.
     */
    @NonNull
    private String getFramerateLongString(Framerate framerate) {
        return framerate.intValue() + " " + mStringInteractor.getString(R.string.viewfinder_settings_framerate_tale_long);
    }

    /**
     * One row per resolution, framerate and factor. For example, one framerate with factors [2, 4]
     * gives two rows per resolution. The subtitle shows only the factor, although the framerate is
     * also stored in the mode.
     */
    private ArrayList<CameraSettingsItem> getSizeFrameRatesSlowmotion(ArrayList<VideoModeSetting> videoModeSettings) {
        ArrayList<CameraSettingsItem> sizeAndFrameRates = new ArrayList<>();

        for (int i = 0; i < videoModeSettings.size(); i++) {

            Resolution resolution = videoModeSettings.get(i).getResolution();

            for (int j = 0; j < videoModeSettings.get(i).getFramerates().size(); j++) {

                // The field of view is resolved the same way as in getSizeFrameRates: the current
                // one if offered, else the first.
                for (int k = 0; k < videoModeSettings.get(i).getSlowMotionFactors().size(); k++) {

                    Framerate framerate = videoModeSettings.get(i).getFramerates().get(j);

                    CameraSettingsItem sizeAndFrameRateItem = new CameraSettingsItem(
                        resolution.value(),
                        StringHelper.join(getSlowmotion(videoModeSettings.get(i).getSlowMotionFactors().get(k)), " ", mStringInteractor.getString(R.string.viewfinder_mode_settings_slow_motion_subtitle)),
                        0, 0
                    );

                    ArrayList<String> fieldOfViews = videoModeSettings.get(i).getFieldOfViews();
                    String selectedFieldOfView;
                    String currentFieldOfView = mCurrentSettingsMode.getVideoMode().getFieldOfView();
                    if (fieldOfViews.contains(currentFieldOfView)) {
                        selectedFieldOfView = currentFieldOfView;
                    } else {
                        selectedFieldOfView = fieldOfViews.get(0);
                    }
                    VideoMode videoMode = new BanditVideoMode.Builder()
                        .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                        .resolution(resolution)
                        .framerate(framerate)
                        .fieldOfView(selectedFieldOfView)
                        .slowMotionRate(videoModeSettings.get(i).getSlowMotionFactors().get(k))
                        .build();
                    sizeAndFrameRateItem.setVideoMode(videoMode);
                    sizeAndFrameRates.add(sizeAndFrameRateItem);
                }
            }
        }

        return sizeAndFrameRates;
    }

    /**
     * Populates size and frame rate items for the time lapse modes
     */
    private ArrayList<CameraSettingsItem> getSizeFrameRatesTimeLapse(ArrayList<VideoModeSetting> videoModeSettings) {

        // The same walk as getSizeFrameRates, but the current interval is carried into every row,
        // so changing size or framerate keeps the chosen interval.
        ArrayList<CameraSettingsItem> sizeAndFrameRates = new ArrayList<>();
        Logger.debug(TAG, "Got " + videoModeSettings.size() + " timelapses");

        for (int i = 0; i < videoModeSettings.size(); i++) {

            for (Framerate framerate : videoModeSettings.get(i).getFramerates()) {
                ArrayList<String> fieldOfViews = videoModeSettings.get(i).getFieldOfViews();

                String framerateTxt = getFramerateLongString(framerate);
                CameraSettingsItem sizeAndFrameRateItem = new CameraSettingsItem(videoModeSettings.get(i).getResolution().value(),
                    framerateTxt,
                    0, 0);

                String selectedFieldOfView;
                String currentFieldOfView = mCurrentSettingsMode.getVideoMode().getFieldOfView();
                if (fieldOfViews.contains(currentFieldOfView)) {
                    selectedFieldOfView = currentFieldOfView;
                } else {
                    selectedFieldOfView = fieldOfViews.get(0);
                }

                VideoMode timelapseItem = new BanditVideoMode.Builder()
                    .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                    .resolution(videoModeSettings.get(i).getResolution())
                    .framerate(framerate)
                    .fieldOfView(selectedFieldOfView)
                    .intervalSecs(mCurrentSettingsMode.getVideoMode().getIntervalSecs())
                    .build();
                sizeAndFrameRateItem.setVideoMode(timelapseItem);
                sizeAndFrameRates.add(sizeAndFrameRateItem);
            }
        }

        return sizeAndFrameRates;
    }

    /**
     * Create empty FieldOfView items and fill it with the fields of view
     * available for a resolution given.
     *
     * @param resolution        resolution to check which fields of views are available for it
     * @param videoModeSettings to read fieldOfViews
     */
    private ArrayList<CameraSettingsItem> getFieldsOfView(String resolution, ArrayList<VideoModeSetting> videoModeSettings) {

        // Uses only the first setting whose resolution matches, because of the break below. Only
        // "normal" and "wide" produce rows, and other values are logged and skipped. Each row
        // copies the current mode and changes only the field of view.
        ArrayList<CameraSettingsItem> fieldsOfView = new ArrayList<>();

        for (int i = 0; i < videoModeSettings.size(); i++) {
            if (videoModeSettings.get(i).getResolution().value().equals(resolution)) {
                for (int j = 0; j < videoModeSettings.get(i).getFieldOfViews().size(); j++) {
                    String currentFOV = videoModeSettings.get(i).getFieldOfViews().get(j);

                    CameraSettingsItem fieldOfView = new CameraSettingsItem();

                    if (currentFOV.equals("normal")) {
                        fieldOfView.setTitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_angle_of_view_normal_title));
                        fieldOfView.setSubtitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_angle_of_view_normal_description));
                        VideoMode item = new BanditVideoMode.Builder()
                            .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                            .resolution(mCurrentSettingsMode.getVideoMode().getResolution())
                            .framerate(mCurrentSettingsMode.getVideoMode().getFramerate())
                            .slowMotionRate(mCurrentSettingsMode.getVideoMode().getSlowMotionRate())
                            .intervalSecs(mCurrentSettingsMode.getVideoMode().getIntervalSecs())
                            .fieldOfView("normal")
                            .build();
                        fieldOfView.setVideoMode(item);
                        fieldsOfView.add(fieldOfView);
                    } else if (currentFOV.equals("wide")) {
                        fieldOfView.setTitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_angle_of_view_wide_title));
                        fieldOfView.setSubtitle(mStringInteractor.getString(R.string.viewfinder_mode_settings_adjust_angle_of_view_wide_description));
                        VideoMode banditVideoMode = new BanditVideoMode.Builder()
                            .videoMode(mCurrentSettingsMode.getVideoMode().getMode())
                            .resolution(mCurrentSettingsMode.getVideoMode().getResolution())
                            .framerate(mCurrentSettingsMode.getVideoMode().getFramerate())
                            .slowMotionRate(mCurrentSettingsMode.getVideoMode().getSlowMotionRate())
                            .intervalSecs(mCurrentSettingsMode.getVideoMode().getIntervalSecs())
                            .fieldOfView("wide")
                            .build();
                        fieldOfView.setVideoMode(banditVideoMode);
                        fieldsOfView.add(fieldOfView);
                    } else {
                        Logger.info(TAG, "Unknown field of view");
                    }
                }
                break;
            }
        }
        return fieldsOfView;
    }

    /**
     * Create string for slowmotion "10x", "20x", etc...
     */
    private String getSlowmotion(int slowmotionRate) {
        // For example, a rate of 4 gives "4x".
        return StringHelper.join(Integer.toString(slowmotionRate), SLOWMOTION_MULTIPLICATION);
    }

    /**
     * Initialise or update settings data for all the menu items
     */
    private void initSettingsData() {

        // Each list is rebuilt from mCurrentSettingsMode, mCurrentScene and the rotation flags, so
        // those must be set first. mIntervals is not touched here.
        mSettings = initSettings();
        mAdjustments = initAdjustments();
        mSizeAndFrameRate = initSizeAndFrameRate();
        mFieldsOfView = initFieldsOfView();
        mImageSettings = initImageSettings();
        mScenes = initScenes();
    }

    /**
     * Initialise or update video arrays for all the menu items
     * based on the video mode selection
     */

    private void initVideoSettingsData() {

        // Intervals are rebuilt only for the two time-lapse modes that have capability settings.
        // In other modes mIntervals keeps its last value, but no adjustments row reaches it.
        Logger.info(TAG, "Init video settings data");

        initSettingsData();

        if (mCurrentSettingsMode.getMode() == 2) {
            Video.Mode currentVideoMode = mCurrentSettingsMode.getVideoMode().getMode();
            if (mVideoCapabilities.getSettings(currentVideoMode) != null) {

                if (currentVideoMode == Video.Mode.TIME_LAPSE
                    || currentVideoMode == Video.Mode.NIGHT_LAPSE) {

                    mIntervals = initIntervals();
                }
            }
        }
    }

    /**
     * Method receiving the required settings for the Video VideoModes.
     *
     * @param videoModeEvent broadcast information about the current video mode settings of the camera
     */
    public void onEvent(VideoModeSetEvent videoModeEvent) {
        // The mode is not applied from this reply. The follow-up settings request produces a
        // SettingsEvent that compares and rebuilds. A failure is only logged, and the previous
        // mode kept for undo is left as it was.
        if (videoModeEvent.isSuccessful()) {
            Logger.info(TAG, "Got updated video mode settings mode : " + videoModeEvent.getVideoMode().getMode() + " and " +
                "resolution : " + videoModeEvent.getVideoMode().getResolution() + " and frames per second : " +
                videoModeEvent.getVideoMode().getFramerate() + " " + "and interval : " + videoModeEvent.getVideoMode().getIntervalSecs() + " " +
                "and slowmo rate : " + videoModeEvent.getVideoMode().getSlowMotionRate() + " and field of view : " + videoModeEvent.getVideoMode().getFieldOfView());

            // the resulting SettingsEvent updates the current state
            EventBus.getDefault().post(new GetSettingsCommand());

        } else {
            Logger.exception(new CameraRestException(videoModeEvent.getState(), videoModeEvent.getResponseCode()));
        }
    }
    /**
     * Method receiving the required settings for the Image Modes.
     *
     * @param imageModeEvent broadcast information about the current image mode settings of the camera
     */
    public void onEvent(ImageModeSetEvent imageModeEvent) {
        // Same flow as the video reply: on success fresh settings are requested, and on failure
        // only the REST error is logged.
        if (imageModeEvent.isSuccessful()) {
            Logger.info(TAG, "Got updated image mode settings mode : " + imageModeEvent.getImageMode().getMode() + " and " +
                "resolution : " + imageModeEvent.getImageMode().getResolution() + " and frames per second : " +
                imageModeEvent.getImageMode().getCount() + " " + imageModeEvent.getImageMode().getDurationSecs() +
                " " + imageModeEvent.getImageMode().getIntervalSecs());

            // the resulting SettingsEvent updates the current state
            EventBus.getDefault().post(new GetSettingsCommand());
        } else {
            Logger.exception(new CameraRestException(imageModeEvent.getState(), imageModeEvent.getResponseCode()));
        }
    }

    /**
     * Method for recieving the scene setting event. Follows immediately after setting of scene.
     * The logic is handled full on receival of settings in onEvent.
     *
     * @param sceneSetEvent the successful or non-successful event.
     */
    public void onEvent(SceneSetEvent sceneSetEvent) {
        // The scene is applied only when the resulting SettingsEvent reports it.
        if (sceneSetEvent.isSuccessful()) {
            EventBus.getDefault().post(new GetSettingsCommand());
        } else {
            Logger.exception(new CameraRestException(sceneSetEvent.getState(), sceneSetEvent.getResponseCode()));
        }
    }

    /**
     * Receives the new settings and sets up the modes (video/image/time lapse/etc)
     * then calls a method to push the proper state
     */
    private void setupSettings(@NonNull CameraSettingsMode cameraSettingsMode) {
        // The kind of mode decides which data is rebuilt. A mode that is neither kind leaves the
        // existing lists in place.
        mCurrentSettingsMode = cameraSettingsMode;
        if (mCurrentSettingsMode.getMode() == 2) {
            initVideoSettingsData();
        } else if (mCurrentSettingsMode.getMode() == 1) {
            initSettingsData();
        }
        if (mVideoSettingsView != null) {
            // Undo is offered whenever a previous mode or scene is pending. Both are cleared by
            // resetToPreviousSetting or undoDialogDismissed.
            if (mPreviousSettingsMode != null || mPreviousScene != null) {
                mVideoSettingsView.showUndoAction();
            }
        }
        // Shown without the warning here. onEvent(SettingsEvent) and attachView pass true
        // themselves.
        presentCurrentSettingsMode(false);
    }

    /**
     * Once the undo prompt is gone, the stored previous values are dropped so a later rebuild does
     * not offer undo again.
     */
    @Override
    public void undoDialogDismissed() {
        mPreviousSettingsMode = null;
        mPreviousScene = null;
    }

    /**
     * Sets up the Scene if it exists in camera
     */
    private void setupScene(Scene scene) {
        // A null scene means scenes are unsupported, and the image rows show them as such.
        mCurrentScene = scene;
    }

    /**
     * Pushes the current mode and its button title to the view,
     * optionally warning when the mode is unknown.
     */
    private void presentCurrentSettingsMode(boolean shouldShowWarning) {
        // The mode's value is parsed back and compared with UNKNOWN to decide on the unknown-mode
        // dialog.
        if (mVideoSettingsView != null && mCurrentSettingsMode != null) {
            mVideoSettingsView.setCameraMode(mCurrentSettingsMode, getSettingsButtonTitle());
            if (shouldShowWarning) {
                if (mCurrentSettingsMode.getMode() == 1 &&
                    Image.Mode.fromString(mCurrentSettingsMode.getImageMode().getMode().value()) ==
                        Image.Mode.UNKNOWN) {
                    mVideoSettingsView.showUnknownModeDialog();
                } else if (mCurrentSettingsMode.getMode() == 2 &&
                    Video.Mode.fromString(mCurrentSettingsMode.getVideoMode().getMode().value()) ==
                        Video.Mode.UNKNOWN) {
                    mVideoSettingsView.showUnknownModeDialog();
                }
            }
        }
    }

    /**
     * Builds the compact mode label for the view. For video it is resolution, then framerate,
     * factor or interval, then the first letter of the field of view in lower case: for example
     * "<res>/10x/w" for slow motion with "wide". It returns null for an unknown image mode, for a
     * mode that is neither kind, or when no mode is set.
     */
    private String getSettingsButtonTitle() {

        if (mCurrentSettingsMode != null) {
            if (mCurrentSettingsMode.getMode() == 2) {

                switch (mCurrentSettingsMode.getVideoMode().getMode()) {

                    case SLOW_MOTION:
                        return StringHelper.join(mCurrentSettingsMode.getVideoMode().getResolution().value(), "/", getSlowmotion(mCurrentSettingsMode.getVideoMode().getSlowMotionRate()), "/", String.valueOf(mCurrentSettingsMode.getVideoMode().getFieldOfView().charAt(0)).toLowerCase());
                    case TIME_LAPSE:
                    case NIGHT_LAPSE:
                        return StringHelper.join(mCurrentSettingsMode.getVideoMode().getResolution().value(), "/",
                            String.valueOf(mCurrentSettingsMode.getVideoMode().getIntervalSecs()), mStringInteractor.getString(R.string.viewfinder_settings_seconds_singular_short),
                            "/", String.valueOf(mCurrentSettingsMode.getVideoMode().getFieldOfView().charAt(0)).toLowerCase());
                    default:
                        return StringHelper.join(mCurrentSettingsMode.getVideoMode().getResolution().value(), "/",
                            mCurrentSettingsMode.getVideoMode().getFramerate().value(), "/", String.valueOf(mCurrentSettingsMode.getVideoMode().getFieldOfView().charAt(0)).toLowerCase());
                }

            } else if (mCurrentSettingsMode.getMode() == 1) {

                switch (mCurrentSettingsMode.getImageMode().getMode()) {
                    case SINGLE:

                        return mCurrentSettingsMode.getImageMode().getResolution();
                    case BURST:
                        // Burst gives "<res>/<duration>s " followed by BURST's value, and
                        // continuous gives "<res>/<interval><short seconds label>".
                        return StringHelper.join(mCurrentSettingsMode.getImageMode().getResolution(), "/", String.valueOf(mCurrentSettingsMode.getImageMode().getDurationSecs()), "s ", Image.Mode.BURST.value());
                    case CONTINUOUS:
                        return StringHelper.join(mCurrentSettingsMode.getImageMode().getResolution(), "/", String.valueOf(mCurrentSettingsMode.getImageMode().getIntervalSecs()), mStringInteractor.getString(R.string.viewfinder_settings_seconds_singular_short));
                }
            }
        } else {
            Logger.exception(new Exception("Current settings mode is null."));
        }
        return null;
    }

    /**
     * Attach list to empty one and load the data.
     *
     * @param items items to show on the list
     */
    private void loadList(ArrayList<CameraSettingsItem> items) {
        // A no-op while no view is attached. The presenter keeps the lists and state regardless.
        if (mVideoSettingsView != null) {
            mVideoSettingsView.setSettingsList(items);
        }
    }

    /**
     * Load list header according to number of items and selection.
     *
     * @param shouldShowBack shows back in header
     */
    private void loadHeader(boolean shouldShowBack) {
        if (mVideoSettingsView != null) {
            // The back label replaces the camera name in every list except the root.
            String header = shouldShowBack ? mStringInteractor.getString(R.string.list_header_back_button) : mCameraName;
            mVideoSettingsView.setSettingsHeader(shouldShowBack, header);
        }
    }
}
