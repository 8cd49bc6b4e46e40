package com.pelnetro.smartaccesssdk.logging;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Writes each message to logcat and hands it to every sink that is scheduled (a standing
 * receiver, such as the debug log file) or capturing (one unlock or calibration).
 */
public class Logger {
    /**
     * Sinks can be added or removed while a log call is iterating. Adding the same sink twice has
     * no effect.
     */
    private final Set<LogSink> scheduled = new CopyOnWriteArraySet<>();
    private final Set<LogSink> capturing = new CopyOnWriteArraySet<>();

    public void log(String tag, LogLevel level, String message) {
        Log.println(level.priority, tag, message);
        LogEntry entry = new LogEntry(System.currentTimeMillis(), tag, level, message);
        // A sink that is both scheduled and capturing receives each entry twice.
        for (LogSink sink : scheduled) {
            sink.log(entry);
        }
        for (LogSink sink : capturing) {
            sink.log(entry);
        }
    }

    public void schedule(LogSink sink) {
        scheduled.add(sink);
    }

    public void cancel(LogSink sink) {
        scheduled.remove(sink);
    }

    public void startCapture(LogSink sink) {
        capturing.add(sink);
    }

    public void stopCapture(LogSink sink) {
        capturing.remove(sink);
    }
}
