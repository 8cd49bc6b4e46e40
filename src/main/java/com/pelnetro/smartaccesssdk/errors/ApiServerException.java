/*
 * Unchecked error for server-side API failures, built with a message and, optionally, the
 * underlying cause.
 */
package com.pelnetro.smartaccesssdk.errors;

public class ApiServerException extends RuntimeException {
    public ApiServerException(String message) {
        super(message);
    }

    public ApiServerException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
