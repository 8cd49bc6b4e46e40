/*
 * Pairs an access point id with one scanned device's tag, calibration support flag and signal
 * reading, all fixed at construction.
 */
package com.pelnetro.smartaccesssdk.models;

public class AccessPointBleDevice {
    public final String accessPointId;
    public final String tag;
    public final boolean supportsCalibration;
    public final int rssi;

    public AccessPointBleDevice(String accessPointId, String tag, boolean supportsCalibration,
                                int rssi) {
        this.accessPointId = accessPointId;
        this.tag = tag;
        this.supportsCalibration = supportsCalibration;
        this.rssi = rssi;
    }
}
