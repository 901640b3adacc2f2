package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.camera.CameraService;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.api.command.StopRecordingCommand;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.camera.video.BitmapDrawObject;
import com.obsatro.camera.viewfinder.Viewfinder;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.fragment.ViewfinderFragment;
import com.obsatro.malibu.model.CameraSettingsItem;
import com.obsatro.malibu.viewkit.TTRecordButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/**
 * The viewfinder, remote control, video settings, camera status and camera notifications (J9,
 * J10, J11, J12, J27) through HomeActivity and its pages, with CameraService connected to the
 * camera stand-in as pairing leaves it. The camera's card holds ten minutes more of video, so a
 * recording or photo leaves its memory low.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeCameraJobsTest {
    private static final String PIN = System.getProperty("camera.pin", "12345678");
    private static final Duration FRAME = Duration.ofMillis(16);

    private CameraStandIn mStandIn;
    private ServiceController<CameraService> mService;
    private ActivityController<HomeActivity> mController;
    private HomeActivity mHome;
    private Collection<Camera> mCameras;
    private Bitmap mFrame;
    private final List<String> mHandlerFailures = new ArrayList<>();

    /** A screen's event handler that throws has failed, though the event bus goes on. */
    public void onEvent(SubscriberExceptionEvent event) {
        mHandlerFailures.add(event.causingSubscriber + " on " + event.causingEvent + ": " + event.throwable);
    }

    public void onEvent(Collection<Camera> cameras) {
        mCameras = cameras;
    }

    @Before
    public void setUp() throws Exception {
        // a new process: a new event bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the display draws a frame each 16 ms of the clock, so animations take their time
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.setProperty("camera.card.mb", "2400");
        mStandIn = CameraStandIn.start();
        // the phone's viewfinder receiver takes a free port, which the app sends the camera
        mStandIn.getState().setViewfinderStreamingPort(0);
        EventBus.getDefault().register(this);
        mService = Robolectric.buildService(CameraService.class).create();
        EventBus.getDefault().post(CameraDiscoveryCommand.START);
        await("discovery", () -> mCameras != null);
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        Camera camera = mCameras.iterator().next();
        camera.setPreSharedKey(PIN);
        CameraConnectionCommand connect = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        connect.setCamera(camera);
        EventBus.getDefault().postSticky(connect);
        await("connection", () -> {
            CameraStateChangedEvent state = EventBus.getDefault().getStickyEvent(CameraStateChangedEvent.class);
            return state != null && state.getNewState() == CameraState.CONNECTED;
        });
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        mHome = mController.get();
        await("the viewfinder", () -> mStandIn.getState().isViewfinderActive()
                && mStandIn.getState().getViewfinderPort() == viewfinder().getPort());
    }

    @After
    public void tearDown() throws InterruptedException {
        mController.pause().stop().destroy();
        mService.destroy();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
        System.clearProperty("camera.card.mb");
        // the last frames received finish decoding on their threads
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), mHandlerFailures);
    }

    /**
     * Runs the main looper, a frame of its clock at a time, until the condition holds; the
     * display draws each frame, so that views animating while they draw (the drawer) move on.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            View screen = mHome == null ? null : mHome.getWindow().getDecorView();
            // a frame draws what its layout pass laid out
            if (screen != null && screen.getWidth() > 0 && !screen.isLayoutRequested()) {
                if (mFrame == null) {
                    mFrame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                }
                screen.draw(new Canvas(mFrame));
            }
            Thread.sleep(5);
        }
    }

    private ViewfinderFragment page() {
        return (ViewfinderFragment) mHome.getViewPagerFragment(HomeActivity.FRAGMENT_VIEWFINDER);
    }

    private Viewfinder viewfinder() {
        return ReflectionHelpers.getField(page(), "mViewfinder");
    }

    private <T extends View> T view(int id) {
        return mHome.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The subtitle a two-line item shows. */
    private String subtitle(int id) {
        return ((TextView) ReflectionHelpers.getField(view(id), "mSubtitle")).getText().toString();
    }

    private TTRecordButton recordButton() {
        return view(R.id.record_button);
    }

    private String snackbar() {
        TextView snackbar = view(R.id.snackbar_text);
        return snackbar == null ? "" : snackbar.getText().toString();
    }

    /** The title of the alert showing, or "". */
    private String alert() {
        DialogFragment alert = (DialogFragment) mHome.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        return alert == null || alert.getDialog() == null || !alert.getDialog().isShowing() ? ""
                : ((TextView) alert.getDialog().findViewById(R.id.dialogfragment_title)).getText().toString();
    }

    private void tapDialogButton(String tag, int buttonId) throws InterruptedException {
        await(tag, () -> mHome.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) mHome.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(buttonId).performClick();
    }

    /** The settings list's rows, "title | subtitle" each. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) view(R.id.video_settings_list_view)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CameraSettingsItem item = (CameraSettingsItem) adapter.getItem(i);
            rows.add(item.getTitle() + " | " + item.getSubtitle());
        }
        return rows;
    }

    /** Taps the rows of the settings list with these titles, one after the other. */
    private void choose(String... titles) throws InterruptedException {
        for (String title : titles) {
            ListView list = view(R.id.video_settings_list_view);
            await("the row " + title + " in " + rows(), () -> {
                for (String row : rows()) {
                    if (row.startsWith(title + " | ")) {
                        return true;
                    }
                }
                return false;
            });
            int position = 0;
            while (!rows().get(position).startsWith(title + " | ")) {
                position++;
            }
            assertTrue(title + " is enabled", list.getAdapter().isEnabled(position));
            list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        }
    }

    /** The settings list's row on the screen with this title. */
    private View rowView(String title) throws InterruptedException {
        ListView list = view(R.id.video_settings_list_view);
        View[] row = new View[1];
        await("the row " + title + " on the screen", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView rowTitle = list.getChildAt(i).findViewById(R.id.txt_title_text);
                if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private void awaitRow(String row) throws InterruptedException {
        await(row + " in " + rows(), () -> rows().contains(row));
    }

    private Map<String, Object> cameraSettings(String key) {
        return (Map<String, Object>) mStandIn.getState().settingsJson().get(key);
    }

    private void openDrawer() throws InterruptedException {
        view(R.id.actionbar_menu_button_badge).performClick();
        await("the drawer open", mHome::isMenuOpened);
    }

    /** Taps an item of the drawer, which is open. */
    private void tapDrawerItem(int itemId) {
        View item = view(itemId);
        ListView menu = (ListView) item.getParent();
        menu.performItemClick(item, menu.getPositionForView(item), 0);
    }

    /** The counts the drawer shows on videos, highlights and photos when it opens: "5/4/13". */
    private String drawerCounts() throws InterruptedException {
        openDrawer();
        String counts = "";
        for (int itemId : new int[] {R.id.application_menu_videos, R.id.application_menu_highlights,
                R.id.application_menu_photos}) {
            counts += (counts.isEmpty() ? "" : "/") + ((TextView) view(itemId).findViewById(R.id.txt_drawer_item_count)).getText();
        }
        mHome.closeMenu();
        await("the drawer closed", () -> !((DrawerLayout) view(R.id.drawer_layout)).isDrawerVisible(Gravity.START));
        return counts;
    }

    private void awaitDrawerCounts(String counts) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 20 && !shown.equals(counts); i++) {
            shown = drawerCounts();
        }
        assertEquals(counts, shown);
    }

    @Test
    public void viewfinderShowsTheCamerasFramesItsStatusAndTheRecordTimer() throws Exception {
        // frames reach the renderer, and the picture takes the first frame's shape
        await("a frame", () -> view(R.id.viewfinder_content).getVisibility() == View.VISIBLE);
        Object renderer = ReflectionHelpers.getField(view(R.id.viewFinderSurfaceView), "mGlRenderer");
        BitmapDrawObject frame = ReflectionHelpers.getField(renderer, "mQueuedBitmapDrawObject");
        Bitmap picture = frame.getBitmap();
        assertTrue(picture.getWidth() > picture.getHeight());
        // the status: battery, video time left on the card, GPS
        await("the status", () -> text(R.id.status_indicator_battery_text).equals("80%"));
        assertEquals(" 0:10h", text(R.id.status_indicator_sdcard_text));
        ImageView gps = view(R.id.status_indicator_gps_image);
        assertEquals(R.drawable.ic_status_gps_3, shadowOf(gps.getDrawable()).getCreatedFromResId());

        // while recording, the frames' time runs the record button's timer
        recordButton().performClick();
        await("the timer", () -> String.valueOf((Object) ReflectionHelpers.getField(
                view(R.id.record_button_timer_label), "mValueText")).matches("0:0[1-9]"));
        assertEquals(TTRecordButton.RecordButtonState.ACTIVE, recordButton().state);
        recordButton().performClick();
        await("the stop", () -> recordButton().state == TTRecordButton.RecordButtonState.DEFAULT);

        // status is polled: the camera loses its GPS fix, which shows at the next poll
        mStandIn.getState().setCameraSettings(Collections.singletonMap("gps_enabled", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        await("the GPS without fix", () -> shadowOf(gps.getDrawable()).getCreatedFromResId() == R.drawable.ic_status_gps_nosignal);

        // the connection is lost and comes back: the viewfinder stops and starts again
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        await("the viewfinder stopped", () -> !viewfinder().isRunning());
        wifi.setWifiEnabled(true);
        await("Wi-Fi on", wifi::isWifiEnabled);
        // home reconnects to the last camera when a scan finds it (the phone host's radio does not
        // scan while it was off): the command it sends
        CameraConnectionCommand reconnect = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        reconnect.setCamera(CameraSharedPreferences.getLastConnectedCamera());
        EventBus.getDefault().postSticky(reconnect);
        await("the viewfinder again", () -> viewfinder().isRunning() && mStandIn.getState().isViewfinderActive());
    }

    @Test
    public void recordTagPhotoAndModeSwitchReachTheCamera() throws Exception {
        int videos = mStandIn.getState().getVideos().size();
        recordButton().performClick();
        await("recording", () -> recordButton().state == TTRecordButton.RecordButtonState.ACTIVE);
        assertTrue(mStandIn.getState().isRecording());
        assertFalse("the menu is locked", mHome.isMenuEnabled());
        assertFalse("settings are locked", ((ListView) view(R.id.video_settings_list_view)).getAdapter().isEnabled(0));
        // a highlight tagged while recording: the camera confirms, the screen flashes
        view(R.id.actionbar_right_menu_button).performClick();
        await("the tag", () -> mStandIn.getState().getLog().contains("TAG_CREATED"));
        await("the flash", () -> view(R.id.captureView).getVisibility() == View.VISIBLE);
        recordButton().performClick();
        await("the new video", () -> snackbar().equals("New video recorded"));
        assertFalse(mStandIn.getState().isRecording());
        assertEquals(videos + 1, mStandIn.getState().getVideos().size());
        assertEquals(1, mStandIn.getState().getVideos().get(videos).highlights.size());
        assertTrue(mHome.isMenuEnabled());

        // a stop the camera refuses, as when it stopped itself meanwhile, leaves the screen as it is
        EventBus.getDefault().post(new StopRecordingCommand());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TTRecordButton.RecordButtonState.DEFAULT, recordButton().state);

        // to a photo mode and a photo, then back to video
        int images = mStandIn.getState().getImages().size();
        choose("Mode", "Single photo");
        awaitRow("Mode | Single photo");
        assertEquals("SINGLE", cameraSettings("image_mode").get("mode"));
        assertEquals(TTRecordButton.RecordButtonMode.PHOTO_SINGLE, recordButton().mode);
        recordButton().performClick();
        await("the photo", () -> snackbar().equals("New photo taken"));
        assertEquals(images + 1, mStandIn.getState().getImages().size());
        choose("Mode", "Video");
        awaitRow("Mode | Video");
        assertEquals("NORMAL", cameraSettings("video_mode").get("mode"));
        assertEquals(TTRecordButton.RecordButtonMode.VIDEO, recordButton().mode);
    }

    @Test
    public void everyVideoSettingIsSetOnTheCamera() throws Exception {
        choose("Recording settings", "Size and frame rate");
        assertEquals(6, rows().size());
        choose("720p");
        awaitRow("Recording settings | 720p, 30fps, Wide");
        assertEquals("RES_HD", cameraSettings("video_mode").get("resolution"));
        choose("Recording settings", "Angle of view", "Normal");
        awaitRow("Recording settings | 720p, 30fps, Normal");
        assertEquals("normal", cameraSettings("video_mode").get("field_of_view"));

        choose("Mode", "Slow motion", "Recording settings", "Size and slow motion");
        assertEquals("720p | 4x slow motion", rows().get(2));
        ListView list = view(R.id.video_settings_list_view);
        list.performItemClick(null, 2, 0);
        awaitRow("Recording settings | 720p, 4x Slow motion, Wide");
        assertEquals(4, cameraSettings("video_mode").get("slow_motion_rate"));

        choose("Mode", "Time lapse", "Recording settings", "Interval", "10 sec interval");
        awaitRow("Recording settings | 1080p, 10 second interval");
        assertEquals(10, cameraSettings("video_mode").get("interval_secs"));

        choose("Mode", "Burst", "Recording settings", "Burst length", "2 sec");
        awaitRow("Recording settings | 16MP, 2 sec");
        assertEquals(20, cameraSettings("image_mode").get("count"));
        choose("Mode", "Continuous photos", "Recording settings", "Photo size", "8MP");
        awaitRow("Recording settings | 8MP, 5 sec interval");
        assertEquals("8MP", cameraSettings("image_mode").get("resolution"));

        choose("Recording image", "Scene", "Low light");
        awaitRow("Recording image | Low light");
        assertEquals("NIGHT", ((Map<?, ?>) mStandIn.getState().settingsJson().get("scene")).get("mode"));
        choose("Recording image", "Image rotation");
        awaitRow("Image rotation | Upside down");
        assertEquals(true, cameraSettings("camera").get("image_rotation_enabled"));
        view(R.id.video_settings_header).performClick();

        // turning GPS off asks first; the microphone is chosen in a dialog
        choose("Sensors");
        rowView("GPS").findViewById(R.id.list_item_switch).performClick();
        tapDialogButton("GpsDialogFragment", R.id.dialogfragment_positive_button);
        await("GPS off on the camera", () -> Boolean.FALSE.equals(cameraSettings("camera").get("gps_enabled")));
        awaitRow("GPS | Off");
        choose("Microphone", "External microphone");
        tapDialogButton("ExternalMicrophoneDialogFragment", R.id.dialogfragment_positive_button);
        awaitRow("Microphone | External microphone");
        assertEquals(true, cameraSettings("camera").get("external_mic_enabled"));
    }

    @Test
    public void cameraStatusPageShowsTheCamera() throws Exception {
        openDrawer();
        tapDrawerItem(R.id.application_menu_camera_status);
        await("the camera status page", () -> view(R.id.camera_status_name) != null);
        assertEquals("BANDIT-A1B", text(R.id.camera_status_name));
        assertEquals("SNA1B00417", subtitle(R.id.camera_status_product_id_item));
        assertEquals("Version 1.2.3", subtitle(R.id.camera_status_firmware_version_item));
    }

    @Test
    public void cameraNotificationsShowOnTheScreens() throws Exception {
        standin.camera.CameraState camera = mStandIn.getState();
        // the library, read from the camera, gives the drawer its counts
        openDrawer();
        tapDrawerItem(R.id.application_menu_videos);
        awaitDrawerCounts("4/6/12");

        // the camera's own button: recording starts, a tag, recording stops; the screen turns to
        // the viewfinder
        camera.startRecording();
        await("recording", () -> recordButton().state == TTRecordButton.RecordButtonState.ACTIVE);
        assertFalse(mHome.isMenuEnabled());
        camera.tagRecording();
        await("the flash", () -> view(R.id.captureView).getVisibility() == View.VISIBLE);
        camera.stopRecording();
        await("the new video", () -> snackbar().equals("New video recorded"));
        await("memory low", () -> alert().equals("Memory card full"));
        tapDialogButton("AlertDialogFragment", R.id.dialogfragment_positive_button);
        // a photo taken on the camera
        camera.switchMode(Collections.singletonMap("image_mode", "SINGLE"));
        camera.startRecording();
        // the library holds the new video, its highlight and the photo
        awaitDrawerCounts("5/7/13");

        // its battery runs out
        await("memory low again", () -> alert().equals("Memory card full"));
        tapDialogButton("AlertDialogFragment", R.id.dialogfragment_positive_button);
        camera.shutDown(true);
        await("battery low", () -> alert().equals("Battery low"));
    }
}
