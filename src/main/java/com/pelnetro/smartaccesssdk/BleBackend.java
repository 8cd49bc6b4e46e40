/*
 * Coordinates the SDK's Bluetooth LE work through a chain of queues. Scan results from
 * BleScanService go into a queue that an AccessLogicMachine thread consumes, and that machine
 * feeds two request queues, each drained by its own AdvertiseMachine thread. The same
 * AccessPointList instance is shared by the logic machine and the BleDeviceTracker, so updates
 * change its contents instead of replacing the object. Public operations first check Bluetooth,
 * permission and location, then delegate to the logic machine and re-post its callbacks onto the
 * main looper. Scan-service state, advertising support and the calibration result persist in one
 * private SharedPreferences file so they survive process restarts.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.errors.BluetoothOffException;
import com.pelnetro.smartaccesssdk.errors.DeviceNotFoundException;
import com.pelnetro.smartaccesssdk.errors.LocationPermissionDeniedException;
import com.pelnetro.smartaccesssdk.errors.LocationServiceOffException;
import com.pelnetro.smartaccesssdk.errors.NoDevicesAvailableException;
import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.interfaces.DeviceCallback;
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.models.AccessPointBleDevice;
import com.pelnetro.smartaccesssdk.models.AdvertiseRequest;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.CalibrationResult;
import com.pelnetro.smartaccesssdk.models.ConnectionState;
import com.pelnetro.smartaccesssdk.models.payload.AccessLimits;
import com.pelnetro.smartaccesssdk.models.payload.CalibrationSettings;
import com.pelnetro.smartaccesssdk.models.payload.TimeoutSettings;
import com.pelnetro.smartaccesssdk.support.BleSupport;
import com.pelnetro.smartaccesssdk.support.HexUtils;
import com.pelnetro.smartaccesssdk.logging.LogLevel;
import com.pelnetro.smartaccesssdk.logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import static com.pelnetro.smartaccesssdk.logging.LogLevel.DEBUG;
import static com.pelnetro.smartaccesssdk.logging.LogLevel.ERROR;
import static com.pelnetro.smartaccesssdk.logging.LogLevel.INFO;
import static com.pelnetro.smartaccesssdk.logging.LogLevel.VERBOSE;

class BleBackend {
    private static final String TAG = "BleBackend";

    /**
     * Filled by the scan callback and drained by the access logic; a blocking queue lets producer
     * and consumer work on different threads without extra locking.
     */
    private LinkedBlockingQueue<ScanResult> scanResults = new LinkedBlockingQueue<>();
    /**
     * Each advertiser queue has one AdvertiseMachine consumer, and the access logic is the
     * producer for both.
     */
    private LinkedBlockingQueue<AdvertiseRequest> advertiserQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<AdvertiseRequest> advertiserQueue2 = new LinkedBlockingQueue<>();

    /**
     * Shared by reference with the tracker and the access logic; updateDevices mutates it in place
     * so both keep seeing the current list.
     */
    private AccessPointList devices = new AccessPointList();

    private BleDeviceTracker deviceRepository;

    /**
     * These running flags keep a second thread from being started for the same role; only the
     * start and stop methods change them, not the threads themselves.
     */
    private boolean advertiserRunning = false;
    private boolean advertiser2Running = false;
    private boolean accessLogicRunning = false;
    /**
     * Time of the last unpaired NoDevicesAvailableException, or 0 after a pair triggered a scan
     * restart; see handleNoDevicesAvailable.
     */
    private long lastNoDevicesTime;

    private Thread advertiserThread;
    private Thread advertiserThread2;
    private Thread accessLogicThread;
    private AccessLogicMachine accessLogic;

    private AccessEventReporter eventReporter;
    private Logger logger;
    private Context context;

    /**
     * Used to deliver asynchronous results from the logic machine to the app on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BleBackend(Context applicationContext, AccessEventReporter eventReporter, Logger logger) {
        this.context = applicationContext.getApplicationContext();
        this.eventReporter = eventReporter;
        this.logger = logger;
        this.deviceRepository = new BleDeviceTracker(devices);

        // The scan callback is installed before the logic thread starts; results arriving early
        // simply wait in scanResults.
        setupScanCallback();

        startAccessLogic();
        startAdvertiser();

        // The cached advertising flag is refreshed only while Bluetooth is on; otherwise the
        // earlier stored value is kept for isAdvertisementSupported to fall back on.
        if (BleSupport.isBluetoothEnabled()) {
            applicationContext.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("ADVERTISEMENT_SUPPORTED", BleSupport.isAdvertisingSupported())
                    .apply();
        }
    }

    /**
     * Checks Bluetooth, then location permission, then location services, and throws on the first
     * that fails, so a caller sees one cause. The rethrow needs no throws clause because these
     * exceptions are unchecked; callers either catch and forward them or let them propagate.
     */
    private void checkRequirements() {
        try{
            if (!BleSupport.isBluetoothEnabled()) throw new BluetoothOffException();
            if (!BleSupport.hasLocationPermission(context)) throw new LocationPermissionDeniedException();
            if (!BleSupport.isLocationEnabled(context)) throw new LocationServiceOffException();
        } catch(Exception e) {
            logger.log(TAG, ERROR, "checkRequirements: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Uncaught-exception handler for the logic thread: stop clears the running flag so the
     * following start builds a fresh AccessLogicMachine on the same queues and device list,
     * keeping already queued scan results.
     */
    private void onAccessLogicError(Thread t, Throwable throwable) {
        logger.log(TAG, ERROR, "accessLogicServiceThread : "+Arrays.toString(throwable.getStackTrace()));
        stopAccessLogic();
        startAccessLogic();
    }

    /**
     * Same restart pattern for the first advertiser; since stopAdvertiser and startAdvertiser also
     * cover the second advertiser, both threads are recreated.
     */
    private void onAdvertiserError(Thread t, Throwable throwable) {
        logger.log(TAG, ERROR, "advertiserThread : "+Arrays.toString(throwable.getStackTrace()));
        stopAdvertiser();
        startAdvertiser();
    }

    /**
     * Restarts the scan service after two NoDevicesAvailableExceptions less than 10 s apart, and
     * only if the app had asked for scanning. Example: a failure at t=100000 ms records the time;
     * another at 105000 ms is 5000 ms later, so the timestamp is zeroed and the service restarted;
     * a third right after compares against 0 and only records its time.
     */
    private void handleNoDevicesAvailable() {
        if (System.currentTimeMillis() - lastNoDevicesTime < 10000L) {
            // Zeroing means a fresh pair of failures is needed before the next restart.
            lastNoDevicesTime = 0;
            SharedPreferences pref = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE);
            if (pref.getBoolean("SCAN_SERVICE_RUNNING", false)) {
                logger.log(TAG, LogLevel.WARN, "Received consecutive no device available exception. Requesting start scan");
                startScanService();
            }
        } else {
            lastNoDevicesTime = System.currentTimeMillis();
        }
    }

    /**
     * Restarts only the second advertiser; the first is left running.
     */
    private void onAdvertiser2Error(Thread t, Throwable throwable) {
        logger.log(TAG, ERROR, "advertiserThread2 : "+Arrays.toString(throwable.getStackTrace()));
        stopAdvertiser2();
        startAdvertiser2();
    }

    /**
     * From API 26 a service started from the background has to be started as a foreground service,
     * hence the version split.
     */
    private void startScanService() {
        Intent serviceIntent = new Intent(context, BleScanService.class);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Only stops the service; the persisted running flag is handled by stopScanning.
     */
    private void stopScanService() {
        Intent serviceIntent = new Intent(context, BleScanService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Installs a static callback on BleScanService so its results reach this instance's queue,
     * hands the service the logger, and resumes scanning if the persisted flag says the app last
     * asked for it.
     */
    private void setupScanCallback() {
        BleScanService.externalCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // This should never happen
                logger.log("BleScanService", ERROR, "UNEXPECTED BATCH SCANNED: count"+results.size());
            }
            @Override
            public void onScanFailed(int errorCode) {
                // Scan failures are logged and also reported through the event reporter with the
                // numeric error code.
                logger.log("BleScanService", ERROR, "Scan Failure error code: "+errorCode);
                eventReporter.sendSdkLog("error", "scanner", 1, new JSONObject(new HashMap<String, String>() {{
                    put("errorCode", String.valueOf(errorCode));
                }}));
            }
            @Override
            public void onScanResult(final int type, final ScanResult result) {
                // A missing scan record is logged as an empty hex string instead of failing.
                logger.log("BleScanService", VERBOSE, "RX: Device: " + result.getDevice().getAddress()
                        + " Rssi: " + result.getRssi()
                        + " Raw data: " + HexUtils.toHex(result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes()));
                // Only single results are queued for the access logic; batch results are just
                // logged.
                scanResults.add(result);
            }
        };
        // Pass log to the scan service
        BleScanService.logger = logger;

        SharedPreferences pref = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE);
        // Resumes scanning after a process restart as long as stopScanning has not cleared the
        // flag.
        if (pref.getBoolean("SCAN_SERVICE_RUNNING", false)) startScanService();
    }

    /**
     * When the thread is already marked running, only the log line is written.
     */
    private void startAccessLogic() {
        logger.log(TAG, INFO, "startAccessLogicThread");
        if (!accessLogicRunning) {
            // Handle data storage
            AccessLogicMachine.CalibrationStore calibrationStore = new AccessLogicMachine.CalibrationStore() {
                @Override
                public CalibrationResult getCalibrationResult() {
                    // The calibration result is stored as Gson JSON under CALIBRATION_RESULT; an
                    // absent key gives the logic machine null.
                    String calibrationResult = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                            .getString("CALIBRATION_RESULT", null);
                    if (calibrationResult == null) {
                        return null;
                    }
                    return new Gson().fromJson(calibrationResult, CalibrationResult.class);
                }

                @Override
                public void setCalibrationResult(CalibrationResult calibrationResult) {
                    // Serialising the same type keeps the stored JSON readable by
                    // getCalibrationResult; apply writes asynchronously.
                    String calibData = new Gson().toJson(calibrationResult);
                    context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                            .edit()
                            .putString("CALIBRATION_RESULT", calibData)
                            .apply();
                }
            };

            AccessLogicMachine.DeviceStateListener deviceStateListener = new AccessLogicMachine.DeviceStateListener() {
                @Override
                public void onDeviceStateUpdated(BleDeviceInfo device, ConnectionState state) {
                    // Device state changes reported by the logic machine are forwarded to the
                    // tracker that backs getDeviceLiveData.
                    deviceRepository.recordSighting(device, state);
                }
            };
            

            // All queues and the device list are handed over by reference, linking the scanner,
            // this logic machine and both advertisers.
            accessLogic = new AccessLogicMachine(
                    context,
                    scanResults,
                    advertiserQueue,
                    advertiserQueue2,
                    devices,
                    eventReporter,
                    logger,
                    calibrationStore,
                    deviceStateListener);
            accessLogicThread = new Thread(accessLogic);
            // The handler is set before start so an early crash still triggers the restart.
            accessLogicThread.setUncaughtExceptionHandler(this::onAccessLogicError);
            accessLogicThread.start();
        }
        accessLogicRunning = true;
    }

    /**
     * Synchronized, as is startAdvertiser2, so two concurrent start calls cannot both see the flag
     * false and create two threads for one queue. Starting the first advertiser always also
     * ensures the second runs.
     */
    private synchronized void startAdvertiser() {
        logger.log(TAG, INFO, "startAdvertiserThread");
        if (!advertiserRunning) {
            advertiserThread = new Thread(new AdvertiseMachine(advertiserQueue, logger, eventReporter));
            advertiserThread.setUncaughtExceptionHandler(this::onAdvertiserError);
            advertiserThread.start();
        }
        advertiserRunning = true;
        startAdvertiser2();
    }

    private synchronized void startAdvertiser2() {
        logger.log(TAG, INFO, "startAdvertiserThread2");
        if (!advertiser2Running) {
            advertiserThread2 = new Thread(new AdvertiseMachine(advertiserQueue2, logger, eventReporter));
            advertiserThread2.setUncaughtExceptionHandler(this::onAdvertiser2Error);
            advertiserThread2.start();
        }
        advertiser2Running = true;
    }

    /**
     * Interrupts the thread and clears the flag without waiting for it to end; accessLogic keeps
     * pointing at the old machine until the next start replaces it.
     */
    private void stopAccessLogic() {
        logger.log(TAG, INFO, "stopAccessLogicThread");
        if (accessLogicRunning) {
            accessLogicThread.interrupt();
        }
        accessLogicRunning = false;
    }

    /**
     * Stopping the first advertiser also stops the second, mirroring startAdvertiser.
     */
    private void stopAdvertiser() {
        logger.log(TAG, INFO, "stopAdvertiserThread");
        if (advertiserRunning) {
            advertiserThread.interrupt();
        }
        advertiserRunning = false;
        stopAdvertiser2();
    }

    private void stopAdvertiser2() {
        logger.log(TAG, INFO, "stopAdvertiserThread2");
        if (advertiser2Running) {
            advertiserThread2.interrupt();
        }
        advertiser2Running = false;
    }

    /**
     * A failed requirement is reported synchronously on the caller's thread; later results come
     * from the logic machine and are re-posted to the main looper.
     */
    void unlock(byte additionalPacket, UnlockCallback unlockCallback) {
        try {
            checkRequirements();
        } catch (Exception e) {
            unlockCallback.onFailure(e);
            return;
        }

        // I want to unlock

        accessLogic.startUnlock(additionalPacket, new UnlockCallback() {
            @Override
            public void onSuccess(@NonNull String deviceId, @NonNull String type, byte data) {
                mainHandler.post(() -> unlockCallback.onSuccess(deviceId, type, data));
            }

            @Override
            public void onDeviceFound(@NonNull String deviceId, @NonNull String type) {
                mainHandler.post(() -> unlockCallback.onDeviceFound(deviceId, type));
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                mainHandler.post(() -> unlockCallback.onFailure(e));
                // After informing the app, repeated no-device failures may restart the scan
                // service.
                if (e instanceof NoDevicesAvailableException) {
                    handleNoDevicesAvailable();
                }
            }
        });
    }

    /**
     * Answers synchronously on the caller's thread, failing when the scan service is not scanning
     * or when the logic machine finds no nearest device in the shared list.
     */
    void getDevice(DeviceCallback callback) {
        try {
            checkRequirements();
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        if (!BleScanService.isScanning) {
            callback.onFailure(new NoDevicesAvailableException("No devices scanned recently"));
            return;
        }
        BleDeviceInfo nearest = accessLogic.findNearestDevice(devices);
        if (nearest == null) {
            callback.onFailure(new NoDevicesAvailableException("No devices scanned recently"));
            return;
        }
        callback.onSuccess(nearest.getId(), nearest.getTag());
    }

    /**
     * Only replaces the callback on the logic machine; no requirement check is made.
     */
    void startProximityMonitoring(ProximityCallback callback) {
        accessLogic.setProximityCallback(callback);
    }

    /**
     * The requirement, phone-advertising and device-mode checks share one catch, so any of these
     * failures, including the RuntimeExceptions, reaches onFailure synchronously.
     */
    void calibrate(BleDeviceInfo device, CalibrationCallback calibrationCallback) {
        try {
            checkRequirements();
            // Calibration needs the phone to advertise. Connection-only devices are rejected.
            if (!isAdvertisementSupported()) {
                throw new RuntimeException("Phone doesn't support calibration");
            }
            if (device.isConnModeOnly()) {
                throw new RuntimeException("Device doesn't support calibration");
            }
        } catch (Exception e) {
            calibrationCallback.onFailure(e);
            return;
        }

        // Calibration is refused with DeviceNotFoundException while the scan service is not
        // scanning.
        if (!BleScanService.isScanning) {
            calibrationCallback.onFailure(new DeviceNotFoundException());
            return;
        }

        // Start calibration
        accessLogic.startCalibration(device, new CalibrationCallback() {
            @Override
            public void onFailure(Exception e) {
                mainHandler.post(() -> calibrationCallback.onFailure(e));
            }

            @Override
            public void onSuccess() {
                mainHandler.post(calibrationCallback::onSuccess);
            }
        });
    }

    /**
     * This and the next two setters forward their config to the logic machine without validating
     * or persisting it.
     */
    void setCalibrationConfig(CalibrationSettings config) {
        accessLogic.setRssiConfig(config);
    }

    void setScanConfig(AccessLimits config) {
        accessLogic.setRssiThresholds(config);
    }

    void setAdvertiseConfig(TimeoutSettings config) {
        accessLogic.setErrorParameters(config);
    }

    /**
     * Replaces the contents of the shared list in place rather than the reference, so the logic
     * machine and tracker see the new devices. An empty list stops both advertisers; a non-empty
     * one starts them, which does nothing if they already run.
     */
    void updateDevices(AccessPointList accessPointList) {
        devices.clear();
        devices.addAll(accessPointList);
        logger.log(TAG, DEBUG, "Devices updated. Count = "+devices.size());

        if (devices.size()==0) {
            stopAdvertiser();
        } else {
            startAdvertiser();
        }
    }

    /**
     * Same flow as unlock, but the logic machine is given a prioritized device list and an unlock
     * code.
     */
    void unlockDevices(List<BleDeviceInfo> prioritizedDevices, byte unlockCode, UnlockCallback unlockCallback) {
        try {
            checkRequirements();
        } catch (Exception e) {
            unlockCallback.onFailure(e);
            return;
        }
        // I want to unlock
        accessLogic.startUnlockForDevices(prioritizedDevices, unlockCode, new UnlockCallback() {
            @Override
            public void onDeviceFound(@NonNull String deviceId, @NonNull String type) {
                mainHandler.post(() -> unlockCallback.onDeviceFound(deviceId, type));
            }

            @Override
            public void onSuccess(@NonNull String deviceId, @NonNull String type, byte data) {
                mainHandler.post(() -> unlockCallback.onSuccess(deviceId, type, data));
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                mainHandler.post(() -> unlockCallback.onFailure(e));
                if (e instanceof NoDevicesAvailableException) {
                    handleNoDevicesAvailable();
                }
            }
        });
    }

    LiveData<List<AccessPointBleDevice>> getDeviceLiveData() {
        return deviceRepository.getLiveDevices();
    }

    /**
     * Checks only that a stored result exists, not that it parses.
     */
    boolean hasCalibration() {
        SharedPreferences pref = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE);
        return pref.contains("CALIBRATION_RESULT");
    }

    /**
     * With Bluetooth on, the live answer is cached and returned; with it off, the cached value is
     * returned, false if nothing was ever cached.
     */
    boolean isAdvertisementSupported() {
        if (BleSupport.isBluetoothEnabled()) {
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("ADVERTISEMENT_SUPPORTED", BleSupport.isAdvertisingSupported())
                    .apply();
            return BleSupport.isAdvertisingSupported();
        }
        SharedPreferences pref = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE);
        return pref.getBoolean("ADVERTISEMENT_SUPPORTED", false);
    }

    /**
     * Clears both the persisted result and the logic machine's in-memory data, so neither path
     * keeps using the old calibration.
     */
    void clearCalibration() {
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                .edit()
                .remove("CALIBRATION_RESULT")
                .apply();
        accessLogic.clearCalibrationData();
    }

    /**
     * The service is started and the running flag persisted before checkRequirements, so both
     * happen even when a requirement fails; the exception then propagates to the caller and the
     * advertising flag is not refreshed.
     */
    void startScanning() {
        logger.log(TAG, INFO, "App requested start scanning");
        startScanService();
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("SCAN_SERVICE_RUNNING", true)
                .apply();

        checkRequirements();
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ADVERTISEMENT_SUPPORTED", BleSupport.isAdvertisingSupported())
                .apply();
    }

    /**
     * Clearing the flag stops the constructor and handleNoDevicesAvailable from restarting the
     * service; tracked sightings are dropped as well.
     */
    void stopScanning() {
        logger.log(TAG, INFO, "App requested stop scanning");
        stopScanService();
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("SCAN_SERVICE_RUNNING", false)
                .apply();
        deviceRepository.clearSightings();
    }

    /**
     * Only cancels a calibration in progress; devices, threads and stored data are untouched.
     */
    void reset() {
        accessLogic.cancelCalibration();
    }
}
