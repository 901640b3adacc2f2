package com.obsatro.malibu;

import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (MalibuApplication.onCreate, run by Robolectric from the manifest).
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
}
