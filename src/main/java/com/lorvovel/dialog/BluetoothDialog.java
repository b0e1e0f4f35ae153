/*
 * A plain Dialog built on the given context, adding nothing of its own.
 */
package com.lorvovel.dialog;

import android.app.Dialog;
import android.content.Context;

public class BluetoothDialog extends Dialog {

	public BluetoothDialog(Context context) {
		super(context);
	}
}
