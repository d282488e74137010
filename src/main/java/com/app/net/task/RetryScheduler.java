package com.app.net.task;

import com.quaderen.util.LogUtil;

/**
 * Runs a job on the calling thread and, while it fails, again after retryDelay until requestTimeout
 * has passed. A job that throws is not retried. cacheTimeout and maxCacheAge are not used: nothing
 * is cached.
 */
public class RetryScheduler implements Scheduler {

    private static final String logTag = LogUtil.getTag(RetryScheduler.class);

    @Override
    public boolean schedule(long requestTimeout, long retryDelay, long cacheTimeout, long maxCacheAge, Job job) {
        Outcome outcome = run(requestTimeout, retryDelay, job);
        LogUtil.debug(logTag, "job " + outcome);
        return outcome == Outcome.SUCCESS;
    }

    private Outcome run(long requestTimeout, long retryDelay, Job job) {
        long deadline = System.currentTimeMillis() + requestTimeout;
        try {
            while (true) {
                try {
                    if (job.execute()) {
                        return Outcome.SUCCESS;
                    }
                } catch (Exception e) {
                    LogUtil.error(logTag, e.getMessage(), e);
                    return Outcome.EXCEPTION;
                }
                if (System.currentTimeMillis() + retryDelay > deadline) {
                    return Outcome.TIMED_OUT;
                }
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Outcome.FAILED;
                }
            }
        } finally {
            job.onComplete();
        }
    }
}
