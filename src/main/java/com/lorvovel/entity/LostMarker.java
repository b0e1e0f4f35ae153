/*
 * Plain holder for one lost spot to place on a map: coordinates as doubles, plus name, address and
 * time as text.
 */
package com.lorvovel.entity;

/**
 * A lost spot shown as a marker on the map.
 */
public class LostMarker {

	/**
	 * Both coordinates stay 0.0 until set.
	 */
	private double longitude;
	private double latitude;
	private String name;
	private String address;
	private String time;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
