/*
 * Snapshot of the running phone's hardware and OS identifiers, taken from android.os.Build and
 * written by Gson under the shown keys.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class PhoneInfo {
    @SerializedName(value = "manufacturer")
    private String manufacturer;

    @SerializedName(value = "brand")
    private String brand;

    @SerializedName(value = "model")
    private String model;

    @SerializedName(value = "device")
    private String device;

    @SerializedName(value = "product")
    private String product;

    @SerializedName(value = "hardware")
    private String hardware;

    @SerializedName(value = "androidRelease")
    private String androidRelease;

    @SerializedName(value = "androidSDKVersion")
    private String androidSdkVersion;

    /**
     * Each call builds a fresh instance, but the Build values do not change while the app runs, so
     * repeated calls give equal contents.
     */
    public static PhoneInfo fromBuild() {
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.manufacturer = Build.MANUFACTURER;
        phoneInfo.brand = Build.BRAND;
        phoneInfo.model = Build.MODEL;
        phoneInfo.device = Build.DEVICE;
        phoneInfo.product = Build.PRODUCT;
        phoneInfo.hardware = Build.HARDWARE;
        phoneInfo.androidRelease = Build.VERSION.RELEASE;
        // SDK_INT is an int, so it is converted to text, e.g. 33 becomes "33", to fit the string
        // field.
        phoneInfo.androidSdkVersion = String.valueOf(Build.VERSION.SDK_INT);

        return phoneInfo;
    }
}
