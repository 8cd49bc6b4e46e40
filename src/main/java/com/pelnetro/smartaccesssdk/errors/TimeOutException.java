/*
 * An access-control error for a timeout, carrying only a message supplied by the caller.
 */
package com.pelnetro.smartaccesssdk.errors;

public class TimeOutException extends AccessControlServiceException {
    public TimeOutException(String message) {
        super(message);
    }
}
