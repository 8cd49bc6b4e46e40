package com.pelnetro.smartaccesssdk.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives entries from the {@link Logger} while scheduled or capturing; by default it keeps their
 * lines for {@link #getLogs()}.
 */
public class LogSink {
    /**
     * Synchronized because log may be called from any thread. getLogs returns this live list, so
     * iterate it under its lock.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    public void log(LogEntry logEntry) {
        logs.add(logEntry.toString());
    }

    public List<String> getLogs() {
        return logs;
    }
}
