// Stand-in for the Maps SDK's GoogleMap: keeps camera, markers and the click listener; draws nothing.
// The camera/marker getters let a run read what the map holds.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	LatLng target = new LatLng(0, 0);
	float zoom = 2;
	OnMapClickListener clickListener;
	private final List<Marker> markers = new ArrayList<Marker>();

	// The stand-in map has no my-location layer to switch.
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
	}

	// No animation here: the camera jumps.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public LatLng getCameraTarget() {
		return target;
	}

	public float getCameraZoom() {
		return zoom;
	}

	public List<Marker> getMarkers() {
		return markers;
	}
}
