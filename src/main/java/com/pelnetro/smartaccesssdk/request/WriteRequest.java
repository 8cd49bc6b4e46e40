/*
 * Writes a fixed byte value to the characteristic with the given UUID if it allows writes, with or
 * without response. A false return for a missing GATT, characteristic or write property makes
 * GattManager skip the request; true means the write has started and completion arrives in
 * onCharacteristicWrite.
 */
package com.pelnetro.smartaccesssdk.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class WriteRequest extends GattRequest {
    private final UUID uuid;
    private byte[] value;
    private final String tag = WriteRequest.class.getSimpleName();

    public WriteRequest(UUID uuid, byte[] value) {
        super();
        this.uuid = uuid;
        this.value = value;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, uuid);
        if (characteristic == null) {
            return false;
        }
        boolean writeRequest = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean writeCommand = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (!(writeRequest || writeCommand)) {
            return false;
        }

        // The value is set on the characteristic just before the write, because
        // writeCharacteristic sends the characteristic's current value.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }
}
