package com.lanvalio.bic.panelist.background;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.lanvalio.appkit.core.Log;

/**
 * Background service running background tasks depending on configuration.
 */
public final class BackgroundService extends JobService
{
    /**
     * Class tag.
     */
    private static final String DTAG = "BackgroundService";
    /**
     * Job ID.
     */
    private static final int BACKGROUND_JOB_ID = 1050;
    /**
     * Periodic execution of the background tasks (in ms).
     */
    private static final long BACKGROUND_PERIOD = 15 * 60 * 1000;
    /**
     * Tasks manager.
     */
    private static BackgroundTaskManager mTasksManager = null;

    /**
     * Returns true so the system keeps the job active while the handler thread works; the job ends
     * only when the handler calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.i(DTAG, "started by system...");

        // Instantiate task manager if necessary.
        if (mTasksManager == null)
        {
            // The manager is a process-wide singleton; this static field only caches the shared
            // instance.
            mTasksManager = BackgroundTaskManager.getInstance(this);
        }
        // Tell manager to start pending tasks.
        mTasksManager.startTasks(this, params);

        // True tells the system the work continues asynchronously after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.i(DTAG, "stopped by system...");

        // Instantiate task manager if necessary.
        if (mTasksManager == null)
        {
            mTasksManager = BackgroundTaskManager.getInstance(this);
        }
        // Stop all tasks.
        mTasksManager.stopTasks();

        // True asks the system to reschedule the job after it was stopped.
        return true;
    }

    /**
     * Schedule the periodic background job.
     *
     * @param context the application context.
     */
    public synchronized static void schedule(final Context context)
    {
        final PersistableBundle bundle = new PersistableBundle();
        final ComponentName name = new ComponentName(context, BackgroundService.class);
        // The period is 15 * 60 * 1000 = 900000 ms (15 minutes). The job persists across reboots,
        // and its extras bundle is empty.
        final JobInfo.Builder builder =
                new JobInfo.Builder(BACKGROUND_JOB_ID, name).setPeriodic(BACKGROUND_PERIOD)
                        .setPersisted(true).setExtras(bundle);

        final JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final JobInfo info = builder.build();
        // Scheduling again with the same job ID replaces the existing job, so repeated calls never
        // stack jobs.
        scheduler.schedule(info);
        Log.i(DTAG, "Scheduled scan: " + info);
    }

    /**
     * Cancel a scheduled job.
     *
     * @param context the application context.
     */
    public synchronized static void cancel(final Context context)
    {
        final JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(BACKGROUND_JOB_ID);
    }
}
