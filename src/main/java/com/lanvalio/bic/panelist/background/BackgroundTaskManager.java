package com.lanvalio.bic.panelist.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.HandlerThread;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.APPNotificationManager;
import com.lanvalio.bic.panelist.APPSettings;
import com.lanvalio.bic.panelist.APPSettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background tasks manager that is responsible to start tasks and handle tasks state.
 */
final class BackgroundTaskManager
{
    /**
     * Class tag.
     */
    private static final String DTAG = "BackgroundTaskManage";
    /**
     * Instance of the manager.
     */
    private static BackgroundTaskManager instance = null;
    /**
     * All available tasks.
     */
    private final List<BackgroundTask> mTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());
    /**
     * Tasks handler.
     */
    private final BackgroundTaskHandler mTaskHandler;

    /**
     * Hidden constructor.
     *
     * @param context the application context.
     */
    private BackgroundTaskManager(final Context context)
    {
        // Tasks are built once here from the current settings; if none apply, the list stays
        // empty.
        Log.i(DTAG, "Creating new instance...");
        buildTasks(context);
        final HandlerThread thread = new HandlerThread(DTAG + "-Thread");
        thread.start();
        // The handler thread is never quit and lives as long as the process.
        mTaskHandler = new BackgroundTaskHandler(thread.getLooper(), mTasks);
    }

    /**
     * Build singleton instance of the manager.
     * <br/>
     * <b>Thread context</b>: background
     *
     * @param context the application context.
     * @return the manager instance.
     */
    synchronized static BackgroundTaskManager getInstance(final Context context)
    {
        // Only the first caller's context is used to build the tasks and the thread.
        if (instance == null)
        {
            instance = new BackgroundTaskManager(context);
        }
        return instance;
    }

    /**
     * Ask tasks handler to start all pending tasks.
     * <br/>
     * <b>Thread context</b>: background
     *
     * @param service the job service.
     * @param params  parameter instance provided by the job service.
     */
    void startTasks(final JobService service, final JobParameters params)
    {
        Log.i(DTAG, "Request to start tasks...");

        // Ensure that the tasks are built before starting them..
        if (mTasks.isEmpty())
        {
            // An empty list is rebuilt on every start, so tasks appear once the settings start to
            // match.
            buildTasks(service);
        }
        mTaskHandler.startTasks(service, params);
    }

    /**
     * Ask tasks handler to stop all tasks.
     * <br/>
     * <b>Thread context</b>: background
     */
    void stopTasks()
    {
        Log.i(DTAG, "Request to stop tasks...");
        mTaskHandler.stopTasks();
    }

    /**
     * Instantiate the relevant tasks.
     */
    private void buildTasks(final Context context)
    {
        final APPSettings settings = APPSettingsManager.getInstance(context).getSettings();
        final APPNotificationManager notificationManager = APPNotificationManager.getInstance(context);

        // Only user-squad configurations get tasks. Otherwise the cascade finds nothing pending
        // and reports the job finished at once.
        if (settings.isForUserSquad())
        {
            // Add tasks specific to panelists.
            // Task that checks if the panelist has its second shaving
            // session to start and reminds him.
            mTasks.add(new BackgroundTaskSecondSelfie(notificationManager, settings));
        }
    }
}
