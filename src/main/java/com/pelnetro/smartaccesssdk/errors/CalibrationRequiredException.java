/*
 * An access-control error with a fixed message, for an action that needs calibration not yet
 * performed.
 */
package com.pelnetro.smartaccesssdk.errors;

public class CalibrationRequiredException extends AccessControlServiceException {
    public CalibrationRequiredException() {
        super("Requested action requires calibration, which has not been performed yet.");
    }
}
