package com.pelnetro.smartaccesssdk.logging;

import android.util.Log;

/**
 * Severity of a log entry, with the matching android.util.Log priority.
 */
public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    /**
     * The priority handed to Log.println.
     */
    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
