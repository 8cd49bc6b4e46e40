/*
 * Unchecked base for Bluetooth failures, separate from AccessControlServiceException; its
 * subclasses fix the message.
 */
package com.pelnetro.smartaccesssdk.errors;

public class BleException extends RuntimeException {
    public BleException(String message) {
        super(message);
    }
}
