package com.lanvalio.bic.panelist.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.lanvalio.appkit.core.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background handler used to run background tasks.
 */
final class BackgroundTaskHandler extends Handler
{
    /**
     * Class tag.
     */
    private static final String DTAG = "BackgroundTaskHandler";
    /**
     * Running state of this handler.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(false);
    /**
     * Reference on the list of task.
     */
    private final List<BackgroundTask> mTasks;
    /**
     * Fluent builder of mTasks.
     */
    private final FluentIterable<BackgroundTask> mFluentTasks;
    /**
     * Job service reference.
     */
    private JobService mService = null;
    /**
     * Reference on params provided by the job service.
     */
    private JobParameters mServiceParams = null;

    /**
     * Create an instance of the handler thread and keep reference on the given list of tasks.
     *
     * @param looper the looper of the handler thread.
     * @param tasks  a reference on the list of active tasks to run.
     */
    BackgroundTaskHandler(final Looper looper, final List<BackgroundTask> tasks)
    {
        // Bound to the given looper, so handleMessage and every task start run on that background
        // thread.
        super(looper);
        mTasks = tasks;
        // A live view over the same list, so tasks added to it later are seen by getPendingTask.
        mFluentTasks = FluentIterable.from(tasks);
    }

    /**
     * Handle message, cascade the start of pending tasks until all tasks are done.
     * <br/>
     * <b>Thread context</b>: background
     *
     * @param msg unexpected!
     */
    @Override
    public void handleMessage(final Message msg)
    {
        Log.i(DTAG, "Starting pending tasks...");

        // All tasks are pending the first time..!
        synchronized (mTasks)
        {
            // Each task may rearm itself before the scan; the list lock is held because iteration
            // is not atomic.
            for (final BackgroundTask task : mTasks) task.setPending();
        }

        // The pending task is looked up again after each start, so a task's start must make it
        // stop being pending. Otherwise the same task is started forever.
        for (Optional<BackgroundTask> optTask = getPendingTask(); true; optTask = getPendingTask())
        {
            // Check if there is a pending task.
            if (!optTask.isPresent())
            {
                Log.i(DTAG, "No more task...");
                break;
            }

            // Start pending task.
            final BackgroundTask task = optTask.get();
            Log.i(DTAG, "Starting " + task);
            task.start();

            // Check if task start was interrupted.
            if (!mRunning.get())
            {
                // stopTasks cleared the running flag, so the cascade stops after the current task
                // returns.
                break;
            }
        }

        // Check if the handler runs needed tasks.
        if (mRunning.compareAndSet(true, false))
        {
            // Reached only when no stop happened during the run; after onStopJob, jobFinished is
            // never called for these parameters.
            Log.i(DTAG, "All tasks done, notifying finish to job service...");

            // Tell job service that all tasks are done.
            if ((mService != null) && (mServiceParams != null))
            {
                // The second argument asks the system to reschedule the job.
                mService.jobFinished(mServiceParams, true);
            }
        }
    }

    /**
     * Start running pending tasks.
     *
     * @param service the job service reference.
     * @param params  the job service parameters instance.
     */
    void startTasks(final JobService service, final JobParameters params)
    {
        // Start handler only if needed.
        if (mRunning.compareAndSet(false, true))
        {
            Log.i(DTAG, "Starting tasks...");
            mService = service;
            mServiceParams = params;
            // The message content is ignored; a non-empty queue only triggers one cascade of
            // pending tasks.
            sendEmptyMessage(0);
        }
    }

    /**
     * Stop currently running tasks.
     */
    void stopTasks()
    {
        if (mRunning.compareAndSet(true, false))
        {
            Log.i(DTAG, "Stopping tasks...");

            // Drops a queued start that has not run yet; a task already inside start keeps running
            // until it returns.
            removeCallbacksAndMessages(null);
        }
    }

    /**
     * Find the first pending task. It filter all tasks and keep the first pending one...
     *
     * @return the running task found otherwise absent.
     */
    private Optional<BackgroundTask> getPendingTask()
    {
        synchronized (mTasks)
        {
            // A synchronized list must be locked by hand while it is iterated, and firstMatch
            // iterates it.
            return mFluentTasks.firstMatch(BackgroundTask.PendingFilter);
        }
    }
}
