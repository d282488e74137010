package com.app.net.task;

public class SchedulerProvider {

    private static final Scheduler scheduler = new RetryScheduler();

    public static Scheduler get() {
        return scheduler;
    }
}
