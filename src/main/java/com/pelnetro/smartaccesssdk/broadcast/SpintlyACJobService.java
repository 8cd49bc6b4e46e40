/*
 * Schedules and runs background jobs that upload access logs or diagnostic logs through the SDK's
 * cloud sync manager. Either register overload queues this service with JobScheduler under an id
 * the caller chooses, as a one-off job or a periodic one. onStartJob then picks the upload from
 * the job id and reports the outcome through jobFinished. While no user is logged in, jobs end
 * without doing any work.
 */
package com.pelnetro.smartaccesssdk.broadcast;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnetro.smartaccesssdk.JobIds;
import com.pelnetro.smartaccesssdk.SpintlyACServiceProvider;
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;

public class SpintlyACJobService extends JobService {
    /**
     * This is a one-off job: without setPeriodic it runs once when any network is available, and
     * it is persisted across reboots.
     */
    public static void register(Context context, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) return;
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, SpintlyACJobService.class))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        jobScheduler.schedule(jobInfo);
    }

    public static void register(Context context, int jobId, long pollingInterval) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) return;
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, SpintlyACJobService.class))
                .setPeriodic(pollingInterval)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // When no one is logged in, returning false ends the job at once, with no upload and no
        // reschedule request.
        if (!SpintlyACServiceProvider.getDefaultInstance(this).getCredentialManager().isLoggedIn()) {
            return false;
        }

        // The job id selects the work: SYNC_JOB_ID uploads access logs and LOG_JOB_ID uploads
        // diagnostic logs. Any other id ends the job immediately.
        if (params.getJobId() == JobIds.SYNC_JOB_ID) {
            SpintlyACServiceProvider.getDefaultInstance(this).getCloudSyncManager().syncAccessLogs(new CompletionCallback<Void>() {
                @Override
                public void completed(@Nullable Void value) {
                    jobFinished(params, false);
                }

                @Override
                public void failed(@NonNull Throwable throwable) {
                    // On failure, passing true asks the scheduler to retry the job later.
                    jobFinished(params, true);
                }
            });
        } else if (params.getJobId() == JobIds.LOG_JOB_ID) {
            SpintlyACServiceProvider.getDefaultInstance(this).getCloudSyncManager().syncDiagnosticLogs(new CompletionCallback<Void>() {
                @Override
                public void completed(@Nullable Void value) {
                    jobFinished(params, false);
                }

                @Override
                public void failed(@NonNull Throwable throwable) {
                    jobFinished(params, true);
                }
            });
        } else {
            return false;
        }

        // This is reached only when an upload was started, and returning true keeps the job
        // running until its callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means that a job the system stops is not rescheduled.
        return false;
    }
}
