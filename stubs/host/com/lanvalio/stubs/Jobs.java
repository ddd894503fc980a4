/*
 * Stand-in for the system's JobScheduler when a scheduled job is due: it takes the job that the app
 * scheduled (Robolectric's JobScheduler keeps it), creates the job's JobService, calls onStartJob
 * with the job's id and extras, and lets the service's threads run.
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Jobs {

    /** The job scheduled for this service, or null. */
    public static JobInfo scheduled(Class<? extends JobService> type) {
        for (JobInfo info : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (info.getService().getClassName().equals(type.getName())) return info;
        }
        return null;
    }

    /** Runs the job scheduled for this service and returns the service; null when none is scheduled. */
    public static <T extends JobService> T run(Class<T> type) {
        JobInfo info = scheduled(type);
        if (info == null) return null;
        T service = Robolectric.buildService(type).create().get();
        service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
