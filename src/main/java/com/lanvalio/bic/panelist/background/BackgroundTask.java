package com.lanvalio.bic.panelist.background;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class holding a task.
 */
abstract class BackgroundTask
{
    /**
     * Filter used to separate running task from pending ones.
     */
    static final Predicate<BackgroundTask> PendingFilter = new Predicate<BackgroundTask>()
    {
        // Null-tolerant, so null entries count as not pending and firstMatch skips them.
        @Override
        public boolean apply(@Nullable final BackgroundTask task)
        {
            return ((task != null) && task.isPending());
        }
    };

    /**
     * Check whether the task should be started (i.e. task is pending).
     *
     * @return {@code true} if task should be running.
     */
    abstract boolean isPending();

    /**
     * Ask to start the task.
     */
    abstract void start();

    /**
     * Stop the task.
     */
    abstract void stop();

    /**
     * Ask to set the task as pending.
     */
    abstract void setPending();

    /**
     * Get the task name.
     *
     * @return the name.
     */
    @Nonnull
    abstract String getName();


    @Override
    @Nonnull
    public String toString()
    {
        // Only the name is shown, which is what the handler logs when it starts a task.
        return MoreObjects.toStringHelper(this).add("Name", getName()).toString();
    }
}
