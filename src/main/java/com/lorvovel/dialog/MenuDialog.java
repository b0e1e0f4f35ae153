/*
 * Dialog that only keeps the status bar height passed to its constructor.
 */
package com.lorvovel.dialog;

import android.app.Dialog;
import android.content.Context;

public class MenuDialog extends Dialog {

	private int statusHeight;// 状态栏高度

	public MenuDialog(Context context, int statusHeight) {
		super(context);
		this.statusHeight = statusHeight;
	}
}
