/*
 * Keeps an in-memory list of BLE device records built from the session's synced config, and
 * rebuilds it whenever the session notifies a change. The unlock, remote unlock and calibration
 * entry points look devices up in that list. The BLE paths hand the matches to a BleBackend, and
 * remote unlock goes to the HTTP client. Every path except calibration and the plain delegating
 * getters first checks that the user is logged in. A failed lookup gives the callback an
 * AccessPointMissingException and sends an error event through the reporter.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.pelnetro.smartaccesssdk.errors.AccessControlServiceException;
import com.pelnetro.smartaccesssdk.errors.AccessPointMissingException;
import com.pelnetro.smartaccesssdk.errors.UnauthorisedException;
import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.interfaces.DeviceCallback;
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback;
import com.pelnetro.smartaccesssdk.interfaces.RemoteUnlockCallback;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.managers.AccessManager;
import com.pelnetro.smartaccesssdk.models.AccessPointBleDevice;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.payload.AccessPointPayload;
import com.pelnetro.smartaccesssdk.models.payload.AccessorConfig;
import com.pelnetro.smartaccesssdk.models.payload.DevicePayload;
import com.pelnetro.smartaccesssdk.logging.LogLevel;
import com.pelnetro.smartaccesssdk.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the {@link AccessManager} interface by delegating everything to an instance of {@link BleBackend}
 */
class AccessManagerImpl implements AccessManager {

    /**
     * Supplies the synced config, the error parameters used as advertise config, the mobile ID and
     * the change notifier that drives rebuilds.
     */
    private SdkDataStore session;
    private ApiClient apiClient;

    /**
     * Owns scanning, unlocking and calibration; it only knows the devices and configs pushed to it
     * by refreshAccessPoints and loadAccessData.
     */
    private BleBackend accessController;

    //region #### Dependencies

    private Logger logger;
    /**
     * Only its credentialManager is used here, for the login checks.
     */
    private SpintlyACServiceProvider.Managers dependencies;
    private AccessEventReporter eventTracker;

    AccessManagerImpl(Context context, SdkDataStore session, AccessEventReporter eventTracker, ApiClient apiClient,
                      Logger logger, SpintlyACServiceProvider.Managers dependencies) {
        // The backend must exist before refreshAccessPoints runs below, because the refresh pushes
        // devices and configs into it.
        accessController = new BleBackend(context, eventTracker, logger);
        this.logger = logger;
        this.session = session;
        this.apiClient = apiClient;
        this.dependencies = dependencies;
        this.eventTracker = eventTracker;
        // accessPoints is already initialized here even though it is declared below, because Java
        // runs field initializers before the constructor body.
        refreshAccessPoints();
        // Any change notification rebuilds the whole list; the observable and argument are
        // ignored.
        session.getChangeNotifier().addObserver((o, arg) -> onSessionChanged(o, arg));
    }
    //endregion

    private AccessPointList accessPoints = new AccessPointList();

    /**
     * With a synced config the list is rebuilt from it. Without one the list is emptied and the
     * backend gets an empty device list and null configs, so it holds no devices from an earlier
     * session.
     */
    private void refreshAccessPoints() {
        AccessorConfig config = session.getSyncData();
        if (config != null) {
            loadAccessData(config);
        } else {
            accessPoints.clear();
            accessController.updateDevices(accessPoints);
            accessController.setCalibrationConfig(null);
            accessController.setScanConfig(null);
            accessController.setAdvertiseConfig(null);
        }
    }

    /**
     * A failed response's error is passed through when it is an Exception; any other Throwable is
     * wrapped as the cause of a new Exception.
     */
    private static void handleRemoteUnlockResult(RemoteUnlockCallback callback, String tagID, ApiResponse response) {
        if (response.isSuccess()) {
            callback.onSuccess(tagID);
        } else {
            Object error = response.getError();
            callback.onFailure((error instanceof Exception) ? (Exception) error : new Exception(response.getError()));
        }
    }

    /**
     * Loads all access point/device data to memory
     */
    private void loadAccessData(final AccessorConfig config) {
        // Cleared first so that access points removed from the config do not linger.
        accessPoints.clear();

        // Creates all access point/device data from the database response
        for (AccessPointPayload accessPoint : config.getAccessPoints()) {
            // Null access points are skipped. Each device becomes its own entry carrying its
            // access point's id, so an access point with two devices yields two entries under one
            // id, and findAllById returns both.
            if (accessPoint != null) {
                for (DevicePayload device : accessPoint.getDevices()) {
                    // Serial, MAC, key and the RSSI references come from the device. Proximity,
                    // tap and click settings come from the access point and are copied onto each
                    // of its devices. The mobile ID comes from the config.
                    BleDeviceInfo access = new BleDeviceInfo(
                            device.getSerialNumber(), accessPoint.getId(), device.getDeviceType(),
                            device.getMacId(), device.getDevEncryptionKey()
                    )
                            .setCalRssi(device.getRxRefRssiCh37(), device.getRxRefRssiCh38(), device.getRxRefRssiCh39())
                            .setTxRssi(device.getTxRefRssiCh37(), device.getTxRefRssiCh38(), device.getTxRefRssiCh39())
                            .setProximityAccess(accessPoint.isProximityAccess())
                            .setTapToAccess(accessPoint.isTapToAccess())
                            .setProximitySettings(accessPoint.getProximitySettings())
                            .setRssiFloor(accessPoint.getOffsetClickToAccess())
                            .setCalibrationMode(accessPoint.getClickToAccessType())
                            .setMobileId(config.getMobileId())
                            .setConnModeOnly(device.isConnModeOnly());
                    accessPoints.add(access);
                }
            }
        }

        accessController.setCalibrationConfig(config.getCalibrationSettings());
        accessController.setScanConfig(config.getCommonAccessPointSettings());
        // The advertise config is taken from the session's error parameters, not from the synced
        // config.
        accessController.setAdvertiseConfig(session.getErrorParameters());
        accessController.updateDevices(accessPoints);
    }

    private void onSessionChanged(Observable o, Object arg) {
        refreshAccessPoints();
    }

    @Override
    public void bleUnlockAccessPoint(@NonNull String possibleAccessPointId, byte accessType, @NonNull final UnlockCallback callback) {
        // The login check comes before any lookup, so a logged-out caller gets
        // UnauthorisedException even for an unknown id.
        if (!dependencies.credentialManager.isLoggedIn()) {
            callback.onFailure(new UnauthorisedException("Not logged in yet"));
            return;
        }

        // Every device registered under the access point id; the backend decides which of them to
        // unlock.
        final List<BleDeviceInfo> devices = accessPoints.findAllById(possibleAccessPointId);

        // The callback is notified before logging and reporting, so a JSON failure while building
        // the event (which is swallowed) cannot keep the caller waiting.
        if (devices.isEmpty()) {
            callback.onFailure(new AccessPointMissingException("Requested Access point not found. You may not have permission"));
            logger.log("AccessManager", LogLevel.ERROR, "bleUnlockAccessPoint No Devices with access point id (" + possibleAccessPointId + ") found in database");
            try {
                JSONObject object = new JSONObject();
                object.put("additionalInfo", "accessPoint: " + possibleAccessPointId + "not available in the local database");
                object.put("method", "openButton");
                object.put("type", AccessPointMissingException.class.getSimpleName());
                object.put("deviceSerialNumber", "");
                eventTracker.sendSdkLog("error", "access", 1, object);
            } catch (JSONException ignored) {}
            return;
        }

        accessController.unlockDevices(devices, accessType, callback);
    }

    @Override
    public void bleUnlockAccessPoint(@NonNull String possibleAccessPointId, @NonNull String possibleDirection, byte accessType, @NonNull final UnlockCallback callback) {
        if (!dependencies.credentialManager.isLoggedIn()) {
            callback.onFailure(new UnauthorisedException("Not logged in yet"));
            return;
        }

        // The direction narrows the lookup to a single device of the access point.
        final BleDeviceInfo device = accessPoints.findByIdAndKey(possibleAccessPointId, possibleDirection);

        if (device == null) {
            callback.onFailure(new AccessPointMissingException("Requested Access point not found. You may not have permission"));
            logger.log("AccessManager", LogLevel.ERROR, "bleUnlockAccessPoint Devices with access point id (" + possibleAccessPointId
                    + ") and direction:" + possibleDirection + " not found in database");
            try {
                JSONObject object = new JSONObject();
                object.put("additionalInfo", "accessPoint: " + possibleAccessPointId + ", deviceTag: " + possibleDirection + "not available in the local database");
                object.put("method", "openButton");
                object.put("type", UnauthorisedException.class.getSimpleName());
                object.put("deviceSerialNumber", "");
                eventTracker.sendSdkLog("error", "access", 1, object);
            } catch (JSONException ignored) {}
            return;
        }

        // Wrapped in a one-element list so it goes through the same backend path as the
        // multi-device overload.
        accessController.unlockDevices(Collections.singletonList(device), accessType, callback);
    }

    @Override
    public void bleUnlockClosestAccessPoint(byte accessType, @NonNull UnlockCallback callback) {
        if (!dependencies.credentialManager.isLoggedIn()) {
            callback.onFailure(new UnauthorisedException("Not logged in yet"));
            return;
        }

        // Copied only to test for emptiness; the backend's unlock below picks from the devices it
        // was given through updateDevices.
        List<BleDeviceInfo> devices = new ArrayList<>(accessPoints);

        if (devices.isEmpty()) {
            callback.onFailure(new AccessPointMissingException("No Access points available. You may not have permission"));
            logger.log("AccessManager", LogLevel.ERROR, "bleUnlockClosestAccessPoint No devices available in local database");
            try {
                JSONObject object = new JSONObject();
                object.put("additionalInfo", "No Access points available in the local database");
                object.put("method", "openButton");
                object.put("type", AccessPointMissingException.class.getSimpleName());
                object.put("deviceSerialNumber", "");
                eventTracker.sendSdkLog("error", "access", 1, object);
            } catch (JSONException ignored) {}
            return;
        }

        // Unlike the id-based overloads, no device list is passed.
        accessController.unlock(accessType, callback);
    }

    @Override
    public void getClosestDevice(@NonNull DeviceCallback callback) {
        // No login check; the backend answers from its own scan state.
        accessController.getDevice(callback);
    }

    @Override
    public LiveData<List<AccessPointBleDevice>> getScannedDevicesLiveData() {
        return accessController.getDeviceLiveData();
    }

    @Override
    public boolean isCalibrated() {
        return accessController.hasCalibration();
    }

    @Override
    public boolean isCalibrationSupported() {
        // Calibration support is reported as the backend's advertisement support.
        return accessController.isAdvertisementSupported();
    }

    @Override
    public void remoteUnlockAccessPoint(@NonNull String tagID, @NonNull RemoteUnlockCallback callback) {
        if (!dependencies.credentialManager.isLoggedIn()) {
            callback.onFailure(new UnauthorisedException("Not logged in yet"));
            return;
        }

        // Even though the unlock is done by the server, the id must match a locally known device.
        List<BleDeviceInfo> devices = accessPoints.findAllById(tagID);

        if (devices.isEmpty()) {
            try {
                JSONObject object = new JSONObject();
                object.put("additionalInfo", "accessPointId: " + tagID + ", devices not found");
                object.put("method", "remoteUnlock");
                object.put("type", UnauthorisedException.class.getSimpleName());
                object.put("deviceSerialNumber", "");
                object.put("accessPointId", "" + tagID);
                eventTracker.sendSdkLog("error", "access", 1, object);
            } catch (JSONException ignored) {}
            // Here the event is sent before the callback, the reverse of the BLE paths.
            callback.onFailure(new AccessPointMissingException("Requested Access point is not found in local database"));
            return;
        }

        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject();
            dataObj.put("accessPointId", tagID);
            dataObj.put("mobileId", session.getMobileId());
            // POSTs the access point id and mobile ID. ApiClient adds the token and handles
            // retries and a 401 refresh, and the final response reaches the caller through
            // handleRemoteUnlockResult.
            apiClient.sendPostRequest(ApiConfig.baseUrl + "/v2/mobileManagement/remoteOpen", dataObj, response -> handleRemoteUnlockResult(callback, tagID, response));
        } catch (JSONException e) {
            // A failure while building the body goes straight to the caller and no request is
            // sent.
            callback.onFailure(e);
        }
    }

    @Override
    public void resetCalibration() {
        accessController.clearCalibration();
    }

    @Override
    public void setProximityCallback(@Nullable ProximityCallback callback) {
        // The callback may be null; it is handed to the backend as given.
        accessController.startProximityMonitoring(callback);
    }

    @Override
    public void startBleScan() {
        accessController.startScanning();
    }

    @Override
    public void startCalibration(@NonNull String possibleAccessPointId, @NonNull String direction, @NonNull CalibrationCallback callback) {
        // No login check here, unlike the unlock paths.
        BleDeviceInfo device = accessPoints.findByIdAndKey(possibleAccessPointId, direction);

        if (device == null) {
            callback.onFailure(new AccessPointMissingException("Requested device is not available in the local database"));
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("additionalInfo", AccessPointMissingException.class.getSimpleName() + " accessPointId: " + possibleAccessPointId + " tag: " + direction);
                jsonObject.put("deviceSerialNumber", "");
                eventTracker.sendSdkLog("error", "calibration", 1, jsonObject);
            } catch (JSONException ignored) {}
            return;
        }

        accessController.calibrate(device, callback);
    }

    @Override
    public void stopBleScan() {
        accessController.stopScanning();
    }

    @Override
    public void stopCalibration() {
        // Stopping calibration resets the whole backend state.
        accessController.reset();
    }
}
