package com.obsatro.malibu;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (MalibuApplication.onCreate, run by Robolectric from the manifest) and the
 * crash-report consent it sets up (J28).
 */
@RunWith(RobolectricTestRunner.class)
public class MalibuApplicationTest {

    @Test
    public void startStoresTheBundledServiceConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MalibuApplication);
        ServiceConfig serviceConfig = new BanditServiceConfigProvider().getServiceConfig();
        assertEquals(ServiceConfig.PROD, serviceConfig.getEnvironment());
        assertEquals("http://127.0.0.1:8480/config", serviceConfig.getSelf());
    }

    @Test
    public void logsAndEventsReachTheCrashServiceOnlyWithConsent() {
        MalibuSharedPreferences.setCrashlyticsEnabled(false);
        Logger.info("Test", "app message without consent");
        com.obsatro.camera.util.Logger.info("Test", "camera message without consent");
        Logger.exception(new IllegalStateException("exception without consent"));
        BanditEventLogger.logPermissionDenied("location", "SplashActivity");
        assertEquals(new ArrayList<String>(), crashServiceLog());

        MalibuSharedPreferences.setCrashlyticsEnabled(true);
        Logger.info("Test", "app message with consent");
        com.obsatro.camera.util.Logger.info("Test", "camera message with consent");
        BanditEventLogger.logPermissionDenied("location", "SplashActivity");
        List<String> log = crashServiceLog();
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("Crashlytics: Test: UIThread: true")
                && line.endsWith(" app message with consent")));
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("Crashlytics: Test: ")
                && line.endsWith(" camera message with consent")));
        assertTrue(log.toString(), log.contains("Answers: Android permission denied {Permission=location, Activity=SplashActivity}"));
    }

    /** What the crash and analytics stand-in wrote to the log. */
    private static List<String> crashServiceLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Crashlytics") || item.tag.equals("Answers")) {
                log.add(item.tag + ": " + item.msg);
            }
        }
        return log;
    }
}
