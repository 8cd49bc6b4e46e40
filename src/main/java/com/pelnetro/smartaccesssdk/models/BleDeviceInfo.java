/*
 * Collects one device's identity, encryption key, MAC address, calibration and transmit readings,
 * and access flags. It is filled by chaining setters after construction, since each setter returns
 * this. Unset fields keep their defaults: the calibration and transmit readings stay 0, the RSSI
 * floor is -127 and the calibration mode is "calibrated_over_default".
 */
package com.pelnetro.smartaccesssdk.models;

import androidx.annotation.Nullable;

import com.pelnetro.smartaccesssdk.models.payload.ProximitySettings;

/**
 * Per-device settings built with chained setters. Equality and hash use only the MAC address, so
 * two instances with different names or settings still count as the same device in sets and
 * maps.
 */
public class BleDeviceInfo {
    private String name;
    private String id;
    private String tag;
    private String devEncryptionKey;
    private MacAddress address;
    private int calRssi1;
    private int calRssi2;
    private int calRssi3;
    private int txRssi1;
    private int txRssi2;
    private int txRssi3;
    private int mobileId;
    private int rssiFloor = -127;
    private ProximitySettings proximitySettings;
    private String calibrationMode = "calibrated_over_default";
    private boolean proximityAccess;
    private boolean tapToAccess;
    private boolean connModeOnly;

    /**
     * The address string is parsed into a MacAddress here, so a null or non-hex address throws
     * IllegalArgumentException before the object exists; equals and hashCode therefore never see a
     * null address.
     */
    public BleDeviceInfo(String name, String id, String tag, String address, String devEncryptionKey) {
        this.name = name;
        this.id = id;
        this.tag = tag;
        this.address = new MacAddress(address);
        this.devEncryptionKey = devEncryptionKey;
    }

    public BleDeviceInfo setMobileId(int mobileId) {
        this.mobileId = mobileId;
        return this;
    }

    /**
     * The three readings are read back only as their average, through getCalRssiAverage.
     */
    public BleDeviceInfo setCalRssi(int r1, int r2, int r3) {
        this.calRssi1 = r1;
        this.calRssi2 = r2;
        this.calRssi3 = r3;
        return this;
    }

    public BleDeviceInfo setProximitySettings(ProximitySettings proximitySettings) {
        this.proximitySettings = proximitySettings;
        return this;
    }

    public BleDeviceInfo setCalibrationMode(String calibrationMode) {
        this.calibrationMode = calibrationMode;
        return this;
    }

    public BleDeviceInfo setConnModeOnly(boolean connModeOnly) {
        this.connModeOnly = connModeOnly;
        return this;
    }

    public String getId() {
        return id;
    }

    public BleDeviceInfo setRssiFloor(int rssiFloor) {
        this.rssiFloor = rssiFloor;
        return this;
    }

    public BleDeviceInfo setTxRssi(int r1, int r2, int r3) {
        this.txRssi1 = r1;
        this.txRssi2 = r2;
        this.txRssi3 = r3;
        return this;
    }

    public BleDeviceInfo setProximityAccess(boolean proximityAccess) {
        this.proximityAccess = proximityAccess;
        return this;
    }

    public String getCalibrationMode() {
        return calibrationMode;
    }

    public BleDeviceInfo setTapToAccess(boolean tapToAccess) {
        this.tapToAccess = tapToAccess;
        return this;
    }

    public String getDevEncryptionKey() {
        return devEncryptionKey;
    }

    /**
     * Gives a label such as "Door[AA:BB:CC:DD:EE:FF]", using the colon-separated uppercase form
     * from MacAddress.format.
     */
    public String describe() {
        return this.name + "[" + this.address.format() + "]";
    }

    public MacAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Object.equals is identity, so this is a fast path for the same instance.
        if (super.equals(obj))
            return true;

        if (!(obj instanceof BleDeviceInfo))
            return false;

        BleDeviceInfo other = (BleDeviceInfo) obj;
        // Only the parsed address bytes decide equality, so addresses written as "aa:bb" and
        // "AABB" match.
        return this.address.equals(other.address);
    }

    public int getMobileId() {
        return mobileId;
    }

    public int getRssiFloor() {
        return rssiFloor;
    }

    public ProximitySettings getProximitySettings() {
        return proximitySettings;
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, keeping the two consistent for HashSet and
        // HashMap keys.
        return this.address.hashCode();
    }

    public int getCalRssiAverage() {
        // Integer division truncates toward zero: readings -50, -50 and -51 sum to -151, giving
        // -50 rather than -50.33; without a setCalRssi call the result is 0.
        return (calRssi1 + calRssi2 + calRssi3) / 3;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public int getTxRssiAverage() {
        // Same truncating average as getCalRssiAverage, over the values from setTxRssi.
        return (txRssi1 + txRssi2 + txRssi3) / 3;
    }

    public boolean isConnModeOnly() {
        return connModeOnly;
    }

    public boolean isProximityAccess() {
        return proximityAccess;
    }

    public boolean isTapToAccess() {
        return tapToAccess;
    }
}
