/*
 * A BleException with a fixed message stating that location permission is required.
 */
package com.pelnetro.smartaccesssdk.errors;

public class LocationPermissionDeniedException extends BleException {
    public LocationPermissionDeniedException() {
        super("Location permission required.");
    }
}
