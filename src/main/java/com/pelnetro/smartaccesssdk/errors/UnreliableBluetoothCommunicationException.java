/*
 * An access-control error for unreliable Bluetooth communication, carrying only a message supplied
 * by the caller.
 */
package com.pelnetro.smartaccesssdk.errors;

public class UnreliableBluetoothCommunicationException extends AccessControlServiceException {
    public UnreliableBluetoothCommunicationException(String message) {
        super(message);
    }
}
