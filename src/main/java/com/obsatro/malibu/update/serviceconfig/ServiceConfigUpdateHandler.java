/*
 * Fetches the current service configuration from the web service and saves it, as JSON, under the
 * service-config key in MalibuSharedPreferences. A MySportsWebServiceClient is built from the
 * configuration held by BanditServiceConfigProvider, then asked for the current configuration. A
 * null result is only logged and leaves the stored value as it was.
 */
package com.obsatro.malibu.update.serviceconfig;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfig;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;

/**
 * Bandit specific implementation of update handler
 */
public class ServiceConfigUpdateHandler {
    private static final String TAG = "ServConfUHandler";

    public void updateServiceConfig() {
        final ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
        // The client is built from the provider's configuration, and the fresh configuration is
        // then requested through that client.
        final MySportsWebServiceClient mySportsWebServiceClient = new MySportsWebServiceClient(serviceConfigProvider.getServiceConfig());
        final ServiceConfig serviceConfig = mySportsWebServiceClient.getServiceConfig();
        if (serviceConfig != null) {
            MalibuSharedPreferences.setServiceConfig(serviceConfig.toJsonString());
        } else {
            Logger.warning(TAG, "ServiceConfig is null");
        }
    }
}
