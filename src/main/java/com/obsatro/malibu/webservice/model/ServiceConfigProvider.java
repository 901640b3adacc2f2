package com.obsatro.malibu.webservice.model;

/**
 * Interface for getting actual config (type and end-points) provider.
 */
public interface ServiceConfigProvider {

    /**
     * This should be implemented to provide an actual ServiceConfig from any source (dynamic or static server, local cache, hardcoded, ...)
     * @return current ServiceConfig
     */
    ServiceConfig getServiceConfig();

}
