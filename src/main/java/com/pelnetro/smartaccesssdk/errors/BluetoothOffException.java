/*
 * A BleException with a fixed message reporting that Bluetooth is turned off.
 */
package com.pelnetro.smartaccesssdk.errors;

public class BluetoothOffException extends BleException {
    public BluetoothOffException() {
        super("Bluetooth turned off");
    }
}
