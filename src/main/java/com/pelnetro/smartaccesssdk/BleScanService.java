/*
 * Runs the BLE scan inside a foreground service and forwards each scan result or failure to the
 * callback the SDK placed in externalCallback. onStartCommand posts a low-importance notification,
 * promotes the service and starts a scan unless isScanning says one is running. onDestroy stops
 * that scan and clears the flag. The static fields are this service's only link to the rest of the
 * SDK.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.IBinder;

import com.pelnetro.smartaccesssdk.logging.LogLevel;
import com.pelnetro.smartaccesssdk.logging.Logger;

/**
 * Foreground service that runs the BLE scan and hands every result to {@link #externalCallback}.
 */
public class BleScanService extends Service {
    private static final String CHANNEL_ID = "com.pelnetro.smartaccesssdk.scan";
    private static final int NOTIFICATION_ID = 4202;

    /**
     * Static and volatile because they are written from outside the service while scanner
     * callbacks read them, possibly on other threads.
     */
    static volatile ScanCallback externalCallback;
    static volatile Logger logger;
    static volatile boolean isScanning;

    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read once into a local, so a callback cleared between the null check and the call is
            // never dereferenced.
            ScanCallback callback = externalCallback;
            if (callback != null) callback.onScanResult(callbackType, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Cleared so that a later start command can try scanning again.
            isScanning = false;
            ScanCallback callback = externalCallback;
            if (callback != null) callback.onScanFailed(errorCode);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Access point scan", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Scanning for access points")
                .build();
        startForeground(NOTIFICATION_ID, notification);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second start command during a scan only reposts the notification; without an adapter
        // or LE scanner nothing starts and isScanning stays false.
        if (!isScanning && adapter != null && adapter.getBluetoothLeScanner() != null) {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            isScanning = true;
            if (logger != null) logger.log("BleScanService", LogLevel.INFO, "Scan started");
        }
        // Not sticky: if the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        isScanning = false;
        if (logger != null) logger.log("BleScanService", LogLevel.INFO, "Scan stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
