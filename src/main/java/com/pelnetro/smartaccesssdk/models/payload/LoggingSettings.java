/*
 * Gson model for debug logging settings; the no-argument constructor keeps defaults for absent
 * keys, so logging is off and upload on poll is on unless the JSON says otherwise.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public class LoggingSettings {
    @SerializedName(value = "enabled")
    private boolean enabled = false;

    @SerializedName(value = "expiryDate")
    private long expiryDate = -1;

    @SerializedName(value = "expirySize")
    private long expirySize = 5000;

    @SerializedName(value = "uploadInterval")
    private long uploadInterval = 15;

    @SerializedName(value = "uploadOnPoll")
    private boolean uploadOnPoll = true;

    @SerializedName(value = "verbosityLevel")
    private String verbosityLevel = "verbose";

    public LoggingSettings() {}

    public long getExpirySize() {
        return expirySize;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public long getUploadInterval() {
        return uploadInterval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads the "uploadOnPoll" key, not "enabled", so this can report true while logging itself is
     * disabled.
     */
    public boolean isLogUploadEnabled() {
        return uploadOnPoll;
    }
}
