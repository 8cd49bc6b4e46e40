/*
 * Result callback for calibration: onSuccess reports success, and onFailure receives the exception
 * that caused the failure.
 */
package com.pelnetro.smartaccesssdk.interfaces;

public interface CalibrationCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
