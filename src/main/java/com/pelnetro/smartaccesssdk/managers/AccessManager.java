package com.pelnetro.smartaccesssdk.managers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.interfaces.DeviceCallback;
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback;
import com.pelnetro.smartaccesssdk.interfaces.RemoteUnlockCallback;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.models.AccessPointBleDevice;

import java.util.List;

/**
 * Entry point for unlocking, scanning and calibration. Overloads without gateKeeperId use 0.
 */
public interface AccessManager {

    /**
     * Unlocks access point via BLE
     *
     * @param accessPointId target access point id to unlock via BLE
     * @param gateKeeperId Gate keeper id to unlock with. Default is 0
     * @param callback      result callback for this request
     */
    void bleUnlockAccessPoint(@NonNull String accessPointId, byte gateKeeperId,  @NonNull UnlockCallback callback);

    /**
     * Unlocks access point via BLE with gate keeper id 0
     *
     * @param accessPointId target access point id to unlock via BLE
     * @param callback      result callback for this request
     */
    default void bleUnlockAccessPoint(@NonNull String accessPointId, @NonNull UnlockCallback callback) {
        // Same as the full overload with gate keeper id 0.
        bleUnlockAccessPoint(accessPointId, (byte)0, callback);
    }

    /**
     * Unlocks access point using a specific device
     *
     * @param accessPointId target access point id to unlock via BLE
     * @param accessPointDeviceId    target access device to unlock from
     * @param gateKeeperId         Gate keeper id to unlock, default is 0
     * @param callback         result callback for this request
     */
    void bleUnlockAccessPoint(@NonNull String accessPointId, @NonNull String accessPointDeviceId, byte gateKeeperId, @NonNull UnlockCallback callback);

    /**
     * Unlocks access point using a specific device with gate keeper id 0
     *
     * @param accessPointId target access point id to unlock via BLE
     * @param accessPointDeviceId    target access device to unlock from
     * @param callback         result callback for this request
     */
    default void bleUnlockAccessPoint(@NonNull String accessPointId, @NonNull String accessPointDeviceId, @NonNull UnlockCallback callback) {
        // Pins the unlock to one device and uses gate keeper id 0.
        bleUnlockAccessPoint(accessPointId, accessPointDeviceId, (byte)0, callback);
    }

    /**
     * Unlocks access point via remote unlock
     *
     * @param accessPointId target access point id to unlock remotely
     * @param callback         result callback for this request
     */
    void remoteUnlockAccessPoint(@NonNull String accessPointId, @NonNull RemoteUnlockCallback callback);

    /**
     * Unlocks the closest access point using BLE service.
     *
     * @param gateKeeperId Gate keeper id to unlock with. Default is 0
     * @param callback     result callback for this request
     */
    void bleUnlockClosestAccessPoint(byte gateKeeperId, @NonNull UnlockCallback callback);

    /**
     * Unlocks the closest access point using BLE service with gate keeper id 0.
     *
     * @param callback     result callback for this request
     */
    default void bleUnlockClosestAccessPoint(@NonNull UnlockCallback callback) {
        // Closest device unlock with gate keeper id 0.
        bleUnlockClosestAccessPoint((byte)0, callback);
    }

    /**
     * Stops the BLE scan.
     */
    void stopBleScan();

    /**
     * Start scanning for smart locks nearby.
     */
    void startBleScan();

    /**
     * Get list of scanned LiveData
     *
     * @return current scanned list
     */
    LiveData<List<AccessPointBleDevice>> getScannedDevicesLiveData();

    /**
     * Get the current closest device during scan
     *
     * @param callback receives the closest device during scan
     */
    void getClosestDevice(@NonNull DeviceCallback callback);

    /**
     * Set a callback function that will be notified of the current closest device during scan
     *
     * @param proximityCallback callback that will notify on device refresh
     */
    void setProximityCallback(@Nullable ProximityCallback proximityCallback);

    /**
     * {@code true} if calibrated, {@code false} otherwise
     */
    boolean isCalibrated();

    /**
     * Request calibration of access points.
     *
     * @param callback result callback for this request
     */
    void startCalibration(
            @NonNull String calibrationCode,
            @NonNull String organisationId, @NonNull CalibrationCallback callback);

    /**
     * Report if calibration is supported in any access point
     *
     * @return {@code true} if calibration is supported in any access point,
     * {@code false} otherwise*/
    boolean isCalibrationSupported();

    /**
     * Resets the calibration profile of access points.
     */
    void resetCalibration();

    /**
     * Stops the calibration process.
     */
    void stopCalibration();
}
