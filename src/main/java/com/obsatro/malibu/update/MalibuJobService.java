/*
 * JobScheduler service that maps a job id to a foreground IntentService for an ephemeris, firmware
 * or service config update. onStartJob only starts the service and returns false on every path, so
 * the scheduler treats the job as finished right away. onStopJob asks for a reschedule if the
 * system stops the job first.
 */
package com.obsatro.malibu.update;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.obsatro.malibu.update.ephemeris.EphemerisUpdateIntentService;
import com.obsatro.malibu.update.firmware.FirmwareUpdateIntentService;
import com.obsatro.malibu.update.serviceconfig.ServiceConfigUpdateIntentService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MalibuJobService extends JobService {

    /**
     * These ids must match the ids the jobs are scheduled with. Any other id starts nothing.
     */
    public static final int EPHEMERIS_UPDATE_JOB_ID = 1;
    public static final int FIRMWARE_UPDATE_JOB_ID = 2;
    public static final int SERVICE_CONFIG_UPDATE_JOB_ID = 3;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        boolean jobStarted = false;
        if (jobParameters != null) {
            switch (jobParameters.getJobId()) {
                case EPHEMERIS_UPDATE_JOB_ID:
                    Intent ephemerisService = new Intent(this, EphemerisUpdateIntentService.class);
                    // From API 26 on, a service started this way must call startForeground.
                    // EphemerisUpdateIntentService does this in onCreate.
                    ContextCompat.startForegroundService(this, ephemerisService);
                    break;
                case FIRMWARE_UPDATE_JOB_ID:
                    Intent firmwareService = new Intent(this, FirmwareUpdateIntentService.class);
                    // The firmware and service config services receive the doUpdate action. The
                    // ephemeris service is started without an action.
                    firmwareService.setAction("doUpdate");
                    ContextCompat.startForegroundService(this, firmwareService);
                    break;
                case SERVICE_CONFIG_UPDATE_JOB_ID:
                    Intent serviceConfigIntent = new Intent(this, ServiceConfigUpdateIntentService.class);
                    serviceConfigIntent.setAction("doUpdate");
                    ContextCompat.startForegroundService(this, serviceConfigIntent);
                    break;
                default:
                    jobStarted = false;
                    break;
            }
        } else {
            jobStarted = false;
        }
        return jobStarted;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // always ask for the job to be rescheduled
        return true;
    }
}
