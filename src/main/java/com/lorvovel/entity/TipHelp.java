package com.lorvovel.entity;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * Vibration for the alarms.
 */
public class TipHelp {

	private static Vibrator vib;

	// repeat: index in pattern to repeat from, -1 for once
	public static void Vibrate(Activity activity, long[] pattern, int repeat) {
		vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat);
	}

	public static void stop() {
		if (vib != null) {
			vib.cancel();
		}
	}
}
