/*
 * Runs a periodic background job that asks the SDK's cloud sync manager to poll data. The static
 * register method schedules the job with JobScheduler. The system later calls onStartJob, which
 * gets the default service provider, starts pollData and reports the outcome through jobFinished
 * from the callback. Success ends the job without a retry, and failure asks the scheduler to
 * reschedule it.
 */
package com.pelnetro.smartaccesssdk.broadcast;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.pelnetro.smartaccesssdk.SpintlyACServiceProvider;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.managers.CloudSyncManager;

public class PollingJobService extends JobService {
    public static final int DEFAULT_JOB_ID = 1;
    public static final long DEFAULT_INTERVAL = 28_800_000L; // 8 hours default

    private SpintlyACServiceProvider getServiceProvider() {
        return SpintlyACServiceProvider.getDefaultInstance(this);
    }

    /**
     * The job is persisted, so it survives a device reboot, and it needs a network of any type, so
     * it waits for connectivity. Scheduling with an existing jobId replaces the earlier job with
     * that id.
     */
    public static void register(Context context, int jobId, long pollingInterval) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) return;
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, PollingJobService.class))
                .setPeriodic(pollingInterval)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SpintlyACServiceProvider serviceProvider = getServiceProvider();
        // Without a provider there is nothing to poll, and returning false tells the system that
        // no work is still running.
        if (serviceProvider == null) {
            jobFinished(params, true);
            return false;
        }
        CloudSyncManager cloudSyncManager = serviceProvider.getCloudSyncManager();
        cloudSyncManager.pollData(new CompletionCallback<Void>() {
            @Override
            public void completed(Void value) {
                jobFinished(params, false);
            }

            @Override
            public void failed(Throwable throwable) {
                jobFinished(params, true);
            }
        });
        // Returning true keeps the job alive until one of the callbacks calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
