/*
 * Holds the parameters and mutable state of a single unlock attempt: the access point list,
 * method, timeout, type byte, an optional silent flag, the creation time and a per-request
 * LogSink. The caller's UnlockCallback is wrapped so that onSuccess or onFailure first sets the
 * finished flag and then forwards, which lets code holding the request check isFinished.
 * onDeviceFound is forwarded without changing that flag. The BLE device and the advertisement are
 * not known at construction and are filled in later through their setters.
 */
package com.pelnetro.smartaccesssdk;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.logging.LogSink;
import com.pelnetro.smartaccesssdk.models.AdvertiseRequest;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;

class UnlockRequest {
    private final LogSink logSink = new LogSink();
    /**
     * Captured once when the request is built and reported by getCreatedAt.
     */
    private final long createdAt = System.currentTimeMillis();
    private final AccessPointList devices;
    private final byte type;
    private final String method;
    private final long timeout;
    private final UnlockCallback callback;
    /**
     * Stays null until setDevice is called.
     */
    private BleDeviceInfo device;
    private boolean silent;
    private boolean finished;
    private AdvertiseRequest advertisement;


    UnlockRequest(AccessPointList devices, String method, long timeout, byte type, UnlockCallback callback) {
        // Requests built through this constructor are not silent.
        this(devices,method,timeout,type,callback,false);
    }
    UnlockRequest(AccessPointList devices, String method, long timeout, byte type, final UnlockCallback outerCallback, boolean silent) {
        this.devices = devices;
        this.type = type;
        this.method = method;
        this.timeout = timeout;
        this.silent = silent;
        // Delegate callback so we can track execution state
        this.callback = new UnlockCallback() {
            @Override
            public void onDeviceFound(@NonNull String accessPointId, @NonNull String accessPointDeviceId) {
                outerCallback.onDeviceFound(accessPointId, accessPointDeviceId);
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                // Set before forwarding, so isFinished is already true while the outer callback
                // runs.
                finished = true;
                outerCallback.onFailure(e);
            }

            @Override
            public void onSuccess(@NonNull String accessPointId, @NonNull String accessPointDeviceId, byte gateKeeperId) {
                finished = true;
                outerCallback.onSuccess(accessPointId, accessPointDeviceId, gateKeeperId);
            }
        };
    }

    public AdvertiseRequest getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(AdvertiseRequest advertisement) {
        this.advertisement = advertisement;
    }


    void setDevice(BleDeviceInfo device) {
        this.device = device;
    }

    public UnlockCallback getCallback() {
        return callback;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public byte getType() {
        return this.type;
    }

    public BleDeviceInfo getDevice() {
        return device;
    }
    public LogSink getLogSink(){
        return logSink;
    }
    public String getMethod() {
        return method;
    }

    public long getTimeout() {
        return timeout;
    }

    public AccessPointList getDevices() {
        return devices;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isFinished() {
        return finished;
    }
}
