/*
 * Gson model for calibration parameters with a default for every field; any key missing from the
 * JSON keeps its default, such as a buffer size of 7.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public final class CalibrationSettings {
    @SerializedName(value = "calLimitRssi")
    private int calLimitRssi = -40;

    @SerializedName(value = "maxStdDev")
    private int maxStdDev = 5;

    @SerializedName(value = "bufferSize")
    private int bufferSize = 7;

    @SerializedName(value = "defaultRxDevRssi")
    private int defaultRxDevRssi = -25;

    @SerializedName(value = "defaultTxDevRssi")
    private int defaultTxDevRssi = -12;

    @SerializedName(value = "avgRxRefRssi")
    private int avgRxRefRssi = -26;

    @SerializedName(value = "avgTxRefRssi")
    private int avgTxRefRssi = -16;

    /**
     * Gson needs this no-argument constructor for the field initialisers to run; with only a
     * parameterised constructor, missing keys would be left at 0.
     */
    public CalibrationSettings() {}

    public int getAvgRxRefRssi() {
        return avgRxRefRssi;
    }

    public int getAvgTxRefRssi() {
        return avgTxRefRssi;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getCalLimitRssi() {
        return calLimitRssi;
    }

    public int getDefaultRxDevRssi() {
        return defaultRxDevRssi;
    }

    public int getDefaultTxDevRssi() {
        return defaultTxDevRssi;
    }

    public int getMaxStdDev() {
        return maxStdDev;
    }
}
