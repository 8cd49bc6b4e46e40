/*
 * Wraps a network failure with its cause and extends RuntimeException directly, outside
 * AccessControlServiceException.
 */
package com.pelnetro.smartaccesssdk.errors;

public class ApiNetworkException extends RuntimeException {
    public ApiNetworkException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
