package com.pelnetro.smartaccesssdk;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.logging.LogSink;
import com.pelnetro.smartaccesssdk.models.AdvertiseRequest;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;

/**
 * State of one unlock attempt: its target, timeout, type and callback, plus the device and result
 * that are set later.
 */
class UnlockRequest {
    private final LogSink state = new LogSink();
    /**
     * Taken at construction, so getCreatedAt() can be measured against getTimeout().
     */
    private final long createdAt = System.currentTimeMillis();
    private final AccessPointList accessor;
    private final byte type;
    private final String address;
    private final long timeout;
    private final UnlockCallback callback;
    private BleDeviceInfo device;
    private boolean silent;
    private boolean finished;
    private AdvertiseRequest result;


    UnlockRequest(AccessPointList accessor, String address, long timeout, byte type, UnlockCallback callback) {
        this(accessor,address,timeout,type,callback,false);
    }
    /**
     * When silent is true the instance only stores it; isSilent() exposes the flag.
     */
    UnlockRequest(AccessPointList accessor, String address, long timeout, byte type, final UnlockCallback outerCallback, boolean silent) {
        this.accessor = accessor;
        this.type = type;
        this.address = address;
        this.timeout = timeout;
        this.silent = silent;
        // Delegate callback so we can track execution state
        this.callback = new UnlockCallback() {
            @Override
            public void onDeviceFound(@NonNull String serviceData, @NonNull String address) {
                outerCallback.onDeviceFound(serviceData, address);
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                finished = true;
                outerCallback.onFailure(e);
            }

            @Override
            public void onSuccess(@NonNull String serviceData, @NonNull String address, byte type) {
                finished = true;
                outerCallback.onSuccess(serviceData, address, type);
            }
        };
    }

    public AdvertiseRequest getResult() {
        return result;
    }

    public void setAdvertisement(AdvertiseRequest result) {
        this.result = result;
    }


    void setDevice(BleDeviceInfo device) {
        this.device = device;
    }

    /**
     * Returns the wrapping callback, not the one passed in, so completions go through the finished
     * tracking.
     */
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
    public LogSink getState(){
        return state;
    }
    public String getAddress() {
        return address;
    }

    public long getTimeout() {
        return timeout;
    }

    public AccessPointList getAccessor() {
        return accessor;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isFinished() {
        return finished;
    }
}
