package com.lorvovel.entity;

/**
 * A lost spot of a tag as the server reports it.
 */
public class Gps {

	private String deviceAddress;
	private String lostAddress;
	private String time;
	private String jindu;// 经度 (longitude)

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setJindu(String jindu) {
		this.jindu = jindu;
	}
}
