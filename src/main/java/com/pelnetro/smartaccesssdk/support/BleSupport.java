package com.pelnetro.smartaccesssdk.support;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Utilities for the Bluetooth BLE capabilities of a device
 */
public class BleSupport {
    /**
     * Checks whether the device has BLE capabilities
     * @param context the application context
     * @return true if BLE is available
     */
    public static boolean hasBleFeature(Context context) {
        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    /**
     * Checks whether the bluetooth adapter is available on the device
     * @return true if bluetooth is available
     */
    public static boolean isBluetoothAvailable() {
        // getDefaultAdapter() returns null on devices with no Bluetooth hardware.
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }
    /**
     * Checks whether the bluetooth adapter is enabled on the device
     * @return true if bluetooth is on
     */
    public static boolean isBluetoothEnabled( ) {
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
    /**
     * Get the bluetooth-adapter state.
     * @return BluetoothAdapter state (see constants) or Integer.MIN_VALUE if no bluetooth adapter.
     */
    public static int getBluetoothState() {
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        // Integer.MIN_VALUE cannot clash with any BluetoothAdapter.STATE_ constant, so it marks
        // the no-adapter case.
        return bluetoothAdapter != null ? BluetoothAdapter.getDefaultAdapter().getState() : Integer.MIN_VALUE;
    }
    /**
     * Describe the bluetooth-adapter state.
     * @return BluetoothAdapter state description
     */
    public static String describeState(int bluetoothAdapterState) {
        switch (bluetoothAdapterState) {
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
        }
        // Unknown values are shown by number, so describeState(getBluetoothState()) prints
        // "STATE_UNKNOWN_-2147483648" when there is no adapter.
        return "STATE_UNKNOWN_" + bluetoothAdapterState;
    }
    /**
     * Checks whether the location service is available on the device
     * @param context the application context
     * @return true if location service is available
     */
    public static boolean hasLocationService(Context context) {
        // API 22 and lower are treated as always having location, so no system service lookup is
        // done.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        return locationManager != null;

    }

    /**
     * Checks whether the location service is enabled on the device
     * @param context the application context
     * @return true if location service is on
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        // Either the network or the GPS provider counts as location turned on.
        return (locationManager != null && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    /**
     * Checks whether the access location permission is granted to the app
     * @param context the application context
     * @return true if access-location permission is enabled
     */
    public static boolean hasLocationPermission(Context context) {
        // From API 29 (Q) fine location is required; below that coarse location is enough.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the access background location permission is granted to the app
     * @param context the application context
     * @return true if access background-location permission is enabled
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        // Before Q there is no separate background permission, so the foreground location check
        // stands in for it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return hasLocationPermission(context);
        }
    }
    /**
     * Checks whether the device is capable of scanning BLE advertisements
     * @return true when scanning is supported
     */
    public static boolean isScanSupported(){
        // The scanner is null while Bluetooth is off, so this also reports false when the adapter
        // is disabled.
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null) && bluetoothAdapter.getBluetoothLeScanner()!=null;
    }
    /**
     * Checks whether the device is capable of advertising via BLE
     * @return true when advertising is supported
     */
    public static boolean isAdvertisingSupported(){
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null) && bluetoothAdapter.getBluetoothLeAdvertiser()!=null;
    }
    /**
     * Checks if this is Android 11 or newer.
     */
    public static boolean isAndroid11OrNewer(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.R;
    }


}
