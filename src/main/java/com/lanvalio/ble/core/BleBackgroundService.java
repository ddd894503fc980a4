package com.lanvalio.ble.core;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.lanvalio.appkit.core.Log;

/**
 * Periodic background job that restores a {@link BleBackgroundController}
 * from its persisted bundle and lets it open connections passively.
 */

public class BleBackgroundService extends JobService {

    private static final String DTAG = "BleBackgroundService";

    /**
     * The same id is used by schedule and cancel, so at most one background scan job exists at a
     * time.
     */
    private static final int BACKGROUND_SCAN_ID = 0x03E8;  // Value is 1000
    /**
     * 15 minutes is the shortest period JobScheduler allows for periodic jobs.
     */
    private static final long BACKGROUND_SCAN_PERIOD = 15L * 60L * 1000L;   // 15 Minutes in ms

    private static final String BACKGROUND_CONTROLLER_CLASS_KEY = "com.lanvalio.ble.core.scan.background.controller";
    private static final String BACKGROUND_CONTROLLER_BUNDLE_KEY = "com.lanvalio.ble.core.scan.background.controller.bundle";

    /**
     * This is static, so a live controller is reused across job runs in the same process. It is
     * null after the process restarts or after cancel(), and is then rebuilt from the job extras.
     */
    private static BleBackgroundController mBackgroundController = null;


    /**
     * Restores the controller if needed and starts passive connections.
     *
     * @param jobParameters The job parameters.
     *
     * @return true if the scan started, false otherwise.
     */

    @Override //return true if scan started or false otherwise
    public boolean onStartJob(JobParameters jobParameters) {

        // Log Job
        Log.i(DTAG, "Starting from - " + this);

        // Make sure the controller is restored (and possibly allocated)
        Context context = getApplicationContext();

        // If Controller is not allocated / restored yet do it.
        if (mBackgroundController == null) {

            // The controller class is instantiated by reflection, so it needs a public no-argument
            // constructor.
            Log.i(DTAG, "Previous Controller Cleared - allocating new one...");

            PersistableBundle bundle = jobParameters.getExtras();
            String classCanonicalName = bundle.getString(BACKGROUND_CONTROLLER_CLASS_KEY);
            PersistableBundle persistedBundle = bundle.getPersistableBundle(BACKGROUND_CONTROLLER_BUNDLE_KEY);

            try {
                // setContext must come before restore, because restore passes the context to the
                // new device controller.
                mBackgroundController = ((BleBackgroundController) Class.forName(classCanonicalName).newInstance())
                        .setJobParams(this, jobParameters)
                        .setContext(context)
                        .setBundle(persistedBundle)
                        .restore();
            } catch (Throwable throwable) {
                Log.e(DTAG, "Exception while instantiating controller", throwable);
                // Any failure, including a missing or null class name, ends this run with no work
                // pending.
                return false;
            }

        } else {
            Log.i(DTAG, "Using already allocated controller...");
            mBackgroundController.setJobParams(this, jobParameters);
        }

        // Get Permission Utils in order to sort out base conditions
        PermissionUtils pu = PermissionUtils.getInstance(context);

        if (!pu.isBluetoothEnabled()) {

            Log.w(DTAG, "BT not enabled...");
            // The subclass is told the adapter is off. Returning false ends this run, and the
            // periodic job fires again on its next period.
            mBackgroundController.onStartedAdapterOff(context);
            return false;
        }

        // Are permissions granted at Startup ??  - Return false and reschedule

        if (!pu.hasBluetoothScanConnectGranted()) {

            Log.w(DTAG, "Bluetooth scan connect not granted - schedule scan for later...");
            return false;

        } else {

            // Lets the subclass veto this run before any connection is opened.
            if (!mBackgroundController.onStarting(context)) {

                return false;

            } else {

                Log.i(DTAG, "Starting scan for: " + mBackgroundController);
                mBackgroundController.onStartConnecting(context);
                // Returning true keeps the job alive until the controller calls finished(), which
                // reports jobFinished.
                return true;
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        // Log Job
        Log.i(DTAG, "Stopping from - " + this);

        // No Controller ? Do nothing...
        if (mBackgroundController == null) {
            // Returning true asks JobScheduler to reschedule the stopped job.
            return true;
        }

        // Do the job...
        return mBackgroundController.onStopping(this);
    }


    /**
     * Schedule a background job based on given Background Controller.
     *
     * @param context The application context.
     * @param controller The background controller.
     */
    static synchronized void schedule(Context context, BleBackgroundController controller) {

        // The existing job is cancelled first, so the new extras and controller replace the old
        // ones under the same id.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Cancel existing job first
        scheduler.cancel(BACKGROUND_SCAN_ID);

        // A bit of craziness - Save the Controller in Singleton
        mBackgroundController = controller;

        // Allocate persistence bundle
        PersistableBundle bundle = new PersistableBundle();

        // Add Controller Class as String
        bundle.putString(BACKGROUND_CONTROLLER_CLASS_KEY, controller.getClass().getName());

        // Add Persistable bundle
        bundle.putPersistableBundle(BACKGROUND_CONTROLLER_BUNDLE_KEY, controller.getBundle());

        // The class name and bundle in the extras are what allow onStartJob to recreate the
        // controller after the process dies.
        ComponentName serviceName = new ComponentName(context, BleBackgroundService.class);

        // setPersisted keeps the job across reboots, which requires the RECEIVE_BOOT_COMPLETED
        // permission.
        JobInfo.Builder builder = new JobInfo.Builder(BACKGROUND_SCAN_ID, serviceName)
                .setPeriodic(BACKGROUND_SCAN_PERIOD)
                .setPersisted(true)
                .setExtras(bundle);

        builder.setRequiresBatteryNotLow(true);

        JobInfo jobInfo = builder.build();

        // Schedule it
        scheduler.schedule(jobInfo);

        // Second - Log Info
        Log.i(DTAG, "Scheduled - " + jobInfo);
    }


    static boolean isConnected(String address) {
        return (mBackgroundController != null) && mBackgroundController.isConnected(address);
    }


    /**
     * onCancelled runs before the static reference is cleared, so the subclass still sees its own
     * state. Calling this with no active controller only cancels the job.
     */
    static synchronized void cancel(Context context) {

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Cancel it ...
        scheduler.cancel(BACKGROUND_SCAN_ID);

        if (mBackgroundController != null) {
            mBackgroundController.onCancelled(context);
        }

        mBackgroundController = null;

    }

    static boolean isRunning() {
        return mBackgroundController != null;
    }
}
