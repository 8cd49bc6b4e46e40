/*
 * Base for single GATT operations: a subclass performs one call on a connected BluetoothGatt and
 * returns false when the call could not be started.
 */
package com.pelnetro.smartaccesssdk.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One GATT operation queued by the GattManager; execute returns false when it cannot start.
 */
public abstract class GattRequest {
    public abstract boolean execute(BluetoothGatt gatt);

    /**
     * Returns the first match across services in getServices order, or null when none has it, such
     * as before service discovery.
     */
    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
