/*
 * Asks the GATT for an MTU clamped to 23–517 bytes, e.g. 512 stays 512 and 600 becomes 517; the
 * result arrives in GattManager's onMtuChanged.
 */
package com.pelnetro.smartaccesssdk.request;

import android.bluetooth.BluetoothGatt;

public class MtuRequest extends GattRequest {
    private final String tag = MtuRequest.class.getSimpleName();
    private int mtu;

    public MtuRequest(int mtuSize) {
        this.mtu = mtuSize < 23 ? 23 : (mtuSize > 517 ? 517 : mtuSize);
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        return gatt.requestMtu(mtu);
    }
}
