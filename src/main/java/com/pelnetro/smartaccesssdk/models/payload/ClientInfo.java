/*
 * Describes the calling client for Gson serialisation: SDK version, platform, key pair id, phone
 * data and system id. It exposes no getters.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {
    @SerializedName(value = "sdkVersion")
    private String sdkVersion;

    @SerializedName(value = "appPlatform")
    private String appPlatform;

    @SerializedName(value = "keyPairId")
    private String keyPairId;

    @SerializedName(value = "phoneData")
    private PhoneInfo phoneData;

    @SerializedName(value = "systemId")
    private String systemId;

    public ClientInfo(String keyPairId, String systemId) {
        // Fills the SDK version with a fixed value, the platform with "android" and the phone data
        // from the current device's Build fields.
        this("0.3.21.19", "android", keyPairId, PhoneInfo.fromBuild(), systemId);
    }

    public ClientInfo(String sdkVersion, String appPlatform, String keyPairId,
                      PhoneInfo phoneInfo, String systemId) {
        this.sdkVersion = sdkVersion;
        this.appPlatform = appPlatform;
        this.keyPairId = keyPairId;
        this.phoneData = phoneInfo;
        this.systemId = systemId;
    }
}
