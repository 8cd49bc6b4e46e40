/*
 * Gson model for proximity tuning; the defaults of -28, -5 and "default_only" are kept for absent
 * keys.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public final class ProximitySettings {
    @SerializedName(value = "offsetProxInitConnectionLess")
    private int offsetProxInitConnectionLess = -28;

    @SerializedName(value = "offsetProxAccess")
    private int offsetProxAccess = -5;

    @SerializedName(value = "proximityType")
    private String proximityType = "default_only";

    /**
     * Package-private, yet Gson still calls it reflectively, so the defaults apply on
     * deserialisation.
     */
    ProximitySettings() {}

    public int getRssiAdjustment() {
        // Backed by the JSON key "offsetProxAccess".
        return offsetProxAccess;
    }

    public int getThresholdOffset() {
        return offsetProxInitConnectionLess;
    }

    public String getRssiReferenceType() {
        return proximityType;
    }
}
