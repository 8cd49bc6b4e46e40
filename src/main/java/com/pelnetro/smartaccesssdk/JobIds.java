/*
 * Fixed job ids that the reporter and the debug logger pass to the job service for the sync job
 * and the log upload job.
 */
package com.pelnetro.smartaccesssdk;

public class JobIds {
    static public int SYNC_JOB_ID = 4200;
    static public int LOG_JOB_ID = 4201;
}
