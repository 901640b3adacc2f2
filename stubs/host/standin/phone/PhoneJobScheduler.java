/*
 * Stand-in for the phone's job service behind android.app.job.JobScheduler (Robolectric only
 * records jobs): a scheduled job runs once its network constraint holds, at once or when the
 * phone's connectivity changes. Running it, as Android does on the main thread, creates its
 * JobService and calls onStartJob. One-off jobs only: a job stays pending while it runs.
 */
package standin.phone;

import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The job service, one per app run: jobs are shared by every JobScheduler instance.
 */
@Implements(value = JobSchedulerImpl.class, isInAndroidSdk = false)
public class PhoneJobScheduler {
    private static final Map<Integer, JobInfo> sPendingJobs = new LinkedHashMap<>();
    private static final Map<Integer, JobInfo> sWaitingJobs = new LinkedHashMap<>();
    private static Application sApplication;

    @Implementation
    protected int schedule(JobInfo job) {
        // Android rejects a job whose service is missing or lacks the BIND_JOB_SERVICE permission
        // at schedule time; this stub accepts every job, and a missing service class only fails
        // later, when the job runs.
        pendingJobs().put(job.getId(), job);
        sWaitingJobs.put(job.getId(), job);
        new Handler(Looper.getMainLooper()).post(PhoneJobScheduler::runReadyJobs);
        return JobScheduler.RESULT_SUCCESS;
    }

    @Implementation
    protected void cancel(int jobId) {
        // Unlike Android, which calls onStopJob on a job that is running when it is cancelled,
        // this stub only drops the job's records.
        pendingJobs().remove(jobId);
        sWaitingJobs.remove(jobId);
    }

    @Implementation
    protected void cancelAll() {
        pendingJobs().clear();
        sWaitingJobs.clear();
    }

    @Implementation
    protected List<JobInfo> getAllPendingJobs() {
        return new ArrayList<>(pendingJobs().values());
    }

    @Implementation
    protected JobInfo getPendingJob(int jobId) {
        return pendingJobs().get(jobId);
    }

    /**
     * The jobs of this app run; the first call of a run starts watching the phone's connectivity.
     */
    private static Map<Integer, JobInfo> pendingJobs() {
        Application application = RuntimeEnvironment.getApplication();
        if (sApplication != application) {
            sApplication = application;
            sPendingJobs.clear();
            sWaitingJobs.clear();
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runReadyJobs();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return sPendingJobs;
    }

    private static void runReadyJobs() {
        for (JobInfo job : new ArrayList<>(sWaitingJobs.values())) {
            // Only the network constraint is checked; this stub ignores charging, idle, storage,
            // battery and timing constraints, which Android waits for before running a job.
            if (sWaitingJobs.get(job.getId()) == job && isNetworkConstraintMet(job)) {
                sWaitingJobs.remove(job.getId());
                run(job);
            }
        }
    }

    private static void run(JobInfo job) {
        JobService service;
        try {
            service = Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) sApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null,
                connectivityManager.getActiveNetwork());
        if (!service.onStartJob(parameters)) {
            sPendingJobs.remove(job.getId());
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isNetworkConstraintMet(JobInfo job) {
        if (job.getNetworkType() == JobInfo.NETWORK_TYPE_NONE) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) sApplication.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        switch (job.getNetworkType()) {
            case JobInfo.NETWORK_TYPE_UNMETERED:
                return network.getType() == ConnectivityManager.TYPE_WIFI
                        || network.getType() == ConnectivityManager.TYPE_ETHERNET;
            case JobInfo.NETWORK_TYPE_NOT_ROAMING:
                return !network.isRoaming();
            case JobInfo.NETWORK_TYPE_CELLULAR:
                return network.getType() == ConnectivityManager.TYPE_MOBILE;
            default:
                return true;
        }
    }
}
