/*
 * Gson model for the SDK data response: key pair id, format version, data id, the data string, and
 * nested logging and timeout settings. The nested objects sit under the keys "debug" and "error",
 * which map to LoggingSettings and TimeoutSettings respectively.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class SdkResponse {
    @SerializedName(value = "sdkVersion")
    private String sdkVersion;

    @SerializedName(value = "keyPairId")
    private String keyPairId;

    @SerializedName(value = "sdkFormatVersion")
    private int sdkFormatVersion;

    @SerializedName(value = "sdkDataId")
    private int sdkDataId;

    @SerializedName(value = "sdkData")
    private String sdkData;

    @SerializedName(value = "debug")
    private LoggingSettings debug;

    @SerializedName(value = "error")
    private TimeoutSettings error;

    public LoggingSettings getDebug() {
        return debug;
    }

    /**
     * Null when the response has no "error" key.
     */
    public TimeoutSettings getError() {
        return error;
    }

    public String getKeyPairId() {
        return keyPairId;
    }

    public String getSdkData() {
        return sdkData;
    }

    public int getSdkDataId() {
        return sdkDataId;
    }

    public int getSdkFormatVersion() {
        return sdkFormatVersion;
    }
}
