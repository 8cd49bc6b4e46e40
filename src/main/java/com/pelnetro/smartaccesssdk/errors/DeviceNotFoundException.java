/*
 * An access-control error with a fixed message stating that the requested device was not scanned
 * recently.
 */
package com.pelnetro.smartaccesssdk.errors;

public class DeviceNotFoundException extends AccessControlServiceException {
    public DeviceNotFoundException() {
        super("Requested device not scanned recently");
    }
}
