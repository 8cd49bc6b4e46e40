/*
 * Interface for reading and setting the SDK environment, with the two named environment strings as
 * implicitly static constants.
 */
package com.pelnetro.smartaccesssdk.managers;

import androidx.annotation.NonNull;

public interface EnvironmentManager {
    String SANDBOX = "sandbox";
    String PRODUCTION = "production";

    @NonNull
    String getEnvironment();

    void setEnvironment(@NonNull String environment);
}
