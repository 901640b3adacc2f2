package com.obsatro.malibu.gui;

import static org.junit.Assert.assertTrue;

import com.obsatro.camera.CameraState;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.malibu.gui.firsttimeuse.FirstTimeUseSharedPrefs;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;
import standin.host.PhoneHost;

/**
 * The app as a user runs it on the phone host (J1, J6, J7, J8): launched from its manifest's
 * launcher activity, driven by the host's commands against the camera stand-in, and checked on
 * what the screen shows. (No web services run: the update jobs the start schedules fail quietly.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFromStartTest {
    private static final String CAMERA = System.getProperty("camera.ssid", "BANDIT-A1B");
    private static final String PIN = System.getProperty("camera.pin", "12345678");
    private static final String HOME = "started activity com.obsatro.malibu.gui.HomeActivity";

    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        // A new process: a new event bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        mCamera = CameraStandIn.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        mCamera.stop();
        EventBus.getDefault().removeAllStickyEvents();
        // The last viewfinder frames the app received finish decoding on their threads
        Thread.sleep(1000);
    }

    @Test
    public void startReconnectsTheKnownCameraAndOpensHome() throws Exception {
        knownCamera();

        String screen = session("tap ALLOW", "allow", "wait 8", "screen");

        assertShows(screen, "started service com.obsatro.camera.CameraService");
        assertShows(screen, HOME);
        assertShows(screen, "action_bar_title_label TTLabel \"VIEWFINDER\"");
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

    /** A camera this phone paired with before (its PIN kept), and has shown the slides for. */
    private static void knownCamera() {
        Camera camera = Camera.fromString("{\"mName\":\"" + CAMERA + "\"}");
        camera.setPreSharedKey(PIN);
        CameraSharedPreferences.setLastConnectedCamera(camera);
        MalibuSharedPreferences.addConnectedCameraToList(CAMERA);
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        FirstTimeUseSharedPrefs.setFirstTimeUseDone(true);
    }

    private static String pin(String digits) {
        StringBuilder taps = new StringBuilder();
        for (char digit : digits.toCharArray()) {
            taps.append("tap key_").append(digit).append('\n');
        }
        return taps.toString();
    }

    private static String join(String... commands) {
        return String.join("\n", commands) + "\n";
    }

    /** Launches the app on the phone host, runs the commands and returns what the host printed. */
    private static String session(String... commands) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(output, true, "UTF-8");
        PhoneHost.session(new BufferedReader(new StringReader(join(commands))), out, true);
        String screen = output.toString(StandardCharsets.UTF_8.name());
        System.out.println(screen);
        return screen;
    }

    private static void assertShows(String screen, String expected) {
        assertTrue("the phone host showed no '" + expected + "'", screen.contains(expected));
    }
}
