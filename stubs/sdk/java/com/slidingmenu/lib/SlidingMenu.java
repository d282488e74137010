// Small working replacement for SlidingMenu (jfeinstein10, package com.slidingmenu.lib), which no
// registry serves. The content view fills the frame; the menu ("behind") view lies over it, leaving
// a strip of the content visible on the right, and shows only while the menu is open. A tap on that
// strip closes the menu. While sliding is enabled, a right fling opens the menu (from anywhere in
// TOUCHMODE_FULLSCREEN, from the left edge in TOUCHMODE_MARGIN, never in TOUCHMODE_NONE) and a left
// fling closes it.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View content;
	private View menu;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private final int edge;
	private final GestureDetector swipeDetector;

	public SlidingMenu(Context context) {
		super(context);
		// The strip is fixed at 60 dp here, whereas the library sets it through setBehindOffset or
		// setBehindWidth.
		edge = (int) (60 * getResources().getDisplayMetrics().density);
		swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!slidingEnabled || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				if (velocityX > 0 && !isMenuShowing() && (touchModeAbove == TOUCHMODE_FULLSCREEN
						|| touchModeAbove == TOUCHMODE_MARGIN && e1.getX() < edge)) {
					showMenu();
					return true;
				}
				if (velocityX < 0 && isMenuShowing()) {
					showContent();
					return true;
				}
				return false;
			}
		});
	}

	/** Puts the view that fills the frame. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu view; it stays hidden until the menu opens. */
	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = edge;
		view.setVisibility(View.GONE);
		addView(view, params);
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	private void showMenu() {
		if (menu != null) {
			menu.setVisibility(View.VISIBLE);
		}
	}

	public void showContent() {
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches at once, whereas the library's toggle() slides the views with an animation.
	 */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeDetector.onTouchEvent(ev)) {
			return true;
		}
		if (isMenuShowing() && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= menu.getRight()) {
			showContent();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
