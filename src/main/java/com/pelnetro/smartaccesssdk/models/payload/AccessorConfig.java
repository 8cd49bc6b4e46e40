/*
 * Gson model for the top-level configuration: the mobile id, shared access limits, calibration
 * settings and the list of access points. Nested objects are null when their keys are missing;
 * when present but partial, their own field defaults fill the gaps.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccessorConfig {

    @SerializedName("accessorId")
    private int accessorId;

    @SerializedName("mobileId")
    private int mobileId;

    @SerializedName("commonAccessPointSettings")
    private AccessLimits commonAccessPointSettings;

    @SerializedName("calibrationSettings")
    private CalibrationSettings calibrationSettings;

    @SerializedName("accessPoints")
    private List<AccessPointPayload> accessPoints;

    public List<AccessPointPayload> getAccessPoints() {
        return accessPoints;
    }

    public CalibrationSettings getCalibrationSettings() {
        return calibrationSettings;
    }

    public AccessLimits getCommonAccessPointSettings() {
        return commonAccessPointSettings;
    }

    public int getMobileId() {
        return mobileId;
    }
}
