/*
 * Robolectric tests of polling the cloud and of remote unlock, run against the `cloud` object of
 * the base class, whose config the tests set and whose recorded requests they read. Each test logs
 * in with logIn and drives the sync manager through complete, which reports "completed" or
 * "failed: Type: message". The tests then check the stored access points, observer and LiveData
 * updates, and the requests that reached the cloud. One helper counts polls by the getSdkData
 * path. The other turns the remote unlock callback into a string and waits with await until it is
 * set.
 */
package com.pelnetro.smartaccesssdk;

import static com.pelnetro.smartaccesssdk.AccessControlExample.await;
import static com.pelnetro.smartaccesssdk.AccessControlExample.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelnetro.smartaccesssdk.broadcast.PollingJobService;
import com.pelnetro.smartaccesssdk.interfaces.RemoteUnlockCallback;
import com.pelnetro.smartaccesssdk.managers.PermissionManager;
import com.pelnetro.smartaccesssdk.models.AccessPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class CloudSyncTest extends SdkTestBase {

    @Test
    public void pollStoresTheDecryptedConfigAndTellsObservers() throws Exception {
        // The config is cleared before logIn, so login stores no access points and the later poll
        // is the one that fills them.
        cloud.setAccessorConfig(null);
        logIn("user-1");
        PermissionManager permissions = sdk.getPermissionManager();
        assertTrue(permissions.getAccessPoints().isEmpty());
        AtomicInteger updates = new AtomicInteger();
        // The observer only counts notifications; the test asserts at least one, not an exact
        // number.
        permissions.getAccessPointsUpdateObservable().addObserver((o, arg) -> updates.incrementAndGet());

        cloud.setAccessorConfig(AccessControlExample.accessorConfig());
        assertEquals("completed", complete(sdk.getCloudSyncManager()::pollData));

        assertEquals("ap-1, ap-2", permissions.getAccessPoints().stream().map(a -> a.id).collect(Collectors.joining(", ")));
        AccessPoint mainDoor = permissions.getAccessPoint("ap-1");
        assertEquals(Arrays.asList("entry", "exit"), mainDoor.deviceTags);
        assertTrue(mainDoor.hasRemoteAccessPermission);
        assertEquals("Store room", permissions.getAccessPointsOfOrganisation("org-2").get(0).name);
        assertTrue(permissions.getAccessPointsOfOrganisation("org-3").isEmpty());
        assertTrue(updates.get() > 0);
        // The LiveData value is read only after the paused Robolectric main looper has run its
        // queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, permissions.getAccessPointsLiveData().getValue().size());
    }

    @Test
    public void pollWithoutNewDataKeepsTheStoredConfig() {
        logIn("user-1");
        // No new config is set here, so this poll must leave the two access points and mobile id
        // 100 as they were after login.
        assertEquals("completed", complete(sdk.getCloudSyncManager()::pollData));

        assertEquals(2, sdk.getPermissionManager().getAccessPoints().size());
        assertEquals(100, new SdkDataStore(app).getSyncData().getMobileId());
    }

    @Test
    public void dataForAnotherKeyPairFailsThePollAndKeepsTheOldData() throws Exception {
        logIn("user-1");
        // The cloud now encrypts for a different RSA public key, which this phone cannot decrypt,
        // so the poll fails with "Invalid data" and the two stored access points stay.
        cloud.encryptFor("another-phone", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        cloud.setAccessorConfig(new JSONObject("{\"accessPoints\":[]}"));

        assertEquals("failed: RuntimeException: Invalid data", complete(sdk.getCloudSyncManager()::pollData));
        assertEquals(2, sdk.getPermissionManager().getAccessPoints().size());
    }

    @Test
    public void pollNeedsALoggedInUser() {
        // With nobody logged in, the poll fails before sending anything, so the request list stays
        // empty.
        assertEquals("failed: UnauthorisedException: Not logged in yet", complete(sdk.getCloudSyncManager()::pollData));
        assertTrue(cloud.requests.isEmpty());
    }

    @Test
    public void periodicPollJobPollsAndFinishes() throws Exception {
        logIn("user-1");
        // Login already made poll requests, so the count taken here lets the test demand exactly
        // one more from the job.
        long polls = sdkDataRequests();
        PollingJobService service = Robolectric.setupService(PollingJobService.class);

        assertTrue(service.onStartJob(jobParameters(PollingJobService.DEFAULT_JOB_ID)));
        // onStartJob returned true, so the work goes on after it returns and the test waits for
        // the job to report itself finished.
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(polls + 1, sdkDataRequests());
    }

    @Test
    public void comingToTheForegroundPolls() {
        logIn("user-1");
        long polls = sdkDataRequests();
        // Starting an activity brings the app to the foreground, which must trigger exactly one
        // extra poll.
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> sdkDataRequests() == polls + 1);
    }

    private long sdkDataRequests() {
        return cloud.requests.stream().filter(r -> r.contains("getSdkData")).count();
    }

    @Test
    public void remoteUnlockAsksTheCloudForKnownAccessPointsOnly() throws Exception {
        logIn("user-1");
        // ap-1 reaches the cloud as a remoteOpen with mobile id 100. ap-2 is known locally but
        // refused by the cloud. ap-9 is unknown locally and never sent, so only two remoteOpen
        // requests are recorded.
        assertEquals("opened ap-1", remoteUnlock("ap-1"));
        assertEquals(1, cloud.remoteOpens.size());
        assertEquals("ap-1", cloud.remoteOpens.get(0).getString("accessPointId"));
        assertEquals(100, cloud.remoteOpens.get(0).getInt("mobileId"));

        assertEquals("ApiServerException: Remote access not permitted", remoteUnlock("ap-2"));
        assertEquals("AccessPointMissingException: Requested Access point is not found in local database", remoteUnlock("ap-9"));
        assertEquals(2, cloud.requests.stream().filter(r -> r.endsWith("remoteOpen")).count());

        sdk.getCredentialManager().logOut();
        // After logOut, even a known access point fails the login check.
        assertEquals("UnauthorisedException: Not logged in yet", remoteUnlock("ap-1"));
    }

    /**
     * Converts the callback outcome into "opened id" or "SimpleName: message" so a single string
     * comparison checks either branch.
     */
    private String remoteUnlock(String accessPointId) {
        AtomicReference<String> outcome = new AtomicReference<>();
        sdk.getAccessManager().remoteUnlockAccessPoint(accessPointId, new RemoteUnlockCallback() {
            @Override
            public void onSuccess(String id) {
                outcome.set("opened " + id);
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.set(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        });
        // The callback may run on another thread, so the test polls until a result is set.
        await(() -> outcome.get() != null);
        return outcome.get();
    }
}
