package com.pelnetro.smartaccesssdk.support;

import java.util.UUID;

/**
 * The three custom UUIDs differ only in the third and fourth hex digits of the first group; the
 * descriptor is the standard Bluetooth 0x2902 client configuration descriptor.
 */
public class BleUuids {
    /**
     * BLE service UUID to advertise service data on.
     */
    public static final UUID serviceUuid = UUID.fromString("6f400000-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * BLE characteristic UUID to write data to.
     */
    public static final UUID writeCharacteristic = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * BLE characteristic UUID to listen for notifications on.
     */
    public static final UUID notifyCharacteristic = UUID.fromString("6f400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * BLE client characteristic configuration descriptor.
     */
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");



}
