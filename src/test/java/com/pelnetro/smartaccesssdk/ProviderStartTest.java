/*
 * Checks a freshly started provider. The base class's sdk must be the default instance for the
 * app's base context, with nobody logged in, the production environment, no access points and no
 * calibration. A periodic poll job must already be pending in the JobScheduler, registered under
 * PollingJobService's default id and running at its default interval.
 */
package com.pelnetro.smartaccesssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.pelnetro.smartaccesssdk.broadcast.PollingJobService;

import org.junit.Test;

public class ProviderStartTest extends SdkTestBase {

    @Test
    public void oneProviderWithAllManagersAndThePeriodicPoll() {
        assertSame(sdk, SpintlyACServiceProvider.getDefaultInstance(app.getBaseContext()));
        assertFalse(sdk.getCredentialManager().isLoggedIn());
        assertEquals("production", sdk.getEnvironmentManager().getEnvironment());
        assertTrue(sdk.getPermissionManager().getAccessPoints().isEmpty());
        assertFalse(sdk.getAccessManager().isCalibrated());

        // getPendingJob returns null if no job has that id, so a missing job fails this test at
        // the isPeriodic call.
        JobInfo poll = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(PollingJobService.DEFAULT_JOB_ID);
        assertTrue(poll.isPeriodic());
        assertEquals(PollingJobService.DEFAULT_INTERVAL, poll.getIntervalMillis());
    }
}
