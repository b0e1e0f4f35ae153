// Stand-in for the SlidingMenu library's SlidingMenu (not served): a FrameLayout with the menu
// ("behind") on the left and the content above it; shown = content moved right by the menu width.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind;
	private final FrameLayout content;
	private int touchModeAbove = -1;
	private boolean showing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private final int touchSlop;
	private float downX, downY;
	private boolean onContent, swiped;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		content = new FrameLayout(context);
		// child 0 is the menu, child 1 the content (SlidingFragmentActivity fills them)
		addView(behind, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		apply();
	}

	/** LEFT is the only mode this stand-in has. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindWidth(int width) {
		behind.getLayoutParams().width = width;
		behind.requestLayout();
		apply();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		if (!showing) {
			showing = true;
			apply();
			if (openListener != null) {
				openListener.onOpen();
			}
		}
	}

	public void showContent() {
		if (showing) {
			showing = false;
			apply();
			if (closeListener != null) {
				closeListener.onClose();
			}
		}
	}

	public void toggle() {
		if (showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void apply() {
		behind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		content.setTranslationX(showing ? behind.getLayoutParams().width : 0);
	}

	// Full-screen touch mode: a horizontal swipe that starts on the content opens (right) or
	// closes (left) the menu.
	private boolean swipe(MotionEvent ev) {
		if (touchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			onContent = downX >= content.getTranslationX();
			swiped = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (onContent && !swiped && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiped = true;
				if (dx > 0) {
					showMenu();
				} else {
					showContent();
				}
			}
			break;
		}
		return swiped;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return onContent && touchModeAbove == TOUCHMODE_FULLSCREEN;
	}
}
