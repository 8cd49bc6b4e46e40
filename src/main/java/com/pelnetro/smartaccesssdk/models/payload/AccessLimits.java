/*
 * Gson model for shared access-point limits; the no-argument constructor lets the field defaults
 * of -5 and -85 survive when the JSON omits a key.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class AccessLimits {

    @SerializedName(value = "offsetTapToAccess")
    private int offsetTapToAccess = -5;

    @SerializedName(value = "deviceSensitivityLimit")
    private int deviceSensitivityLimit = -85;

    public AccessLimits() {}

    public int getDeviceSensitivityLimit() {
        return deviceSensitivityLimit;
    }

    public int getOffsetTapToAccess() {
        return offsetTapToAccess;
    }
}
