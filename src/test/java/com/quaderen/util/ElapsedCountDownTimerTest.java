/*
 * Robolectric tests of ElapsedCountDownTimer, whose onTick receives the time elapsed. timer builds
 * one with a 1000 ms interval that records its ticks and counts its finishes in the shared fields.
 * advance moves the main looper's clock forward.
 */
package com.quaderen.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElapsedCountDownTimerTest {

	private final List<Long> ticks = new ArrayList<Long>();
	private int finished;

	private ElapsedCountDownTimer timer(long total) {
		return new ElapsedCountDownTimer(total, 1000) {
			@Override
			public void onTick(long millisElapsed) {
				ticks.add(millisElapsed);
			}

			@Override
			public void onFinish() {
				finished++;
			}
		};
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void ticksElapsedTimeEachInterval_thenFinishesOnce() {
		timer(3000).start();
		advance(2500);
		// After 2500 ms the ticks at 0, 1000 and 2000 have run. The 3000 mark is the finish, not a
		// tick.
		assertEquals("[0, 1000, 2000]", ticks.toString());
		assertEquals(0, finished);
		advance(5000);
		assertEquals(3, ticks.size());
		assertEquals(1, finished);

		// the last part of an interval ends the count on time, with no tick of its own
		timer(2500).start();
		advance(2500);
		assertEquals("[0, 1000, 2000, 0, 1000]", ticks.toString());
		assertEquals(2, finished);
	}

	@Test
	public void startFromEarlierPoint_cancel_andZeroLength() {
		// Starting 4000 ms in the past makes the first tick report 4000, and the next one 5000.
		ElapsedCountDownTimer t = timer(10000).start(SystemClock.elapsedRealtime() - 4000);
		advance(1500);
		assertEquals("[4000, 5000]", ticks.toString());
		t.cancel();
		advance(10000);
		assertEquals(2, ticks.size());
		assertEquals(0, finished);

		// A zero-length timer finishes during start, before any time passes.
		timer(0).start();
		assertEquals(1, finished);
	}
}
