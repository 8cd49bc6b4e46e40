/*
 * Appends log entries to a rolling text file in app storage while the server's debug settings are
 * enabled and unexpired. Settings are re-read from SdkDataStore at construction and on every store
 * change. Each refresh schedules or cancels this sink with the Logger and registers the log upload
 * job at the configured interval. log() snapshots the current settings and hands the write to a
 * private handler thread, so entries are written one at a time in posting order. The current file
 * name is kept in shared preferences, and removing it makes the next write start a new timestamped
 * file.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.pelnetro.smartaccesssdk.broadcast.SpintlyACJobService;
import com.pelnetro.smartaccesssdk.logging.LogEntry;
import com.pelnetro.smartaccesssdk.logging.LogSink;
import com.pelnetro.smartaccesssdk.logging.Logger;
import com.pelnetro.smartaccesssdk.models.payload.LoggingSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.regex.Pattern;

class DebugLogger extends LogSink {
    private SdkDataStore dataStore;
    /**
     * Replaced on each refresh; log reads it once per entry, so each write is checked against the
     * settings in force when the entry was posted.
     */
    private LoggingSettings debugSettings;
    private Context context;
    private Logger scheduler;
    private Handler handler;

    DebugLogger(@NonNull Context orgContext, @NonNull Logger scheduler, @NonNull SdkDataStore dataStore) {
        this.context = orgContext;
        this.scheduler = scheduler;
        this.dataStore = dataStore;

        HandlerThread handlerThread = new HandlerThread("DebugLogManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        refreshSchedule();
        dataStore.getChangeNotifier().addObserver((o, arg) -> DebugLogger.this.onDataChanged(o, arg));
    }

    private void writeEntry(LoggingSettings debugSettingsSnapshot, LogEntry logEntry) {
        // Entries posted before any settings arrived, or while logging was disabled, are dropped.
        if (debugSettingsSnapshot == null || !debugSettingsSnapshot.isEnabled()) return;

        // Expiry is in epoch seconds; the first entry after expiry triggers a refresh, which
        // cancels this sink unless newer settings have arrived, and that entry is dropped.
        if (System.currentTimeMillis() / 1000 > debugSettingsSnapshot.getExpiryDate()) {
            refreshSchedule();
            return;
        }

        BufferedWriter writer = null;
        try {
            File logFile = getCurrentLogFile();
            // Start a new file once the current one reaches the configured size (in KB)
            if (debugSettingsSnapshot.getExpirySize() > 0) {
                // With an expiry size of 512, the file rolls once it reaches 512 * 1024 = 524,288
                // bytes; a size of 0 or less means it never rolls.
                if (logFile.length() >= debugSettingsSnapshot.getExpirySize() * 1024L)  {
                    // Dropping the stored name makes getCurrentLogFile create a new timestamped
                    // file; the full file stays on disk.
                    clearCurrentLogFile();
                    logFile = getCurrentLogFile();
                }
            }
            // Opened in append mode and closed after each entry, so no writer is held open between
            // entries.
            writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append(logEntry.toString());
            writer.append("\n");
        } catch (IOException e) {
            // Ignore
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private void onDataChanged(Observable o, Object arg) {
        refreshSchedule();
    }

    private static boolean matchesDebugFile(Pattern pattern, File dir, String fileName) {
        return pattern.matcher(fileName).matches();
    }

    private void refreshSchedule() {
        debugSettings = dataStore.getDebugSettings();

        // Scheduled only when settings exist, are enabled and the current second is before expiry;
        // any other case cancels.
        if (debugSettings != null && debugSettings.isEnabled() && System.currentTimeMillis() / 1000 < debugSettings.getExpiryDate()) {
            scheduler.schedule(this);
        } else {
            scheduler.cancel(this);
        }

        // The upload job is registered on every refresh; uploadInterval is in minutes, so 30 gives
        // 1000 * 30 * 60 = 1,800,000 ms, and with no settings it is 15 minutes.
        SpintlyACJobService.register(
                context,
                JobIds.LOG_JOB_ID,
                debugSettings == null? 15 * 60 * 1000L : 1000L * (debugSettings.getUploadInterval() * 60L)
        );

    }

    @Override
    public void log(LogEntry logEntry) {
        LoggingSettings debugSettingsSnapshot = this.debugSettings;
        handler.post(() -> DebugLogger.this.writeEntry(debugSettingsSnapshot, logEntry));
    }

    /**
     * Synchronized so two callers cannot both generate and store a new file name at the same time.
     */
    synchronized File getCurrentLogFile() throws IOException {
        String currentLogFileName = context.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE).getString("currentLogFileName", null);
        if (currentLogFileName == null) {
            // The millisecond timestamp makes each new name distinct, and the prefix is the one
            // listLogFiles matches.
            currentLogFileName = "vendor_smart_access_debug_" + System.currentTimeMillis() + ".txt";
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE).edit()
                    .putString("currentLogFileName", currentLogFileName)
                    .apply();
        }

        File logFile = new File(context.getFilesDir() + "/" + currentLogFileName);
        if(!logFile.exists()) {
            logFile.createNewFile();
        }

        return logFile;
    }

    List<File> listLogFiles() {
        // Matches every debug file, current and rolled, since all names share this prefix.
        final Pattern pattern = Pattern.compile("vendor_smart_access_debug.*");
        return Arrays.asList(context.getFilesDir().listFiles(
                (dir, name) -> matchesDebugFile(pattern, dir, name)
        ));
    }

    void clearCurrentLogFile() {
        // Only forgets the name; the file itself is not deleted, so it still appears in
        // listLogFiles.
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE).edit()
                .remove("currentLogFileName")
                .apply();
    }
}
