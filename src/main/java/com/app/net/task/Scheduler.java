package com.app.net.task;

/**
 * Schedules a Job for execution.
 */
public interface Scheduler {

    /**
     * A task that can be scheduled.
     */
    public interface Job {

        /**
         * Invoked when the job is executed.
         * @return true if execution was successful, false if not.
         * @throws Exception if an exception occurs which should be propagated.
         */
        boolean execute() throws Exception;

        /**
         * Invoked when the job has completed.
         */
        void onComplete();

    }

    /**
     * Schedules a job to be executed.
     * @param requestTimeout The maximum amount of time before a request expires.
     * @param retryDelay A delay between subsequent retries for the same task.
     * @param cacheTimeout How long subsequent requests for the same task wait.
     * @param maxCacheAge Maximum age of a cached result.
     * @param job The job to be executed.
     * @return true if the job succeeded, false if not.
     */
    boolean schedule(long requestTimeout, long retryDelay, long cacheTimeout, long maxCacheAge, Job job);
}
