package com.pelnetro.smartaccesssdk.interfaces;

import androidx.annotation.NonNull;

/**
 * Callbacks for a BLE unlock. onDeviceFound may come before the final success or failure.
 */
public interface UnlockCallback {
    /**
     * BLE request success callback
     *
     * @param accessPointId     unlocked access point id
     * @param accessPointDeviceId unlocked access point device
     * @param gateKeeperId unlock result from access point
     */
    void onSuccess(@NonNull String accessPointId, @NonNull String accessPointDeviceId, byte gateKeeperId);

    /**
     * BLE request failure callback, should be handled appropriately depending on the error
     *
     * @param exception error during this request
     */
    void onFailure(@NonNull Exception exception);

    /**
     * Indicates closest device has been found and BLE request will be started
     *
     * @param accessPointId     target access point id that will be unlocked
     * @param accessPointDeviceId target access point device for unlock
     */
    default void onDeviceFound(@NonNull String accessPointId, @NonNull String accessPointDeviceId) {

    }
}
