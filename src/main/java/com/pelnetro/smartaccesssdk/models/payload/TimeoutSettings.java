/*
 * Gson model for tap-to-access and proximity timeouts, each with an enable flag off by default and
 * a length of 10 that is kept when its key is absent.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class TimeoutSettings {
    @SerializedName(value = "tapToAccessTimeoutEnabled")
    private boolean tapToAccessTimeoutEnabled = false;

    @SerializedName(value = "tapToAccessTimeout")
    private int tapToAccessTimeout = 10;

    @SerializedName(value = "proximityTimeoutEnabled")
    private boolean proximityTimeoutEnabled = false;

    @SerializedName(value = "proximityTimeout")
    private int proximityTimeout = 10;

    public TimeoutSettings() {}

    public int getTimeoutSeconds() {
        // Backed by the JSON key "proximityTimeout".
        return proximityTimeout;
    }

    public boolean isProximityEnabled() {
        return proximityTimeoutEnabled;
    }

    public boolean isTapToAccessEnabled() {
        return tapToAccessTimeoutEnabled;
    }
}
