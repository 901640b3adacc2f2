package com.obsatro.malibu.gui.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.v1.SettingsV1;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.malibu.gui.view.VideoSettingsView;
import com.obsatro.malibu.model.CameraSettingsItem;
import com.obsatro.malibu.model.CameraSettingsMode;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.camera.CameraState;

/**
 * BanditVideoSettingsPresenter's rules on the camera's settings and capabilities (those of the
 * camera stand-in): which modes and choices it offers, what it sends the camera for a choice, undo,
 * the camera's replies, and what an older camera or an unknown mode refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class BanditVideoSettingsPresenterTest implements VideoSettingsView {

    private final Gson mGson = CameraApiUtil.getDateHandlingGson();
    private final CameraState mCamera = new CameraState();
    /** What the presenter asked the camera, a REST call each: "setVideoMode NORMAL RES_HD FPS_30 wide 0 0". */
    private final List<String> mCalls = new ArrayList<>();
    private BanditVideoSettingsPresenter mPresenter;
    private List<CameraSettingsItem> mList;
    private String mHeader;
    private boolean mUndoShown;
    private boolean mUnknownModeShown;
    private boolean mMicrophoneDialogShown;

    /** Hands each command the presenter posts to a REST client that notes the call. */
    public void onEvent(AbstractCameraCommand<?> command) {
        Object client = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AbstractCameraCommand.CameraRestExecutor.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (int i = 0; i < args.length - 1; i++) {
                        call.append(' ').append(describe(args[i]));
                    }
                    mCalls.add(call.toString());
                    return null;
                });
        ReflectionHelpers.callInstanceMethod(AbstractCameraCommand.class, command, "execute",
                ReflectionHelpers.ClassParameter.from(AbstractCameraCommand.CameraRestExecutor.class, client));
    }

    private static String describe(Object value) {
        if (value instanceof VideoMode) {
            VideoMode mode = (VideoMode) value;
            return mode.getMode() + " " + mode.getResolution() + " " + mode.getFramerate() + " " + mode.getFieldOfView()
                    + " " + mode.getIntervalSecs() + " " + mode.getSlowMotionRate();
        } else if (value instanceof ImageMode) {
            ImageMode mode = (ImageMode) value;
            return mode.getMode() + " " + mode.getResolution() + " " + mode.getCount() + " " + mode.getDurationSecs()
                    + " " + mode.getIntervalSecs();
        } else if (value instanceof Scene) {
            return String.valueOf(((Scene) value).getSceneMode());
        }
        return String.valueOf(value);
    }

    @Before
    public void setUp() {
        CameraSharedPreferences.setLastConnectedCamera(Camera.fromString("{\"mName\":\"BANDIT-A1B\"}"));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        EventBus.getDefault().unregister(this);
        CameraSession.reset();
    }

    private Settings settings(Map<String, Object> json) {
        return mGson.fromJson(mGson.toJson(json), SettingsV1.class);
    }

    /** The presenter of a viewfinder opened on the camera as the handshake left it. */
    private void open() {
        CameraSession.setSettings(settings(mCamera.settingsJson()));
        CameraSession.setCapabilities(mGson.fromJson(mGson.toJson(mCamera.capabilitiesJson()), Capabilities.class));
        mPresenter = new BanditVideoSettingsPresenter(new AndroidStringInteractor(RuntimeEnvironment.getApplication()));
        mPresenter.attachView(this);
    }

    /** The camera's settings reply, as it comes after a change. */
    private void reply() {
        EventBus.getDefault().post(new SettingsEvent(settings(mCamera.settingsJson()),
                AbstractCameraApiResponseEvent.State.OK, 200));
    }

    private static Map<String, Object> videoMode(String mode, String resolution, String framerate, String fieldOfView,
                                                 int intervalSecs, int slowMotionRate) {
        Map<String, Object> videoMode = new LinkedHashMap<>();
        videoMode.put("mode", mode);
        videoMode.put("resolution", resolution);
        videoMode.put("framerate", framerate);
        videoMode.put("field_of_view", fieldOfView);
        videoMode.put("interval_secs", intervalSecs);
        videoMode.put("slow_motion_rate", slowMotionRate);
        return videoMode;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (CameraSettingsItem item : mList) {
            rows.add(item.getTitle() + " | " + item.getSubtitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
        return rows;
    }

    /** Taps the enabled rows with these titles in turn, as the list view lets the user. */
    private void choose(String... titles) {
        for (String title : titles) {
            int position = 0;
            while (!mList.get(position).getTitle().equals(title)) {
                position++;
            }
            assertTrue(title + " is enabled", mList.get(position).isEnabled());
            mPresenter.chooseSetting(position);
        }
    }

    private List<String> calls() {
        List<String> calls = new ArrayList<>(mCalls);
        mCalls.clear();
        return calls;
    }

    @Test
    public void modesAndChoicesFollowTheCapabilities() {
        // a camera without the cinematic mode, recording 1080p with the normal field of view
        ((Map<?, ?>) mCamera.capabilitiesJson().get("video")).remove("CINEMATIC");
        mCamera.setVideoMode(videoMode("NORMAL", "RES_FHD", "FPS_30", "normal", 0, 0));
        open();
        assertEquals(Arrays.asList("Mode | Video", "Recording settings | 1080p, 30fps, Normal",
                "Recording image | Automatic", "Sensors | No sensors"), rows());
        choose("Mode");
        assertEquals(Arrays.asList("Video", "Slow motion", "Single photo", "Burst", "Continuous photos",
                "Time lapse", "Night lapse"), rows().stream().map(row -> row.split(" \\| ")[0]).collect(
                java.util.stream.Collectors.toList()));
        // the row, not its place, tells the mode
        choose("Time lapse");
        assertEquals(Collections.singletonList("switchToVideoMode TIME_LAPSE"), calls());

        // a size keeps the field of view where it offers it, else takes its first
        mPresenter.goBack();
        choose("Recording settings", "Size and frame rate", "480p", "720p");
        assertEquals(Arrays.asList("setVideoMode NORMAL RES_WVGA FPS_30 wide 0 0",
                "setVideoMode NORMAL RES_HD FPS_30 normal 0 0"), calls());

        // slow motion: a row for each frame rate and factor
        mCamera.switchMode(Collections.singletonMap("video_mode", "SLOW_MOTION"));
        reply();
        choose("Recording settings", "Size and slow motion");
        assertEquals(Arrays.asList("1080p | 2x slow motion", "720p | 2x slow motion", "720p | 4x slow motion"), rows());
        mPresenter.chooseSetting(2);
        assertEquals(Collections.singletonList("setVideoMode SLOW_MOTION RES_HD FPS_120 wide 0 4"), calls());

        // a burst length or continuous interval keeps the photo size
        mCamera.switchMode(Collections.singletonMap("image_mode", "BURST"));
        reply();
        choose("Recording settings", "Burst length");
        assertEquals(Arrays.asList("1 sec | Photos taken in this time", "2 sec | Photos taken in this time"), rows());
        choose("2 sec");
        assertEquals(Collections.singletonList("setImageMode BURST 16MP 20 2 0"), calls());
    }

    @Test
    public void theSameChoiceSendsNothingAndUndoRestoresThePreviousMode() {
        open();
        choose("Mode", "Video");
        assertEquals(Collections.emptyList(), calls());
        assertEquals("BANDIT-A1B", mHeader);

        // within video modes, undo sends the whole previous mode back
        choose("Recording settings", "Size and frame rate", "720p");
        assertEquals(Collections.singletonList("setVideoMode NORMAL RES_HD FPS_30 wide 0 0"), calls());
        mCamera.setVideoMode(videoMode("NORMAL", "RES_HD", "FPS_30", "wide", 0, 0));
        reply();
        assertTrue(mUndoShown);
        mPresenter.resetToPreviousSetting();
        assertEquals(Collections.singletonList("setVideoMode NORMAL RES_FHD FPS_30 wide 0 0"), calls());

        // from a photo mode back to video, it switches modes
        choose("Mode", "Single photo");
        assertEquals(Collections.singletonList("switchToImageMode SINGLE"), calls());
        mCamera.switchMode(Collections.singletonMap("image_mode", "SINGLE"));
        reply();
        assertEquals(CameraSettingsMode.PHOTO, mModeShown.getMode());
        mPresenter.resetToPreviousSetting();
        assertEquals(Collections.singletonList("switchToVideoMode NORMAL"), calls());
        // after the undo prompt closed, nothing is left to undo
        mPresenter.undoDialogDismissed();
        mPresenter.resetToPreviousSetting();
        assertEquals(Collections.emptyList(), calls());
    }

    @Test
    public void anUnchangedReplyKeepsTheListAndAnUnknownModeIsRefused() {
        open();
        reply();
        choose("Sensors");
        List<String> sensors = rows();
        // a reply like the last one leaves the user where they are
        reply();
        assertEquals(sensors, rows());
        assertEquals("Back", mHeader);

        // the camera in a mode this app does not know
        Map<String, Object> settings = mCamera.settingsJson();
        settings.put("video_mode", videoMode("HYPERLAPSE", "RES_FHD", "FPS_30", "wide", 0, 0));
        EventBus.getDefault().post(new SettingsEvent(settings(settings), AbstractCameraApiResponseEvent.State.OK, 200));
        assertTrue(mUnknownModeShown);
        assertEquals("BANDIT-A1B", mHeader);
        assertFalse(mList.get(1).isEnabled());
        assertFalse(mList.get(2).isEnabled());
        // its mode list still switches to a known mode
        choose("Mode", "Video");
        assertEquals(Collections.singletonList("switchToVideoMode NORMAL"), calls());
    }

    @Test
    public void microphoneScenesAndRotationAreOfferedOnlyByACameraThatHasThem() {
        open();
        // rotation, as the camera's settings at connection tell it, before any reply
        choose("Recording image", "Image rotation");
        assertEquals(Collections.singletonList("setImageRotation true"), calls());
        mPresenter.goBack();
        choose("Sensors", "Microphone", "Internal microphone");
        assertEquals(Collections.emptyList(), calls());
        choose("External microphone");
        assertTrue(mMicrophoneDialogShown);
        assertEquals(Collections.emptyList(), calls());
        mPresenter.externalMicrophoneConfirmed();
        assertEquals(Collections.singletonList("setExternalMicEnabled true"), calls());
        mPresenter.detachView();
        CameraSession.reset();

        // an older camera: no external microphone and no scenes
        mCamera.setRevision(0);
        open();
        choose("Sensors");
        assertEquals("Microphone | Not available in this mode (disabled)", rows().get(2));
        mPresenter.goBack();
        choose("Recording image");
        assertEquals("Scene | Not available in this mode (disabled)", rows().get(0));
        assertEquals(Collections.emptyList(), calls());
    }

    // ---- the view

    private CameraSettingsMode mModeShown;

    @Override
    public void setSettingsList(ArrayList<CameraSettingsItem> menuItems) {
        mList = menuItems;
    }

    @Override
    public void setCameraMode(CameraSettingsMode mode, String settingName) {
        mModeShown = mode;
    }

    @Override
    public void showUndoAction() {
        mUndoShown = true;
    }

    @Override
    public void showUnknownModeDialog() {
        mUnknownModeShown = true;
    }

    @Override
    public void showExternalMicrophoneDialogFragment() {
        mMicrophoneDialogShown = true;
    }

    @Override
    public void refreshViewFinderIcons() {
    }

    @Override
    public void setSettingsHeader(boolean visibility, String valueLabel) {
        mHeader = valueLabel;
    }
}
