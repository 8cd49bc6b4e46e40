/*
 * Represents one device link keyed by its raw address bytes, holding the Bluetooth device, its
 * GATT handle, connection and readiness flags, the negotiated MTU and a window of recent RSSI
 * samples. Equality, hashing and matchesAddress all compare address contents, so two sessions
 * built from equal byte arrays count as the same device.
 */
package com.pelnetro.smartaccesssdk.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import androidx.annotation.Nullable;

import com.pelnetro.smartaccesssdk.support.Statistics;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceSession {
    private final byte[] address;
    private boolean connected;
    private BluetoothGatt gatt;
    private boolean ready;
    /**
     * Zero until setMtu is called.
     */
    private int mtu;
    private ArrayList<Integer> rssiSamples = new ArrayList<>();
    private BluetoothDevice device;

    public DeviceSession(byte[] deviceAddress, BluetoothDevice device, int rssi, byte[] payload) {
        // The array is kept as passed, not copied, so equality and hashing follow whatever it
        // holds later.
        this.address = deviceAddress;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void addRssiSample(int rssi) {
        // keep only the five most recent samples
        while (rssiSamples.size() >= 5) {
            rssiSamples.remove(0);
        }

        rssiSamples.add(rssi);
        this.setRssi((int) Statistics.mean(this.rssiSamples));
    }

    public void setTimestamp(long timestamp) {
    }

    public void setGatt(BluetoothGatt bluetoothGatt) {
        this.gatt = bluetoothGatt;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean matchesAddress(byte[] otherAddress) {
        return Arrays.equals(address, otherAddress);
    }

    public int getMtu() {
        return mtu;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPayload(byte[] payload) {
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setRssi(int sample) {
    }

    public void setVerified(boolean verified) {
    }

    public byte[] getAddress() {
        return this.address;
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Compares address contents only when the objects are different instances; anything that
        // is not a DeviceSession is unequal.
        if (!super.equals(obj)) {
            if (obj instanceof DeviceSession) {
                DeviceSession other = (DeviceSession) obj;
                return Arrays.equals(this.address, other.address);
            }
        } else {
            return true;
        }
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public int hashCode() {
        // Hashes the same contents equals compares, so {1, 2} and a separate {1, 2} array give
        // equal hashes.
        return Arrays.hashCode(this.address);
    }
}
