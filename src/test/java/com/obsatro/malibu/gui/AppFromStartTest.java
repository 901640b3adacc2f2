/*
 * Runs the whole app from its launcher activity through pairing, the first-time-use slides, the
 * home drawer, connection loss, the rating prompt and a search cancelled with back. Each session's
 * starting state is set beforehand: knownCamera or preferences give a paired camera and earlier
 * rating counts, and onPhone with the temporary folder lets a second start find what the first
 * stored. Several tests run sessions one after another, each continuing from what the previous one
 * left. join turns a group of commands into one block for session.
 */
package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.obsatro.malibu.ratemyapp.RateMyApp;
import com.obsatro.malibu.ratemyapp.RateMyAppSession;
import com.obsatro.malibu.ratemyapp.SharedPrefsRateMyAppProvider;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app as a user runs it on the phone host: launched from its manifest's
 * launcher activity, driven by the host's commands against the camera stand-in, and checked on
 * what the screen shows.
 */
public class AppFromStartTest extends PhoneHostTestBase {
    /** The folder that keeps the phone between starts. */
    @Rule
    public TemporaryFolder mPhone = new TemporaryFolder();

    /**
     * With LazyApplication ON, Robolectric creates the application object only when it is first
     * used rather than before the test.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void pairingListsTheCameraAsksAgainAfterAWrongPinAndTheNextStartOpensHome() throws Exception {
        // The same folder is handed over again before the second start below, so that start sees
        // what this one stored.
        onPhone(mPhone.getRoot().toPath());
        // A wrong PIN is sent before the right one, so the retry title appears before pairing
        // completes.
        String screen = session(join("tap ALLOW", "allow", "wait 3", "tap welcome_skip", "tap YES", "wait 1",
                "tap terms_conditions_accept_button", "wait 1", "tap tap_to_connect_container", "wait 4", "screen",
                "tap " + CAMERA), pin("00000000"), join("wait 6", "screen"), pin(PIN), join("wait 8", "screen"));

        assertShows(screen, "started activity com.obsatro.malibu.gui.IntroActivity");
        assertShows(screen, "started activity com.obsatro.malibu.gui.WelcomeActivity");
        assertShows(screen, "watch_name TextView \"" + CAMERA + "\"");
        assertShows(screen, "pin_fragment_title TextView \"Wrong PIN. Try again.\"");
        assertShows(screen, "pairing_title TextView \"Ready to go\"");
        // The paired camera is recorded, which the second start relies on to skip intro and
        // pairing.
        assertTrue(MalibuSharedPreferences.isPreviouslyConnectedCamera(CAMERA));
        // The start stored what the phone's codecs accept (up to 1080p30 and 720p60) for this build
        DeviceTranscodingOptions stored = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();
        assertTrue(stored.isSameAsCurrentDeviceBuild());
        assertEquals("[HD30_TO_HD30, HD30_TO_HD60, HD30_TO_FHD30, HD60_TO_HD60, HD60_TO_HD30, HD60_TO_FHD30, FHD30_TO_FHD30, "
                + "FHD30_TO_HD30, FHD30_TO_HD60]", stored.getTranscodingOptions().toString());
        // HD60 maps to HD60_TO_HD60 from the list above. HD120 is the source of no stored option,
        // so its lookup below returns null.
        assertEquals(TranscodingOption.HD60_TO_HD60,
                DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD60));
        assertNull(DeviceTranscodingUtil.getBestTranscodingOption(stored.getTranscodingOptions(), VideoQuality.HD120));

        // The app started again on the same phone, with the camera in range
        onPhone(mPhone.getRoot().toPath());
        String next = session("until " + HOME, "wait 2", "screen");

        // The whole second transcript is searched, so neither activity may start at any point in
        // it.
        assertNotShown(next, "IntroActivity");
        assertNotShown(next, "PairingActivity");
        assertShows(next, "list_header_title_view TextView \"" + CAMERA + "\"");
    }

    @Test
    public void firstTimeUseSlidesEndInHome() throws Exception {
        // A camera paired before, on a phone that forgot it: pairing leads to the slides
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        // With the terms accepted and the camera already listed, the session goes straight to
        // tap-to-connect without the welcome steps.
        MalibuSharedPreferences.addConnectedCameraToList(CAMERA);

        // Screens are taken on the first slide, after one swipe and after three swipes; GOT IT
        // then closes the slides.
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
        // One block per drawer page: open the menu, tap the page's item, wait, and capture the
        // screen.
        StringBuilder pages = new StringBuilder();
        for (String page : new String[] {"videos", "photos", "highlights", "my_story", "preferences",
                "camera_status", "viewfinder"}) {
            pages.append(join("tap actionbar_menu_button", "wait 1", "tap application_menu_" + page, "wait 2", "screen"));
        }

        // After the pages, back asks to exit and the positive button confirms it.
        String screen = session(join("tap ALLOW", "allow", "wait 8", "tap OK"), pages.toString(),
                join("back", "tap dialogfragment_positive_button", "wait 3"));

        // Only these four titles are checked across the seven pages.
        for (String title : new String[] {"LIBRARY", "CREATE A STORY", "SETTINGS", "CAMERA STATUS"}) {
            assertShows(screen, "action_bar_title_label TTLabel \"" + title + "\"");
        }
        assertShows(screen, "tapped item 2 of left_drawer");
        assertShows(screen, "finished activity com.obsatro.malibu.gui.HomeActivity\n  - the app has no activity left");
        // The default EventBus keeps the last sticky CameraStateChangedEvent posted, so its state
        // shows that the exit ended disconnected.
        assertTrue(EventBus.getDefault().getStickyEvent(CameraStateChangedEvent.class).getNewState()
                == CameraState.DISCONNECTED);
    }

    @Test
    public void aLostCameraCanBeRemovedForPairing() throws Exception {
        knownCamera();

        // Turning Wi-Fi off brings the connection-lost dialog. Its negative button removes the
        // camera and opens pairing.
        String screen = session("tap ALLOW", "allow", "wait 8", "tap OK", "wifi off", "wait 5", "screen",
                "tap dialogfragment_negative_button", "wait 2", "screen");

        assertShows(screen, "dialogfragment_title TextView \"Connection lost\"");
        assertShows(screen, "started activity com.obsatro.malibu.gui.PairingActivity");
        assertShows(screen, "tap_to_connect_body TextView \"Tap to connect to the camera.\"");
    }

    @Test
    public void aStartAfterTheCountedConnectionsAndSharesAsksForARatingWhoseButtonsLeadOn() throws Exception {
        // As earlier starts left the phone: a camera paired, four starts that reached home, five stories shared
        knownCamera();
        // The counts saved here are what the fifth start begins with.
        RateMyApp counts = new RateMyApp();
        counts.setNumOfConnections(4);
        counts.setNumOfShares(5);
        MalibuSharedPreferences.updateRateMyApp(counts);
        String prompt = "dialogfragment_title TextView \"Enjoying this app?\"";

        // The fifth start to home; the camera is lost there and removed, and Wi-Fi is back on
        String fifth = session("tap ALLOW", "allow", "until " + HOME, "wifi off", "wait 5",
                "tap dialogfragment_negative_button", "wifi on", "wait 2", "screen");
        // The next start opens pairing, which asks: no, then feedback by e-mail
        String feedback = session("wait 2", "screen", "tap dialogfragment_negative_button", "wait 1", "screen",
                "tap dialogfragment_positive_button", "wait 1");
        // Asked again (as ten connections and ten shares leave it): yes, then not now; yes, then to the store
        RateMyAppSession rate = new RateMyAppSession(new SharedPrefsRateMyAppProvider());
        // Marks the next start as rate time directly, instead of raising the counts to ten.
        rate.setIsRateTime(true);
        String notNow = session("wait 2", "tap dialogfragment_positive_button", "wait 1", "screen",
                "tap dialogfragment_negative_button", "wait 1", "screen");
        // Set again before the last session, so the prompt shows once more.
        rate.setIsRateTime(true);
        // The positive button is tapped twice: yes, then on to the store.
        String rated = session("wait 2", "tap dialogfragment_positive_button", "wait 1",
                "tap dialogfragment_positive_button", "wait 1");

        assertShows(fifth, "tap_to_connect_body TextView");
        // The fifth start reached home, but the prompt only appears on the start after it.
        assertNotShown(fifth, prompt);
        assertShows(feedback, prompt);
        assertShows(feedback, "dialogfragment_title TextView \"Leave feedback\"");
        assertShows(feedback, "act=android.intent.action.SENDTO dat=mailto: (has extras) } (standin.mail)");
        assertShows(feedback, "android.intent.extra.EMAIL=[feedback@vendor.example]");
        assertShows(notNow, "dialogfragment_title TextView \"Rate the app\"");
        // Only the part after the not-now tap is searched, so no dialog title may follow it.
        assertNotShown(notNow.substring(notNow.indexOf("> tap dialogfragment_negative_button")), "dialogfragment_title");
        assertNotShown(notNow, "not followed");
        // The store intent's data is the link constant from PairingActivity.
        assertShows(rated, "(standin.store)\n      data=" + PairingActivity.GOOGLE_PLAY_BANDIT_LINK);
        assertTrue(rate.isAppRated());
    }

    @Test
    public void backWhileSearchingStaysOnTapToConnect() throws Exception {
        // The camera is off when connect is tapped, so the search finds nothing. Back leaves the
        // search, and the camera comes on only afterwards.
        String screen = session(join("tap ALLOW", "allow", "wait 3", "tap welcome_skip", "tap YES", "wait 1",
                "tap terms_conditions_accept_button", "wait 1", "camera off", "tap tap_to_connect_container", "wait 2",
                "screen", "back", "camera on", "wait 10", "screen"));

        // Only the transcript from the last screen on is checked, after the camera has been on for
        // ten seconds.
        int last = screen.lastIndexOf("> screen");
        String end = screen.substring(last);
        // The whole transcript is the failure message.
        assertTrue(screen, end.contains("tap_to_connect_body TextView"));
        assertFalse(screen, end.contains("watch_name TextView"));
    }

    /**
     * join("a", "b") gives "a\nb\n". The trailing newline keeps blocks appended one after another,
     * as the drawer pages are, as separate commands.
     */
    private static String join(String... commands) {
        return String.join("\n", commands) + "\n";
    }
}
