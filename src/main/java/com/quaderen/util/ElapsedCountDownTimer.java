/*
 * Runs a countdown on a Handler. start() sets startTime and stopTime and posts a message. Each
 * handled message either finishes, waits out a last stretch shorter than one interval, or calls
 * onTick with the time since start and posts the next message. The no-argument Handler binds to
 * the Looper of the thread that builds the timer, so callbacks run on that thread. cancel removes
 * the pending message.
 */
package com.quaderen.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown like android.os.CountDownTimer whose ticks report the time elapsed since its start,
 * which may be given as an earlier elapsed-realtime point.
 */
public abstract class ElapsedCountDownTimer {
    /**
     * Total countdown duration in millis.
     */
    private final long millisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long countDownInterval;

    private long startTime;
    private long stopTime;

    public ElapsedCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown from the given elapsed-realtime start point.
     */
    public synchronized final ElapsedCountDownTimer start(long now) {
        // A zero or negative duration calls onFinish right away on the caller's thread, with no
        // tick.
        if (millisInFuture <= 0) {
            onFinish();
        } else {
        	// A start point in the past shortens the run. Example: started 10,000 ms ago with
        	// 60,000 ms in the future, 50,000 ms are left, and the first tick reports about 10,000
        	// ms elapsed.
        	startTime = now;
            stopTime = startTime + millisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }

    /**
     * Same as start(now), using the current elapsed realtime.
     */
    public synchronized final ElapsedCountDownTimer start() {
        if (millisInFuture <= 0) {
            onFinish();
        } else {
        	startTime = SystemClock.elapsedRealtime();
            stopTime = startTime + millisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisElapsed The amount of time since the countdown started.
     */
    public abstract void onTick(long millisElapsed);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (ElapsedCountDownTimer.this) {
                // The remaining time is measured against the clock on every message, so late
                // messages do not make the countdown drift.
                final long millisLeft = stopTime - SystemClock.elapsedRealtime();

                // Finishing wins once stopTime has passed, even when a tick was due.
                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(lastTickStart-startTime);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += countDownInterval;

                    // Example with a 1000 ms interval: an onTick that takes 2500 ms gives a delay
                    // of -1500, which the loop raises to 500. The missed ticks are skipped, not
                    // replayed.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
