/*
 * Wraps advertising data with the timestamp given at creation and an optional callback, which is
 * attached later by chaining setCallback.
 */
package com.pelnetro.smartaccesssdk.models;

import android.bluetooth.le.AdvertiseData;

public class AdvertiseRequest {
    private AdvertiseData advertiseData;
    private long timestamp;
    private Runnable callback;

    public AdvertiseRequest(AdvertiseData advertiseData, long timestamp) {
        this.advertiseData = advertiseData;
        this.timestamp = timestamp;
    }

    public AdvertiseData getAdvertiseData() {
        return advertiseData;
    }

    /**
     * Returns this so the callback can be chained onto the constructor call.
     */
    public AdvertiseRequest setCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void runCallback() {
        // With no callback set, running it does nothing instead of throwing NullPointerException.
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
