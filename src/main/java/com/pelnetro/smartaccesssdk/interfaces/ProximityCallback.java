package com.pelnetro.smartaccesssdk.interfaces;

import androidx.annotation.NonNull;

/**
 * Callback for getting notified of closest device change update
 */
public interface ProximityCallback {
    /**
     * Is called when the closest device is refreshed
     * @param accessPointId access point of the closest scanned device
     * @param accessPointDeviceId closest scanned device
     */
    void onSuccess(@NonNull String accessPointId, @NonNull String accessPointDeviceId);
}
