/*
 * Tests how access records, SDK error logs and diagnostic log files reach the `cloud` object.
 * Access records go through an AccessEventReporter built straight from the app. They are kept in
 * Room as rows per sub, deleted once the cloud accepts them, and left for the sync job when the
 * cloud refuses them. Diagnostic logs are written to rotating files in the files directory while
 * the cloud's debug settings are enabled and unexpired. They are uploaded by the log job, by
 * syncDiagnosticLogs, or on a poll when uploadOnPoll is set. All Room calls go through call on one
 * shared background thread.
 */
package com.pelnetro.smartaccesssdk;

import static com.pelnetro.smartaccesssdk.AccessControlExample.await;
import static com.pelnetro.smartaccesssdk.AccessControlExample.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;

import com.pelnetro.smartaccesssdk.broadcast.SpintlyACJobService;
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback;
import com.pelnetro.smartaccesssdk.storage.BleAccessDao;
import com.pelnetro.smartaccesssdk.storage.SpintlyAccessControlDatabase;
import com.pelnetro.smartaccesssdk.storage.SpintlyBleAccessData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class RecordsAndLogsTest extends SdkTestBase {

    @Test
    public void accessRecordIsStoredPostedAndDeletedOnceAccepted() throws Exception {
        AccessEventReporter reporter = reporter();
        // Reported before login. The test expects exactly one record ever to be posted, so this
        // one never reaches the cloud.
        reporter.reportAccessRecord("SN-1", 100, 1_700_000_000L, 2, "open_button", 3, -60);
        logIn("user-1");
        reporter.reportAccessRecord("SN-1", 100, 1_700_000_000L, 2, "open_button", 3, -60);

        await(() -> cloud.accessRecords.size() == 1);
        JSONObject record = cloud.accessRecords.get(0);
        assertEquals("SN-1", record.getString("deviceSerialNumber"));
        assertEquals(100, record.getInt("mobileId"));
        assertEquals(1_700_000_000L, record.getLong("accessDeviceTime"));
        assertEquals(2, record.getInt("customParameter"));
        assertEquals("open_button", record.getString("mobileAccessMode"));
        assertEquals(3, record.getInt("ackRxRssi"));
        assertEquals(-60, record.getInt("ackTxRssi"));
        // A record posted right away carries version 2 and delayed false, and no sub field.
        assertEquals(2, record.getInt("version"));
        assertFalse(record.getBoolean("delayed"));
        assertTrue(record.has("apiCalledMobileTime"));
        assertFalse(record.has("sub"));
        // The row disappears once the cloud accepts the record. The count still being 1 shows it
        // was not sent twice.
        await(() -> rows("user-1").isEmpty());
        assertEquals(1, cloud.accessRecords.size());
    }

    @Test
    public void refusedRecordStaysForTheSyncJob() throws Exception {
        logIn("user-1");
        // Refusing the batch path makes the direct post fail, so the record stays stored.
        cloud.refusedPaths.add("/mobileEvents/v3/batchAccessHistory");
        AccessEventReporter reporter = reporter();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Any pending sync job is cancelled first, so the job that appears afterwards must have
        // been scheduled by the failed report.
        scheduler.cancel(JobIds.SYNC_JOB_ID);
        reporter.reportAccessRecord("SN-1", 100, 1_700_000_000L, 0, "open_button", 3, null);
        await(() -> scheduler.getPendingJob(JobIds.SYNC_JOB_ID) != null);
        // A row for user-2, inserted directly. The sync sends only the logged-in user's rows, so
        // this row must remain.
        call(() -> dao().insert(new SpintlyBleAccessData("user-2", "SN-3", 100, 1L, 2L, 0, "proximity", 1, null)));

        SpintlyACJobService service = Robolectric.setupService(SpintlyACJobService.class);
        assertTrue(service.onStartJob(jobParameters(JobIds.SYNC_JOB_ID)));
        await(() -> shadowOf(service).getIsJobFinished());
        // The upload was still refused, so the job asks to be rescheduled and the user-1 row is
        // kept.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(1, rows("user-1").size());

        cloud.refusedPaths.clear();
        // With the refusal lifted, the sync posts the stored record marked delayed with version 1
        // and deletes only user-1's row.
        assertEquals("completed", complete(sdk.getCloudSyncManager()::syncAccessLogs));
        assertEquals(1, cloud.accessRecords.size());
        assertTrue(cloud.accessRecords.get(0).getBoolean("delayed"));
        assertEquals(1, cloud.accessRecords.get(0).getInt("version"));
        assertTrue(rows("user-1").isEmpty());
        assertEquals(1, rows("user-2").size());
    }

    @Test
    public void unlockOfAnUnknownAccessPointSendsAnSdkErrorLog() throws Exception {
        logIn("user-1");
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The failure arrives before bleUnlockAccessPoint returns, because it is checked at once
        // without waiting.
        sdk.getAccessManager().bleUnlockAccessPoint("ap-9", failingWith(failure));
        assertEquals("AccessPointMissingException", failure.get().getClass().getSimpleName());

        // The error log for the unknown access point reaches the cloud asynchronously, hence the
        // wait.
        await(() -> cloud.sdkLogs.size() == 1);
        assertEquals("error", cloud.sdkLogs.get(0).getString("messageType"));
        JSONObject message = cloud.sdkLogs.get(0).getJSONObject("messageData");
        assertEquals("access", message.getString("module"));
        assertEquals(1, message.getInt("version"));
        assertEquals(100, message.getInt("mobileId"));
        assertEquals("AccessPointMissingException", message.getJSONObject("data").getString("type"));
    }

    @Test
    public void diagnosticLogsAreWrittenRotatedAndUploadedByTheLogJob() throws Exception {
        cloud.setDebugSettings(debugSettings(3600, false));
        logIn("user-1");
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // uploadInterval 30 from the debug settings becomes a log job interval of 30 × 60 × 1000 =
        // 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, scheduler.getPendingJob(JobIds.LOG_JOB_ID).getIntervalMillis());

        writeLogs();
        List<File> files = logFiles();
        // expirySize 1 makes the files rotate, so the lines spread over at least two files, each
        // under 2048 bytes.
        assertTrue(files.size() >= 2);
        for (File file : files) {
            assertTrue(file.length() < 2048);
        }

        SpintlyACJobService service = Robolectric.setupService(SpintlyACJobService.class);
        assertTrue(service.onStartJob(jobParameters(JobIds.LOG_JOB_ID)));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The log job uploads one entry per file, keyed by file name, then deletes the files and
        // asks for no reschedule.
        assertEquals(files.size(), cloud.logFiles.size());
        assertTrue(String.join("", cloud.logFiles.values()).contains("ap-marker"));
        assertTrue(logFiles().isEmpty());
    }

    @Test
    public void failedUploadKeepsTheLogFiles() throws Exception {
        cloud.setDebugSettings(debugSettings(3600, false));
        logIn("user-1");
        writeLogs();
        int written = logFiles().size();
        // Refusing the logs path for mobile 100 makes the upload fail with a server error, and
        // every written file stays.
        cloud.refusedPaths.add("/v2/mobileEvents/mobiles/100/logs");

        assertEquals("failed: ApiServerException: Internal Server Error", complete(sdk.getCloudSyncManager()::syncDiagnosticLogs));
        assertEquals(written, logFiles().size());
    }

    @Test
    public void pollUploadsTheLogsWhenUploadOnPoll() throws Exception {
        cloud.setDebugSettings(debugSettings(3600, true));
        logIn("user-1");
        writeLogs();
        List<File> written = logFiles();

        assertEquals("completed", complete(sdk.getCloudSyncManager()::pollData));
        // The files are deleted only some time after the poll completes, so the test waits before
        // checking that each one was uploaded under its name.
        await(() -> written.stream().noneMatch(File::exists));
        for (File file : written) {
            assertTrue(cloud.logFiles.containsKey(file.getName()));
        }
    }

    @Test
    public void expiredDebugSettingsWriteNothing() throws Exception {
        // Expired a minute ago, so nothing may be written. The 300 ms sleep gives any write time
        // to happen before the check.
        cloud.setDebugSettings(debugSettings(-60, false));
        logIn("user-1");
        sdk.getAccessManager().stopBleScan();
        Thread.sleep(300);
        assertTrue(logFiles().isEmpty());
    }

    private static JSONObject debugSettings(long expiresIn, boolean uploadOnPoll) throws Exception {
        // expiryDate is in epoch seconds: the current milliseconds / 1000 plus expiresIn. For
        // example, 3600 puts it one hour ahead.
        return new JSONObject().put("enabled", true).put("expiryDate", System.currentTimeMillis() / 1000 + expiresIn)
                .put("expirySize", 1).put("uploadInterval", 30).put("uploadOnPoll", uploadOnPoll);
    }

    /** Logs enough lines to fill more than one 1 KB file, and waits until the last is written. */
    private void writeLogs() {
        for (int i = 0; i < 40; i++) {
            // Each stopBleScan call serves here as a source of log lines.
            sdk.getAccessManager().stopBleScan();
        }
        // The final call uses a marker id, so finding the marker in a file means writing has
        // reached the last line.
        sdk.getAccessManager().bleUnlockAccessPoint("ap-marker", failingWith(new AtomicReference<>()));
        await(() -> logFiles().stream().anyMatch(file -> read(file).contains("ap-marker")));
    }

    private List<File> logFiles() {
        // Only files with this prefix count. listFiles returns null when the directory cannot be
        // listed, which is treated as no files.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("vendor_smart_access_debug"));
        return files == null ? List.of() : List.of(files);
    }

    private static String read(File file) {
        return call(() -> new String(Files.readAllBytes(file.toPath())));
    }

    private static UnlockCallback failingWith(AtomicReference<Exception> failure) {
        return new UnlockCallback() {
            @Override
            public void onSuccess(String accessPointId, String tag, byte gateKeeperId) {
            }

            @Override
            public void onFailure(Exception exception) {
                failure.set(exception);
            }
        };
    }

    private AccessEventReporter reporter() {
        // The reporter is built around the same app with a fresh data store, token storage and API
        // client, not taken from sdk.
        return new AccessEventReporter(app, sdk.getCredentialManager(), new SdkDataStore(app), new ApiClient(app, new TokenStorage(app)));
    }

    private BleAccessDao dao() {
        return SpintlyAccessControlDatabase.getInstance(app).bleAccessDao();
    }

    /** Database work runs off the main thread, as Room requires. */
    private List<SpintlyBleAccessData> rows(String sub) {
        return call(() -> dao().findBySub(sub));
    }

    /**
     * One thread shared by all tests runs every database call, one after another.
     */
    private static final ExecutorService DATABASE_THREAD = Executors.newSingleThreadExecutor();

    private static <T> T call(Callable<T> work) {
        try {
            return DATABASE_THREAD.submit(work).get();
        } catch (Exception e) {
            // Any failure, including an ExecutionException from the task, is rethrown as an
            // AssertionError so the calling test fails.
            throw new AssertionError(e);
        }
    }
}
