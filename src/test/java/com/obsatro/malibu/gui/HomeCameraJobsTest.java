/*
 * Drives home-screen work with a camera paired before: viewfinder frames and status, recording,
 * tagging and photo mode, every video setting, the camera status page and the camera's alerts.
 * Assertions read both the session transcript and mCamera's state, such as its videos, images and
 * settingsJson groups. Before each test, setUp pairs the camera and sets its viewfinder port.
 * Tests that need a small card or a low battery set System properties and call restartCamera, and
 * the @After method clears those properties again.
 */
package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.camera.CameraStandIn;
import standin.camera.CameraState;

/**
 * From the app's start on the phone host with a camera paired before: the viewfinder, the
 * remote control, the video settings, the camera status page and the camera's
 * notifications on the screens, against the camera stand-in.
 */
public class HomeCameraJobsTest extends PhoneHostTestBase {
    /** The start reconnects the camera and opens home; an update alert that may show is closed. */
    private static final String TO_HOME = "tap ALLOW\nallow\nuntil " + HOME + "\nwait 3\ntap OK\nwait 1";
    /** A frame of the stand-in's viewfinder stream, handed to the renderer. */
    private static final String FRAME = "viewFinderSurfaceView ViewfinderGLSurfaceView frame 320x180";

    @Before
    public void setUp() {
        // Pairs the camera before each session, so TO_HOME can reconnect and open home without
        // pairing.
        knownCamera();
        // The app listens for the viewfinder on a free port (other phones may run here)
        mCamera.getState().setViewfinderStreamingPort(0);
    }

    @After
    public void clearCameraProperties() {
        // Cleared after every test so that a camera started later does not pick up the card or
        // battery set here.
        System.clearProperty("camera.card.mb");
        System.clearProperty("camera.battery");
    }

    /** A new camera, as the properties set now describe it. */
    private void restartCamera() throws Exception {
        // The old camera is stopped before a new one starts; the new one reads the properties set
        // at that moment.
        mCamera.stop();
        mCamera = CameraStandIn.start();
        // The new camera's state needs the free port again, because setUp set it only on the old
        // one.
        mCamera.getState().setViewfinderStreamingPort(0);
    }

    private Map<?, ?> cameraSetting(String key) {
        // Returns one group of the camera's settings. For example,
        // cameraSetting("video_mode").get("mode") gives "NORMAL" after the switch back to video. A
        // value under the key that is not a map makes the cast throw.
        return (Map<?, ?>) mCamera.getState().settingsJson().get(key);
    }

    @Test
    public void viewfinderShowsTheCamerasFramesTheRecordTimerAndThePolledStatus() throws Exception {
        // Recording starts, is captured running after three seconds, then stops. The six-second
        // wait lets a status poll after the recording report the battery.
        String screen = session(TO_HOME, "until " + FRAME, "screen", "tap record_button", "wait 3", "screen",
                "tap record_button", "wait 6", "screen");

        assertShows(screen, FRAME);
        assertShows(screen, "status_indicator_battery_text TTLabel \"80%\"");
        // Only the prefix is matched, so any time within the first ten seconds passes.
        assertShows(screen, "record_button_timer_label QuantityLabelCTime \"0:0");
        // The recording took a percent of the battery, which the next status poll shows
        assertShows(screen, "status_indicator_battery_text TTLabel \"79%\"");
    }

    @Test
    public void recordTagPhotoAndModeSwitchReachTheCameraAndComeBack() throws Exception {
        // Counts are taken before the session, so the checks below measure growth from whatever
        // the camera starts with.
        CameraState camera = mCamera.getState();
        int videos = camera.getVideos().size();
        int images = camera.getImages().size();

        // The action-bar tap comes while recording, between the two record taps, and gives the new
        // video its highlight.
        String screen = session(TO_HOME, "tap record_button", "wait 2", "screen", "tap actionbar_right_menu_button",
                "wait 1", "tap record_button", "until New video recorded", "tap Mode", "tap Single photo", "wait 2",
                "tap record_button", "until New photo taken", "screen", "tap Mode", "tap Video", "wait 2", "screen");

        // Matched in the screen captured while the recording runs.
        assertShows(screen, "actionbar_menu_button_badge ActionBarMenuButtonBadge [disabled]");
        assertShows(screen, "snackbar_text TextView \"New video recorded\"");
        assertEquals(videos + 1, camera.getVideos().size());
        // The new video is appended, so it sits at the index given by the old count.
        assertEquals(1, camera.getVideos().get(videos).highlights.size());
        assertShows(screen, "txt_subtext TTLabel \"Single photo\"");
        assertShows(screen, "snackbar_text TextView \"New photo taken\"");
        assertEquals(images + 1, camera.getImages().size());
        // Switching back to Video sets the camera's mode to NORMAL.
        assertEquals("NORMAL", cameraSetting("video_mode").get("mode"));
        assertShows(screen, "txt_title_text TTLabel \"Mode\"\n            txt_subtext TTLabel \"Video\"");
    }

    @Test
    public void everyVideoSettingIsSetOnTheCameraAndTheListShowsIt() throws Exception {
        // Each block changes settings and then captures the list. The mode list is swiped up
        // before Time lapse and Continuous photos are tapped.
        String screen = session(TO_HOME, "tap Recording settings", "tap Size and frame rate", "tap 720p", "wait 2",
                "tap Recording settings", "tap Angle of view", "tap Normal", "wait 2", "screen",
                "tap Mode", "tap Slow motion", "wait 2", "tap Recording settings", "tap Size and slow motion",
                "tap 4x slow motion", "wait 2", "screen",
                "tap Mode", "swipe up video_settings_list_view", "wait 1", "tap Time lapse", "wait 2",
                "tap Recording settings", "tap Interval", "tap 10 sec interval", "wait 2", "screen",
                "tap Mode", "swipe up video_settings_list_view", "wait 1", "tap Continuous photos", "wait 2",
                "tap Recording settings", "tap Photo size", "tap 8MP", "wait 2", "screen",
                "tap Recording image", "tap Scene", "tap Low light", "wait 2", "tap Recording image",
                "tap Image rotation", "wait 2", "screen", "back",
                "tap Sensors", "tap list_item_switch", "tap TURN OFF", "wait 2", "tap Microphone",
                "tap External microphone", "tap EXTERNAL", "wait 2", "screen");

        assertShows(screen, "txt_subtext TTLabel \"720p, 30fps, Normal\"");
        assertShows(screen, "txt_subtext TTLabel \"720p, 4x Slow motion, Wide\"");
        assertShows(screen, "txt_subtext TTLabel \"1080p, 10 second interval\"");
        assertEquals("8MP", cameraSetting("image_mode").get("resolution"));
        assertShows(screen, "txt_subtext TTLabel \"8MP, ");
        // Low light in the app is NIGHT in the camera's scene group.
        assertEquals("NIGHT", cameraSetting("scene").get("mode"));
        // One tap on Image rotation, with no choice after it, leaves it Upside down.
        assertShows(screen, "txt_title_text TTLabel \"Image rotation\"\n            txt_subtext TTLabel \"Upside down\"");
        // The sensors switch and TURN OFF clear GPS on the camera, and the list shows Off.
        assertEquals(false, cameraSetting("camera").get("gps_enabled"));
        assertShows(screen, "txt_title_text TTLabel \"GPS\"\n            txt_subtext TTLabel \"Off\"");
        assertEquals(true, cameraSetting("camera").get("external_mic_enabled"));
        assertShows(screen, "txt_subtext TTLabel \"External microphone\"");
    }

    @Test
    public void cameraStatusPageShowsTheCamera() throws Exception {
        // A screen of home comes first, then the status page is opened from the drawer.
        String screen = session(TO_HOME, "screen", "tap actionbar_menu_button", "wait 1",
                "tap application_menu_camera_status", "wait 2", "screen");

        assertShows(screen, "action_bar_title_label TTLabel \"CAMERA STATUS\"");
        assertShows(screen, "camera_status_name TextView \"BANDIT-A1B\"");
        assertShows(screen, "two_line_item_subtitle TextView \"SNA1B00417\"");
        assertShows(screen, "two_line_item_subtitle TextView \"Version 1.2.3\"");
        // Battery and storage left show on the viewfinder's status indicator
        assertShows(screen, "status_indicator_sdcard_text TTLabel \" 2:47h\"");
    }

    @Test
    public void cameraNotificationsShowOnTheScreens() throws Exception {
        // A card with ten minutes of video left
        System.setProperty("camera.card.mb", "2400");
        // The new camera starts with the card size set just above.
        restartCamera();
        // Opens the drawer and captures its item counts; used three times below.
        String drawer = "tap actionbar_menu_button\nwait 1\nscreen";
        // The videos page is listed once, and the exit dialog that back brings up is cancelled.
        // Then a tagged recording and a single photo each end at the full-card alert.
        String full = session(TO_HOME, drawer, "tap application_menu_videos", "wait 3", drawer,
                "tap application_menu_viewfinder", "wait 1", "back", "screen", "tap CANCEL", "tap record_button", "wait 2",
                "tap actionbar_right_menu_button", "wait 1", "tap record_button", "until Memory card full", "screen",
                "tap OK", "tap Mode", "tap Single photo", "wait 2", "tap record_button", "until Memory card full",
                "screen", "tap OK", drawer);
        // A battery that a recording empties
        System.setProperty("camera.battery", "6");
        // The card property is cleared, so only the battery property applies to the next camera.
        System.clearProperty("camera.card.mb");
        restartCamera();
        // After the recording stops, the session waits for the low-battery alert and then for the
        // connection loss.
        String empty = session(TO_HOME, "tap record_button", "wait 2", "tap record_button", "until Battery low",
                "until Connection lost");

        // The library read, a recording with a tag, a photo
        String[] steps = full.split("> tap application_menu_viewfinder\n|> tap Single photo\n");
        // full was split at the two command echoes into the part before the viewfinder, the part
        // up to photo mode and the part after. Three parts means each echo appears exactly once.
        assertEquals(3, steps.length);
        assertShows(steps[0], "\"VIDEOS\"\n          txt_drawer_item_count TextView \"4\"");
        assertShows(steps[0], "\"HIGHLIGHTS\"\n          txt_drawer_item_count TextView \"6\"");
        // The exit dialog, declined
        assertShows(steps[1], "alert_message TextView \"Close the app and disconnect from the camera?\"");
        assertShows(steps[1], "snackbar_text TextView \"New video recorded\"");
        assertShows(steps[1], "dialogfragment_title TextView \"Memory card full\"");
        assertShows(steps[2], "snackbar_text TextView \"New photo taken\"");
        assertShows(steps[2], "dialogfragment_title TextView \"Memory card full\"");
        // The new video with its highlight, and the photo
        assertShows(steps[2], "\"VIDEOS\"\n          txt_drawer_item_count TextView \"5\"");
        // Seven highlights is one more than the six of the first part, and five videos one more
        // than its four.
        assertShows(steps[2], "\"HIGHLIGHTS\"\n          txt_drawer_item_count TextView \"7\"");
        assertShows(steps[2], "\"PHOTOS\"\n          txt_drawer_item_count TextView \"13\"");
        assertShows(empty, "dialogfragment_title TextView \"Battery low\"");
        // The camera shut down: its Wi-Fi left the phone's range
        assertShows(empty.substring(empty.indexOf("\"Battery low\"")),
                "dialogfragment_title TextView \"Connection lost\"");
    }
}
