// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served): the window holds
// one SlidingMenu with the content and the behind view, so findViewById finds both.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		inflateInto((ViewGroup) getSlidingMenu().getChildAt(1), layoutResID);
	}

	public void setBehindContentView(int layoutResID) {
		inflateInto((ViewGroup) getSlidingMenu().getChildAt(0), layoutResID);
	}

	private void inflateInto(ViewGroup parent, int layoutResID) {
		parent.removeAllViews();
		getLayoutInflater().inflate(layoutResID, parent, true);
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	// Back while the menu is shown closes the menu.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getSlidingMenu().isMenuShowing()) {
			showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
