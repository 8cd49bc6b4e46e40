/*
 * Callbacks that GattManager invokes as a device is scanned, connects, finishes setup, exchanges
 * characteristic data, changes MTU and disconnects; only onMtuChanged has a default, which ignores
 * the event.
 */
package com.pelnetro.smartaccesssdk.gatt;

import com.pelnetro.smartaccesssdk.models.DeviceSession;

import java.util.List;
import java.util.UUID;

public abstract class GattListener {
    public abstract void onDeviceDiscovered(DeviceSession deviceSession);

    public abstract void onConnected(DeviceSession deviceSession);

    public abstract void onCharacteristicValue(DeviceSession deviceSession, UUID uuid, byte[] data);

    public abstract void onCharacteristicWritten(DeviceSession deviceSession, UUID uuid, byte[] data);

    public abstract void onDisconnected(DeviceSession deviceSession);

    /**
     * Read after each service discovery: every UUID becomes one notify request after the MTU
     * request, and null means none.
     */
    public abstract List<UUID> getNotifyUuids();

    public abstract void onRequestReady(DeviceSession deviceSession);

    public void onMtuChanged(DeviceSession deviceSession, int newMtu) {
        // Default no-op, subclasses can override
    }
}
