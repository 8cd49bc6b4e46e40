/*
 * An access-control error for an empty recent scan; the no-argument constructor passes a default
 * text to the message constructor.
 */
package com.pelnetro.smartaccesssdk.errors;

public class NoDevicesAvailableException extends AccessControlServiceException {
    public NoDevicesAvailableException() {
        this("No devices scanned recently");
    }

    public NoDevicesAvailableException(String message) {
        super(message);
    }
}
