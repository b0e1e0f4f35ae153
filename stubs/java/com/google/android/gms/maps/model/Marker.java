// Stand-in for the Maps SDK's Marker: a marker on the stand-in map; the getters let a run read it.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
