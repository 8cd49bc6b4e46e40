package com.pelnetro.smartaccesssdk.interfaces;

import androidx.annotation.NonNull;

/**
 * Result of a remote unlock. Exactly one of the two methods is expected to be called per request.
 */
public interface RemoteUnlockCallback {
    /**
     * Request success callback
     *
     * @param accessPointId access point id unlocked
     */
    void onSuccess(@NonNull String accessPointId);

    /**
     * Request failure callback, should be handled appropriately depending on the error
     *
     * @param exception error during this request
     */
    void onFailure(@NonNull Exception exception);

}
