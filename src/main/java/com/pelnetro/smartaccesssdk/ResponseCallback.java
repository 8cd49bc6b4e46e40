package com.pelnetro.smartaccesssdk;

import androidx.annotation.NonNull;

/**
 * Callback receiving the result of an API request
 */
public interface ResponseCallback {
    /**
     * Called once per request, whether it succeeds or fails.
     */
    public void onResult(@NonNull ApiResponse apiResponse);


}
