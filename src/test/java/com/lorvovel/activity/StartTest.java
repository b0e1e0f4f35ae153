/*
 * Starts the main activity with native graphics and checks that the sliding menu is open, that the
 * saved-tag list is visible and that the Bluetooth state label reads enabled. It then draws the
 * whole window into a bitmap and writes it as a PNG file under target/screens.
 */
package com.lorvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start, as README's start command runs it: the main screen opens with the device menu shown; its picture is saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void opensWithDeviceMenuAndSavesPicture() throws Exception {
		startMain();
		SlidingMenu menu = main.getSlidingMenu();
		assertTrue(menu.isMenuShowing());
		assertTrue(visible(main.findViewById(R.id.lv_bluetooth_preserve)));
		assertEquals(main.getString(R.string.enabled), main.<android.widget.TextView>findViewById(R.id.tv_bluetooth_state).getText().toString());

		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw, so the window must already be laid out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screens/main.png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality value, so 100 only fills the parameter.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen picture: " + file);
	}
}
