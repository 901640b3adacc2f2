/*
 * Schedules MalibuJobService through the platform JobScheduler. The caller chooses the job id, and
 * NetworkUtil translates the app's own network-type value into the network the job requires.
 */
package com.obsatro.malibu.util;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.obsatro.malibu.update.MalibuJobService;
import com.obsatro.util.connectivity.NetworkUtil;

public class JobSchedulerUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJobService(Context context, int key, int networkType) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, MalibuJobService.class);
        // Scheduling with an id that is already pending replaces that earlier job, so each key
        // stands for at most one pending job.
        JobInfo jobInfo = new JobInfo.Builder(key, serviceName)
                .setRequiredNetworkType(NetworkUtil.getJobInfoNetworkType(networkType))
                .build();
        jobScheduler.schedule(jobInfo);
    }

}
