package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsatro.camera.CameraState;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.malibu.gui.firsttimeuse.FirstTimeUseSharedPrefs;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import de.greenrobot.event.EventBus;

import org.junit.Test;

/**
 * The app as a user runs it on the phone host (J1, J6, J7, J8, J29): launched from its manifest's
 * launcher activity, driven by the host's commands against the camera stand-in, and checked on
 * what the screen shows.
 */
public class AppFromStartTest extends PhoneHostTestBase {
    @Test
    public void startReconnectsTheKnownCameraAndOpensHome() throws Exception {
        knownCamera();

        String screen = session("tap ALLOW", "allow", "wait 8", "screen");

        assertShows(screen, "started service com.obsatro.camera.CameraService");
        assertShows(screen, HOME);
        assertShows(screen, "action_bar_title_label TTLabel \"VIEWFINDER\"");
        // J29: the start stored what the phone's codecs accept (up to 1080p30 and 720p60) for this build
        DeviceTranscodingOptions stored = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();
        assertTrue(stored.isSameAsCurrentDeviceBuild());
        assertEquals("[HD30_TO_HD30, HD30_TO_HD60, HD30_TO_FHD30, HD60_TO_HD60, HD60_TO_HD30, HD60_TO_FHD30, FHD30_TO_FHD30, "
                + "FHD30_TO_HD30, FHD30_TO_HD60]", stored.getTranscodingOptions().toString());
        assertEquals(TranscodingOption.HD60_TO_HD60,
                DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD60));
        assertNull(DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD120));
    }

    @Test
    public void pairingListsTheCameraAndAsksAgainAfterAWrongPin() throws Exception {
        String screen = session(join("tap ALLOW", "allow", "wait 3", "tap welcome_skip", "tap YES", "wait 1",
                "tap terms_conditions_accept_button", "wait 1", "tap tap_to_connect_container", "wait 4", "screen",
                "tap " + CAMERA), pin("00000000"), join("wait 6", "screen"), pin(PIN), join("wait 8", "screen"));

        assertShows(screen, "started activity com.obsatro.malibu.gui.IntroActivity");
        assertShows(screen, "started activity com.obsatro.malibu.gui.WelcomeActivity");
        assertShows(screen, "watch_name TextView \"" + CAMERA + "\"");
        assertShows(screen, "pin_fragment_title TextView \"Wrong PIN. Try again.\"");
        assertShows(screen, "pairing_title TextView \"Ready to go\"");
        assertTrue(MalibuSharedPreferences.isPreviouslyConnectedCamera(CAMERA));
    }

    @Test
    public void firstTimeUseSlidesEndInHome() throws Exception {
        // A camera paired before, on a phone that forgot it: pairing leads to the slides
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        MalibuSharedPreferences.addConnectedCameraToList(CAMERA);

        String screen = session(join("tap ALLOW", "allow", "wait 2", "tap tap_to_connect_container", "wait 4",
                "tap " + CAMERA), pin(PIN), join("wait 8", "screen", "swipe left", "wait 1", "screen", "swipe left",
                "wait 1", "swipe left", "wait 1", "screen", "tap GOT IT", "wait 3"));

        assertShows(screen, "ftu_title TextView \"Control the camera\"");
        assertShows(screen, "ftu_title TextView \"Mark highlights\"");
        assertShows(screen, "ftu_title TextView \"Make a story\"");
        assertShows(screen, HOME);
        assertTrue(FirstTimeUseSharedPrefs.isFirstTimeUseDone());
    }

    @Test
    public void homeDrawerOpensEachPageAndExitDisconnects() throws Exception {
        knownCamera();
        StringBuilder pages = new StringBuilder();
        for (String page : new String[] {"videos", "photos", "highlights", "my_story", "preferences",
                "camera_status", "viewfinder"}) {
            pages.append(join("tap actionbar_menu_button", "wait 1", "tap application_menu_" + page, "wait 2", "screen"));
        }

        String screen = session(join("tap ALLOW", "allow", "wait 8", "tap OK"), pages.toString(),
                join("back", "tap dialogfragment_positive_button", "wait 3"));

        for (String title : new String[] {"LIBRARY", "CREATE A STORY", "SETTINGS", "CAMERA STATUS"}) {
            assertShows(screen, "action_bar_title_label TTLabel \"" + title + "\"");
        }
        assertShows(screen, "tapped item 2 of left_drawer");
        assertShows(screen, "finished activity com.obsatro.malibu.gui.HomeActivity\n  - the app has no activity left");
        assertTrue(EventBus.getDefault().getStickyEvent(CameraStateChangedEvent.class).getNewState()
                == CameraState.DISCONNECTED);
    }

    @Test
    public void aLostCameraCanBeRemovedForPairing() throws Exception {
        knownCamera();

        String screen = session("tap ALLOW", "allow", "wait 8", "tap OK", "wifi off", "wait 5", "screen",
                "tap dialogfragment_negative_button", "wait 2", "screen");

        assertShows(screen, "dialogfragment_title TextView \"Connection lost\"");
        assertShows(screen, "started activity com.obsatro.malibu.gui.PairingActivity");
        assertShows(screen, "tap_to_connect_body TextView \"Tap to connect to the camera.\"");
    }

    private static String join(String... commands) {
        return String.join("\n", commands) + "\n";
    }
}
