/*
 * An access-control error for a denied action, with either a default message or one supplied by
 * the caller.
 */
package com.pelnetro.smartaccesssdk.errors;

public class UnauthorisedException extends AccessControlServiceException {
    public UnauthorisedException() {
        super("Not authorised to perform this action");
    }

    public UnauthorisedException(String message) {
        super(message);
    }
}
