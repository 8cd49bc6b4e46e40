package com.pelnetro.smartaccesssdk.managers;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;

/**
 * Cloud sync operations. Each one reports through its callback, which the job services rely on to
 * call jobFinished.
 */
public interface CloudSyncManager {
    /**
     * Polls access point data from the cloud.
     *
     * @param callback callback for this function
     */
    void pollData(@NonNull CompletionCallback<Void> callback);

    /**
     * Syncs access logs to the cloud.
     *
     * @param callback callback for this function
     */
    void syncAccessLogs(@NonNull CompletionCallback<Void> callback);

    /**
     * Syncs diagnostic logs to the cloud.
     *
     * @param callback callback for this function
     */
    void syncDiagnosticLogs(@NonNull CompletionCallback<Void> callback);
}
