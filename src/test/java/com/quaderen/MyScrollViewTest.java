package com.quaderen;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyScrollViewTest {

	@Test
	public void detectorSeesAFlingThatStartsOnAClickableChild() {
		Context context = RuntimeEnvironment.getApplication();
		MyScrollView scrollView = new MyScrollView(context, null);
		Button child = new Button(context);
		child.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		scrollView.addView(child);
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		scrollView.layout(0, 0, 480, 800);

		final boolean[] flung = new boolean[1];
		scrollView.setGestureDetector(new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flung[0] = velocityX > 0;
				return false;
			}
		}));

		long t = SystemClock.uptimeMillis();
		scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 22, 0));
		scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 24, 0));
		assertTrue(flung[0]);
	}
}
