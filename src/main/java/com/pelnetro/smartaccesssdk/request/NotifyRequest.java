/*
 * Turns on notifications for one characteristic: it looks the characteristic up by UUID, checks
 * the notify property, enables local delivery, then writes the enable value to the client
 * configuration descriptor. It returns true only when that descriptor write has started, so
 * GattManager waits for onDescriptorWrite; a false return makes the manager drop the request and
 * move on.
 */
package com.pelnetro.smartaccesssdk.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.pelnetro.smartaccesssdk.support.BleUuids;

import java.util.UUID;

public class NotifyRequest extends GattRequest {
    private final String tag = NotifyRequest.class.getSimpleName();
    private final UUID uuid;

    public NotifyRequest(UUID uuid) {
        super();
        this.uuid = uuid;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if (gatt == null) return false;

        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, uuid);
        if (characteristic == null) {
            return false;
        }

        boolean notifyProperty = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        if (!notifyProperty) {
            return false;
        }

        // Local registration happens even when the descriptor is then missing and false is
        // returned.
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.clientConfigDescriptor);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }

        return false;
    }
}
