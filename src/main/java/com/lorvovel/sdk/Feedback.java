package com.lorvovel.sdk;

import android.bluetooth.BluetoothDevice;

// Hands the tag's data, battery level and RSSI from BluetoothClass to the app (on the main thread)
public class Feedback {
	private static Feedback feedback = null;
	private Feedbackible feedbackible;

	private Feedback() {
	}

	public static Feedback getInstance() {
		if (feedback == null) {
			feedback = new Feedback();
		}
		return feedback;
	}

	public void setFeedbackible(Feedbackible feedbackible) {
		this.feedbackible = feedbackible;
	}

	public Feedbackible getFeedbackible() {
		return feedbackible;
	}

	public interface Feedbackible {
		// bytes the tag notified (button: 1)
		void sendData(byte[] data, BluetoothDevice device);
		// battery percent
		void getEle(String ele);
		// RSSI of the current tag
		void getrssi(int rssi);
	}
}
