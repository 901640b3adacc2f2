package com.obsatro.malibu.update;

import android.app.AlarmManager;

import com.google.gson.Gson;
import com.obsatro.malibu.WebServicesTestBase;
import com.obsatro.malibu.update.ephemeris.EphemerisSharedPreferences;
import com.obsatro.malibu.update.ephemeris.EphemerisType;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareVersion;
import com.obsatro.malibu.util.JobSchedulerUtils;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.web.WebServicesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background updates, started as the app starts them, against the web-services stand-in:
 * firmware (J23) and ephemeris (J24) downloads and the service config refresh (J25).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends WebServicesTestBase {

    @Test
    public void firmwareJobDownloadsTheNewerVersion() throws Exception {
        useWifi();
        JobSchedulerUtils.scheduleJobService(mApplication, MalibuJobService.FIRMWARE_UPDATE_JOB_ID,
                FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting());
        runUntil(() -> FirmwareSharedPreferences.getDownloadedFirmwareLocalPath() != null);

        FirmwareVersion version = FirmwareSharedPreferences.getDownloadedFirmwareVersion();
        int[] offered = WebServicesStandIn.FIRMWARE_VERSION;
        assertEquals(offered[0] + "." + offered[1] + "." + offered[2] + "." + offered[3],
                version.getMajor() + "." + version.getMinor() + "." + version.getRevision() + "." + version.getBuildNumber());
        File firmware = new File(FirmwareSharedPreferences.getDownloadedFirmwareLocalPath());
        assertEquals(mApplication.getFilesDir(), firmware.getParentFile());
        assertTrue(new String(Files.readAllBytes(firmware.toPath()), StandardCharsets.US_ASCII)
                .startsWith("FIRMWARE " + WebServicesStandIn.PRODUCT_ID + " 1.3.0.100\n"));
        assertEquals(false, FirmwareSharedPreferences.isDownloadInProgress());
    }

    @Test
    public void networkChangeDownloadsBothEphemerisFilesAndArmsTheAlarm() throws Exception {
        connectWifi();
        int gps = EphemerisType.GPS.ordinal();
        int glonass = EphemerisType.GLONASS.ordinal();
        runUntil(() -> EphemerisSharedPreferences.getFileDownloadedLocalPath(gps) != null
                && EphemerisSharedPreferences.getFileDownloadedLocalPath(glonass) != null);

        String gpsFile = new String(Files.readAllBytes(new File(EphemerisSharedPreferences.getFileDownloadedLocalPath(gps)).toPath()),
                StandardCharsets.US_ASCII);
        String glonassFile = new String(Files.readAllBytes(new File(EphemerisSharedPreferences.getFileDownloadedLocalPath(glonass)).toPath()),
                StandardCharsets.US_ASCII);
        assertTrue(gpsFile.startsWith("EPHEMERIS GPS ") && gpsFile.contains(" days=3 "));
        assertTrue(glonassFile.startsWith("EPHEMERIS GLONASS ") && glonassFile.contains(" days=3 "));
        assertEquals(false, EphemerisSharedPreferences.isFileDownloadInProgress(gps));
        assertNotNull(shadowOf((AlarmManager) mApplication.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void serviceConfigJobStoresTheConfigFromItsSelfUrl() throws Exception {
        JobSchedulerUtils.scheduleJobService(mApplication, MalibuJobService.SERVICE_CONFIG_UPDATE_JOB_ID, 1);
        runUntil(() -> MalibuSharedPreferences.getServiceConfig() != null);

        ServiceConfig stored = new Gson().fromJson(MalibuSharedPreferences.getServiceConfig(), ServiceConfig.class);
        assertEquals(mStandIn.getBaseUrl() + "/config", stored.getSelf());
        assertEquals(mStandIn.getBaseUrl() + "/ephemeris/gps.ee?days=3", stored.getEphemerisUrl(3));
    }
}
