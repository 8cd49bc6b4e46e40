/*
 * Tracks one connection's live state: an attached session, a connected flag, a smoothed and a raw
 * signal reading, a timeout callback, a mode byte and a payload. addRssiSample keeps a window of
 * five samples and stores its mean as the last RSSI, while getLatestRssi returns the newest raw
 * sample.
 */
package com.pelnetro.smartaccesssdk.models;

import com.pelnetro.smartaccesssdk.errors.UnsupportedDeviceException;
import com.pelnetro.smartaccesssdk.support.Statistics;

import java.util.ArrayList;

public class ConnectionState {

    private DeviceSession session;
    private boolean connected;
    private SignalHistory rssiHistory = new SignalHistory();
    /**
     * Null until addRssiSample or setLastRssi runs, so callers must handle the boxed null.
     */
    private Integer lastRssi = null;
    private long timestamp = 0;
    private ArrayList<Integer> rssiSamples = new ArrayList<>();
    private Runnable timeoutCallback;
    private int mode = 0;
    private byte[] payload;

    public Integer getLastRssi() {
        return this.lastRssi;
    }

    public void addRssiSample(int rssi) {
        // keep only the five most recent samples
        while (rssiSamples.size() >= 5) {
            rssiSamples.remove(0);
        }

        rssiSamples.add(rssi);
        this.setLastRssi((int) Statistics.mean(this.rssiSamples));
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSession(DeviceSession session) {
        this.session = session;
    }

    public void setLastRssi(Integer lastRssi) {
        this.lastRssi = lastRssi;
    }

    public void setTimeoutCallback(Runnable timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    public void setConnected(boolean connected, UnsupportedDeviceException unsupportedDeviceException) {
        this.connected = connected;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setSamples(int[] samples) {
    }

    public DeviceSession getSession() {
        return this.session;
    }

    public void setSlot(int slot) {
    }

    public SignalHistory getRssiHistory() {
        return rssiHistory;
    }

    /**
     * Returns this so setMode can be chained after construction.
     */
    public ConnectionState setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public Runnable getTimeoutCallback() {
        return this.timeoutCallback;
    }

    public Integer getLatestRssi() {
        if (this.rssiSamples.size() > 0)
            return rssiSamples.get(rssiSamples.size() - 1);

        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getMode() {
        // Narrowing to byte wraps values outside -128..127, so a mode of 200 is read back as -56.
        return (byte) mode;
    }

    public boolean isConnected() {
        return connected;
    }
}
