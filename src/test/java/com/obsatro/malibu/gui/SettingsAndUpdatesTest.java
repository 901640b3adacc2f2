/*
 * Drives the app through scripted sessions on the phone host, each test first seeding a camera
 * paired before through knownCamera. It then checks the text the host printed, the preferences the
 * app saved, and what the camera and web services recorded. Scripts are the shared TO_HOME or
 * TO_SETTINGS prefix plus each test's own commands. Each "until" line holds the script until its
 * text has been printed after the command before it, so the order of commands sets what can be
 * asserted.
 */
package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * From the app's start on the phone host with a camera paired before: settings, the
 * firmware and GPS updates, service config and registration and the crash-report
 * consent, against the camera and web-services stand-ins.
 */
public class SettingsAndUpdatesTest extends PhoneHostTestBase {
    /** The start reconnects the camera and opens home; an update alert that may show is closed. */
    private static final String TO_HOME = "tap ALLOW\nallow\nuntil " + HOME + "\nwait 3\ntap OK";
    /**
     * Extends TO_HOME through the action bar menu into preferences, so each settings script starts
     * on the settings list.
     */
    private static final String TO_SETTINGS = TO_HOME
            + "\ntap actionbar_menu_button\nwait 1\ntap application_menu_preferences\nwait 1";

    @Test
    public void settingsPagesChangeTheAppSettingsAndShowTheCameraLicence() throws Exception {
        knownCamera();

        // Each "back" returns to the settings list before the next page is opened, and the "until"
        // lets the camera licence web view load first. Each "screen" prints the view tree the
        // assertions below search.
        String screen = session(TO_SETTINGS, "tap app_settings", "tap app_settings_radio_button_imperial",
                "tap app_settings_radio_button_medium_720p", "back", "tap data_settings",
                "tap camera_updates_data_settings_item", "tap wifi_or_mobile_data_radio_button", "back", "screen",
                "back", "tap help_us_improve", "tap help_us_improve_send_us_feedback_item", "back", "tap about",
                "screen", "tap your_information", "screen", "back", "tap open_source", "tap open_source_camera",
                "until local_webview WebView", "back", "tap open_source_mobile", "screen");

        assertTrue(MalibuSharedPreferences.isHighlightUnitsChoiceImperial());
        // The medium 720p radio button is expected to be stored as HD resolution at 30 frames per
        // second.
        assertEquals(new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30),
                MalibuSharedPreferences.getPrefferedVideoExportQualitySetting());
        // The Wi-Fi or mobile data choice is expected to be stored as network setting 1.
        assertEquals(1, FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting());
        // In the printed tree the subtitle line is indented under its title, so this matches the
        // subtitle shown right below the Camera updates title.
        assertShows(screen, "data_settings_item_title TextView \"Camera updates\"\n"
                + "      data_settings_item_subtitle TextView \"Wi-Fi or mobile data\"");
        // The feedback item is expected to launch a mailto intent.
        assertShows(screen, "dat=mailto: (has extras) } (standin.mail)");
        assertShows(screen, "android.intent.extra.EMAIL=[feedback@camera.example]");
        assertShows(screen, "about_tomtom_info TextView \"© ");
        assertShows(screen, "yourinformationprivacy.en.html\" \"Your information");
        assertShows(screen, "license.html\" \"Open source software in this camera");
        assertShows(screen, "openSource.html\" \"");
    }

    @Test
    public void newerFirmwareAndGpsFilesAreUploadedToTheCameraWhenHomeConnects() throws Exception {
        knownCamera();

        // The first start downloads; home uploads on connecting, at once or at the next start. The
        // camera installs it when switched off and on, after the app's rescans for it (so it is paired again).
        String screen = session(TO_HOME.replace("\ntap OK", ""), "screen")
                + session(TO_HOME.replace("\ntap OK", ""), "screen", "tap OK", "camera off", "until Connection lost",
                "wait 8", "camera on", "tap dialogfragment_negative_button", "until PairingActivity",
                "tap tap_to_connect_container", "wait 4", "tap " + CAMERA, pin(PIN), "until " + HOME, "wait 3",
                "tap actionbar_menu_button", "wait 1", "tap application_menu_camera_status", "wait 2", "screen");

        // The first session drops "tap OK" from TO_HOME so the update alert stays on screen. The
        // two sessions' outputs are joined, so these assertions may match text from either start.
        assertShows(screen, "dialogfragment_title TextView \"Camera update available\"");
        assertShows(screen, "two_line_item_subtitle TextView \"Version 1.3.0\"");
        // After the upload, the camera status page is expected to offer no update button.
        assertNotShown(screen, "camera_status_update_button");
        // Only the start of the uploaded file, read as ASCII, is compared.
        assertTrue(new String(mCamera.getState().getFirmwareUpload(), StandardCharsets.US_ASCII)
                .startsWith("FIRMWARE 758B98DA 1.3.0.100\n"));
        // Both the GPS and the GLONASS ephemeris files are expected on the camera.
        assertTrue(new String(mCamera.getState().getEphemeris("gps"), StandardCharsets.US_ASCII).startsWith("EPHEMERIS GPS "));
        assertTrue(new String(mCamera.getState().getEphemeris("glonass"), StandardCharsets.US_ASCII)
                .startsWith("EPHEMERIS GLONASS "));
        // The next checks are armed
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
                .getNextScheduledAlarm());
    }

    @Test
    public void networkComingUpRegistersTheCameraAndRefreshesTheServiceConfig() throws Exception {
        knownCamera();

        // There is no TO_HOME here: the script ends after the permissions once "Muid=" has been
        // printed, and the wait gives the config refresh time to finish.
        String screen = session("tap ALLOW", "allow", "until Muid=", "wait 2");

        Map<String, String> registration = mWebServices.getRegistrations().get(0);
        // Muid and SwVer are the camera id and firmware version that knownCamera stored.
        assertEquals("SNA1B00417", registration.get("Muid"));
        assertEquals("1.2.3.4", registration.get("SwVer"));
        assertEquals("8000", registration.get("ProductId"));
        assertShows(screen, "web services: GET /config 200");
        // After the refresh, the saved service config refers to this test's own server at its
        // /config path.
        assertTrue(MalibuSharedPreferences.getServiceConfig().contains(mWebServices.getBaseUrl() + "/config"));
    }

    @Test
    public void crashReportsStartOnlyWhenSwitchedOnInSettings() throws Exception {
        knownCamera();
        // Consent starts off, so any crash service or analytics output before the switch fails the
        // assertions below.
        MalibuSharedPreferences.setCrashlyticsEnabled(false);

        String screen = session(TO_SETTINGS, "tap help_us_improve", "wait 1", "tap crashlytics_switch", "back",
                "until crash service:");

        // The host echoes each command with a "> " prefix; its position splits the output into
        // before and after the switch.
        int switched = screen.indexOf("> tap crashlytics_switch");
        // Requiring switched above zero proves the command ran, and the crash service must print
        // only after it.
        assertTrue(switched > 0 && screen.indexOf("crash service:") > switched);
        assertNotShown(screen.substring(0, switched), "crash service:");
        assertNotShown(screen.substring(0, switched), "analytics event:");
        assertTrue(MalibuSharedPreferences.isCrashlyticsEnabled());
    }
}
