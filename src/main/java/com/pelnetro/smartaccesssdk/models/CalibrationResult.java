/*
 * Holds four RSSI values from one calibration: the phone's received and transmitted readings and
 * the reference ones. It is a plain holder with getters only; BleTest stores JSON with these same
 * four field names to mark the phone calibrated.
 */
package com.pelnetro.smartaccesssdk.models;

/**
 * Outcome of a calibration: the phone's measured RSSI values and the reference device's averages.
 */
public class CalibrationResult {
    private int rxDevRssi;
    private int txDevRssi;
    private int rxRefRssi;
    private int txRefRssi;

    public CalibrationResult(int rxDevRssi, int txDevRssi, int rxRefRssi, int txRefRssi) {
        this.rxDevRssi = rxDevRssi;
        this.txDevRssi = txDevRssi;
        this.rxRefRssi = rxRefRssi;
        this.txRefRssi = txRefRssi;
    }

    public int getRxDevRssi() {
        return rxDevRssi;
    }

    public int getTxDevRssi() {
        return txDevRssi;
    }

    public int getRxRefRssi() {
        return rxRefRssi;
    }

    public int getTxRefRssi() {
        return txRefRssi;
    }
}
