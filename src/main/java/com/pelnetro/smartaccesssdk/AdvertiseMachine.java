package com.pelnetro.smartaccesssdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.RequiresApi;

import com.pelnetro.smartaccesssdk.models.AdvertiseRequest;
import com.pelnetro.smartaccesssdk.logging.LogLevel;
import com.pelnetro.smartaccesssdk.logging.Logger;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Advertises commands taken from a queue via the phone's BLE advertisement.
 *
 * Each advertisement is stopped 50ms after the duration given by its entry has passed.
 * When a new advertisement replaces an old one, the old advertisement is stopped immediately.
 */
class AdvertiseMachine implements Runnable {

    /**
     * These settings are fixed for every advertisement started by this machine.
     */
    private int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
    private int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;

    /**
     * Current advertisement entry {@link AdvertiseRequest}
     */
    private AdvertiseRequest currentAdvertisement = null;

    /**
     * Advertise callback listener
     */
    private AdvertiseCallback advertiseCallback = null;

    /**
     * Handles periodic advertisement timeout
     */
    private Handler handler = null;

    /**
     * Worker thread for the advertise machine
     */
    private HandlerThread handlerThread = null;

    /**
     * Stops the active advertisement and clears the current entry
     */
    private Runnable stopAdvertisingTask = new Runnable() {
        @Override
        public void run() {
            // Stopping is only possible on API 21 and above. On older versions only the current
            // entry is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopAdvertising2(advertiseCallback);
            }

            // This runs both as a scheduled task and directly. The early return makes repeated
            // runs with no current entry harmless.
            if (currentAdvertisement == null) return;
            currentAdvertisement = null;
            handler.removeCallbacks(this);
        }
    };

    /**
     * BLE advertisement queue
     */
    private LinkedBlockingQueue<AdvertiseRequest> advertisementQueue;

    private Logger logger;
    private AccessEventReporter eventTracker;

    AdvertiseMachine(LinkedBlockingQueue<AdvertiseRequest> queue, Logger logger, AccessEventReporter tracker) {
        this.advertisementQueue = queue;
        this.logger = logger;
        this.eventTracker = tracker;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private AdvertiseCallback getOrCreateCallback() {
        // A single callback instance is reused, so stopAdvertising with this same callback stops
        // whichever advertisement it started.
        if (advertiseCallback == null) advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                logger.log("AdvertiseMachine", LogLevel.ERROR,
                        String.format("Advertisement Start Failure error code: %s", String.valueOf(errorCode)));
                // A failed start clears the current entry, so the next request always starts a
                // fresh advertisement.
                stopAdvertisingTask.run();

                eventTracker.sendSdkLog("error", "advertiser", 1, new JSONObject(new HashMap<String, String>() {{
                    put("errorCode", String.valueOf(errorCode));
                }}));
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                logger.log("AdvertiseMachine", LogLevel.VERBOSE, "Advertisement Start Success");
            }
        };
        return advertiseCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private AdvertiseSettings buildSettings(int mode, int txPowerLevel) {

        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode)
                .setTxPowerLevel(txPowerLevel)
                .setConnectable(false)
                .build();
    }

    @RequiresApi(21)
    private void stopAdvertising2(AdvertiseCallback callback) {
        if (callback != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The adapter must be enabled before the advertiser is used. When it is disabled the
            // stop is skipped.
            if (bluetoothAdapter.isEnabled()) {
                logger.log("AdvertiseMachine", LogLevel.VERBOSE, ("Advertiser Stopping any active advertisement"));
                bluetoothAdapter.getBluetoothLeAdvertiser().stopAdvertising(callback);
            }
        }
    }

    /**
     * Handles BLE advertisement
     */
    private void startAdvertising(AdvertiseData data, int mode, int txPowerLevel) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeAdvertiser bluetoothLeAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            // The advertiser is null when the device cannot advertise, and the request is then
            // silently dropped.
            if (bluetoothLeAdvertiser != null) {
                AdvertiseSettings advertiseSettings = buildSettings(mode, txPowerLevel);
                bluetoothLeAdvertiser.startAdvertising(advertiseSettings, data, null, getOrCreateCallback());
            }
        }
    }

    /**
     * Handles the event when the current advertisement has timed out
     */
    private void onAdvertisementEnded(AdvertiseRequest advertisement) {
        // A timeout from a request that has since been replaced is ignored, so it cannot stop the
        // newer advertisement.
        if (currentAdvertisement == advertisement) {
            handler.post(stopAdvertisingTask);
        }
    }

    private void startWorkerThread() {
        handlerThread = new HandlerThread(AdvertiseMachine.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Advertise the command provided if either
     *  - no previous advertisement is still active (i.e. start new advertisement)
     *  - previous advertisement data is different from provided one (i.e. new advertisement replaces old)
     *
     * Schedules a stopping of the advertisement if it takes too long to continue
     * advertising the provided command
     */
    private void advertise(AdvertiseRequest request) {
        // Start a new advertisement if
        // - none currently exist OR
        // - old advertisement does not match current advertisement
        try {

            // Equal data keeps the running advertisement and only extends its deadline, which
            // avoids a stop/start gap on repeated requests.
            if (currentAdvertisement == null || !request.getAdvertiseData().equals(currentAdvertisement.getAdvertiseData())) {
                stopAdvertisingTask.run();
                startAdvertising(request.getAdvertiseData(), advertiseMode, txPowerLevel);
            }

            currentAdvertisement = request; //override advertisement
            currentAdvertisement.setCallback(() -> {
                onAdvertisementEnded(request);
            });

            // Schedule a stop of advertisement 50msec after the request's duration
            handler.removeCallbacks(stopAdvertisingTask);
            // getTimestamp is used as a delay in ms. For example, 300 stops the advertisement 350
            // ms after this call unless another request reschedules it.
            handler.postDelayed(stopAdvertisingTask, request.getTimestamp() + 50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The handler thread must exist before the first advertise call, which posts to the
        // handler.
        startWorkerThread();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                AdvertiseRequest request = advertisementQueue.take();
                advertise(request);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while waiting on the queue ends the loop, and any advertisement is
                // then stopped.
                break;
            }
        }

        // cleanup
        if (advertiseCallback != null) {
            stopAdvertisingTask.run();
        }
        handlerThread.quitSafely();
    }
}
