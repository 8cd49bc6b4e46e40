/*
 * Abstract unchecked base for SDK access-control failures; its subclasses only supply the message.
 */
package com.pelnetro.smartaccesssdk.errors;

public abstract class AccessControlServiceException extends RuntimeException {
    public AccessControlServiceException(String message) {
        super(message);
    }
}
