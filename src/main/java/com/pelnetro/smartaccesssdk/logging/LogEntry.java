/*
 * Immutable record of one log call, the Logger's epoch-millisecond time, tag, level and message;
 * toString renders it as "time LEVEL tag: message", e.g. "123 INFO BleScanService: Scan started".
 */
package com.pelnetro.smartaccesssdk.logging;

import androidx.annotation.NonNull;

/**
 * One line handed by the {@link Logger} to its sinks.
 */
public class LogEntry {
    private final long time;
    private final String tag;
    private final LogLevel level;
    private final String message;

    LogEntry(long time, String tag, LogLevel level, String message) {
        this.time = time;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return time + " " + level + " " + tag + ": " + message;
    }
}
