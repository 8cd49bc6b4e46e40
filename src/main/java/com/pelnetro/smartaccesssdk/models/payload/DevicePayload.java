/*
 * Gson model for one device entry of an access point: serial number, MAC id, keys, reference
 * signal values and flags. The getters expose a subset of the fields.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class DevicePayload {
    @SerializedName("serialNo")
    private String serialNumber;

    /**
     * Kept as text; MacAddress accepts such strings with or without colons.
     */
    @SerializedName("macId")
    private String macId;

    @SerializedName("userEncryptionKey")
    private String userEncryptionKey;

    @SerializedName("devEncryptionKey")
    private String devEncryptionKey;

    @SerializedName("userOffset")
    private int userOffset;

    /**
     * The Ch37, Ch38 and Ch39 suffixes match the three BLE advertising channels; each value reads
     * as 0 when its key is missing.
     */
    @SerializedName("txRefRssiCh37")
    private int txRefRssiCh37;

    @SerializedName("txRefRssiCh38")
    private int txRefRssiCh38;

    @SerializedName("txRefRssiCh39")
    private int txRefRssiCh39;

    @SerializedName("rxRefRssiCh37")
    private int rxRefRssiCh37;

    @SerializedName("rxRefRssiCh38")
    private int rxRefRssiCh38;

    @SerializedName("rxRefRssiCh39")
    private int rxRefRssiCh39;

    @SerializedName("digitalSign")
    private String digitalSign;

    @SerializedName("deviceType")
    private String deviceType;

    /**
     * The JSON key "isConnModeOnly" fills this field, which is read through isConnModeOnly.
     */
    @SerializedName("isConnModeOnly")
    private boolean connModeOnly;

    public String getDevEncryptionKey() {
        return devEncryptionKey;
    }

    public String getMacId() {
        return macId;
    }

    public int getRxRefRssiCh37() {
        return rxRefRssiCh37;
    }

    public int getRxRefRssiCh38() {
        return rxRefRssiCh38;
    }

    public int getRxRefRssiCh39() {
        return rxRefRssiCh39;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getTxRefRssiCh37() {
        return txRefRssiCh37;
    }

    public int getTxRefRssiCh38() {
        return txRefRssiCh38;
    }

    public int getTxRefRssiCh39() {
        return txRefRssiCh39;
    }

    public boolean isConnModeOnly() {
        return connModeOnly;
    }
}
