/*
 * Holds one BLE access record, both as a row of spintly_ble_access_data and as a Gson-serializable
 * object. The public constructor builds a new record with id 0, which the insert statement in
 * BleAccessDaoImpl turns into a generated id. The package-private no-argument constructor and
 * setters let findBySub fill an object field by field from a cursor. Fields marked @Expose carry
 * JSON names; id and sub have no @Expose, so a Gson set to require it leaves them out.
 */
package com.pelnetro.smartaccesssdk.storage;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This table name must match the literal used in every query of BleAccessDao and BleAccessDaoImpl.
 */
@Entity(tableName = "spintly_ble_access_data")
public class SpintlyBleAccessData {

    /**
     * Empty instance, filled by the DAO
     */
    SpintlyBleAccessData() {

    }

    @Ignore
    public SpintlyBleAccessData(String sub, String deviceSerialNumber, int mobileId, long accessMobileTime, long accessDeviceTime,
                                int customParameter, String mobileAccessMode, int ackRxRssi, @Nullable Integer ackTxRssi) {
        this.sub = sub;
        this.deviceSerialNumber = deviceSerialNumber;
        this.mobileId = mobileId;
        this.accessMobileTime = accessMobileTime;
        this.accessDeviceTime = accessDeviceTime;
        this.customParameter = customParameter;
        this.mobileAccessMode = mobileAccessMode;
        // ackRxRssi arrives as an int and is boxed, so a record made here never has a null RX
        // RSSI.
        this.ackRxRssi = ackRxRssi;
        this.ackTxRssi = ackTxRssi;
        // Data version is 1 when no TX RSSI is given and 2 otherwise: ackTxRssi null gives 1, and
        // ackTxRssi -60 gives 2. Rows upgraded by MIGRATION_2_3 read back 0 instead.
        dataVersion = ackTxRssi==null?1:2;
    }

    // Unique ID for ever access
    @PrimaryKey(autoGenerate = true)
    private long id;

    // User ID
    @ColumnInfo(name = "sub")
    private String sub;

    // Device Serial NUmber
    @Expose
    @SerializedName("deviceSerialNumber")
    @ColumnInfo(name = "device_serial_number")
    private String deviceSerialNumber;

    // Mobile ID
    @Expose
    @SerializedName("mobileId")
    @ColumnInfo(name = "mobile_id")
    private int mobileId;

    // Access Time in mobile devide
    @Expose
    @SerializedName("accessMobileTime")
    @ColumnInfo(name = "access_mobile_time")
    private long accessMobileTime;

    // Access Time in Access Device
    @Expose
    @SerializedName("accessDeviceTime")
    @ColumnInfo(name = "access_device_time")
    private long accessDeviceTime;

    // Custom parameter
    @Expose
    @SerializedName("customParameter")
    @ColumnInfo(name="custom_parameter")
    private int customParameter;

    // Mobile Access mode
    @Expose
    @SerializedName("mobileAccessMode")
    @ColumnInfo(name = "mobile_access_mode")
    private String mobileAccessMode;

    // RSSI value
    @Expose
    @SerializedName("ackRxRssi")
    @Nullable
    @ColumnInfo(name = "ack_rx_rssi")
    private Integer ackRxRssi;

    // ACK TX RSSI Message
    @Expose
    @SerializedName("ackTxRssi")
    @Nullable
    @ColumnInfo(name = "ack_tx_rssi")
    private Integer ackTxRssi;

    // version
    @Expose
    @SerializedName("version")
    @ColumnInfo(name = "data_version", defaultValue = "0")
    private int dataVersion;

    /**
     * Time in device
     */
    public long getAccessDeviceTime() {
        return accessDeviceTime;
    }

    /**
     * Set custom parameter
     */
    void setCustomParameter(int customParameter) {
        this.customParameter = customParameter;
    }

    void setAccessDeviceTime(long accessDeviceTime) {
        this.accessDeviceTime = accessDeviceTime;
    }

    /**
     * A null here is stored as SQL NULL and comes back as null from findBySub.
     */
    public void setAckRxRssi(@Nullable Integer ackRxRssi) {
        this.ackRxRssi = ackRxRssi;
    }

    void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    /**
     * Get time from mobile device
     */
    public long getAccessMobileTime() {
        return accessMobileTime;
    }

    /**
     * Set data version
     */
    public void setDataVersion(int dataVersion) {
        // Public, so the version can be changed after construction. The value is written to
        // data_version and serialized as "version".
        this.dataVersion = dataVersion;
    }

    void setAccessMobileTime(long accessMobileTime) {
        this.accessMobileTime = accessMobileTime;
    }

    public void setAckTxRssi(@Nullable Integer ackTxRssi) {
        this.ackTxRssi = ackTxRssi;
    }

    void setMobileAccessMode(String mobileAccessMode) {
        this.mobileAccessMode = mobileAccessMode;
    }

    @Nullable
    public Integer getAckRxRssi() {
        return ackRxRssi;
    }

    void setMobileId(int mobileId) {
        this.mobileId = mobileId;
    }

    void setId(long id) {
        // Set by the DAO from the row. A value other than 0 at insert time is kept as the primary
        // key instead of a generated one.
        this.id = id;
    }

    void setSub(String sub) {
        this.sub = sub;
    }

    @Nullable
    public Integer getAckTxRssi() {
        return ackTxRssi;
    }

    public int getCustomParameter() {
        return customParameter;
    }

    /**
     * Get data version
     */
    public int getDataVersion() {
        return dataVersion;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public long getId() {
        // Stays 0 on an object built by the public constructor even after insert, since the
        // generated id is returned by insert() and not written back here.
        return id;
    }

    public String getMobileAccessMode() {
        return mobileAccessMode;
    }

    public int getMobileId() {
        return mobileId;
    }

    public String getSub() {
        return sub;
    }
}
