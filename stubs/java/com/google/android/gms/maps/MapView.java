// Stand-in for the Maps SDK's MapView: a plain view that holds a GoogleMap after onCreate; a tap
// tells the map's click listener the point under the finger (flat projection around the camera).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
	private GoogleMap map;
	private float downX, downY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map = null;
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && map != null && map.clickListener != null
				&& Math.hypot(ev.getX() - downX, ev.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			// 256 px show 360 degrees at zoom 0, each zoom level doubles that
			double degreesPerPx = 360 / (256 * Math.pow(2, map.zoom));
			map.clickListener.onMapClick(new LatLng(map.target.latitude - (ev.getY() - getHeight() / 2f) * degreesPerPx,
					map.target.longitude + (ev.getX() - getWidth() / 2f) * degreesPerPx));
		}
		return true;
	}
}
