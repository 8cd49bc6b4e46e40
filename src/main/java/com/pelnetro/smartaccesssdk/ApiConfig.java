package com.pelnetro.smartaccesssdk;

/**
 * Base URL of the cloud API, set by {@link EnvironmentConfig} from the chosen environment.
 */
final class ApiConfig {
    /**
     * Static and mutable: the example overwrites it to point requests at a local server.
     */
    static String baseUrl;
}
