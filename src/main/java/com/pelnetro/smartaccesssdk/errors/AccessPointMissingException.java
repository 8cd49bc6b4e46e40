/*
 * Signals missing access point details; the no-argument form uses a fixed default message.
 */
package com.pelnetro.smartaccesssdk.errors;

public class AccessPointMissingException extends AccessControlServiceException {
    public AccessPointMissingException() {
        super("Access Point details missing in sdk data");
    }

    public AccessPointMissingException(String message) {
        super(message);
    }
}
