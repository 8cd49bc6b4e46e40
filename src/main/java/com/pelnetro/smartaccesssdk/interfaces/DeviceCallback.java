/*
 * Reports a chosen device as its access point id and device id, or the exception that prevented
 * the result.
 */
package com.pelnetro.smartaccesssdk.interfaces;

public interface DeviceCallback {
    void onSuccess(String accessPointId, String accessPointDeviceId);

    void onFailure(Exception exception);
}
