/*
 * Full-screen camera preview that saves a JPEG when its button is pressed or when the tag sends a
 * key notification whose first byte is 1. The camera is opened in onResume and released in
 * onPause, while the surface callbacks track whether the surface exists. startPreview only runs
 * once both are ready, whichever comes second. While the activity lives it is Feedback's receiver
 * and sets MyApplication's isCarmea flag; onDestroy gives the receiver back to MainActivity and
 * clears the flag.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvovel.sdk.Feedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照模式: preview, a picture by the button or by the tag's button
 */
public class MCamera extends Activity implements SurfaceHolder.Callback, Feedback.Feedbackible {
	private SurfaceView sv_camera;
	private SurfaceHolder holder;
	private Button bt_paizhao;
	private Camera camera;
	/**
	 * hasSurface follows the surface callbacks; previewing is true from a started preview until a
	 * picture is taken or the activity pauses, and it gates takePicture.
	 */
	private boolean hasSurface = false;
	private boolean previewing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcamera);
		sv_camera = (SurfaceView) findViewById(R.id.sv_camera);
		bt_paizhao = (Button) findViewById(R.id.bt_paizhao);
		holder = sv_camera.getHolder();
		holder.addCallback(this);
		MyApplication.getInstance().isCarmea = true;
		// the tag's button takes pictures while this screen is open
		Feedback.getInstance().setFeedbackible(this);

		bt_paizhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// Does nothing if the surface does not exist yet; surfaceCreated then starts the preview.
		startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Reset so takePicture stays off until the next startPreview succeeds.
		previewing = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MyApplication.getInstance().isCarmea = false;
		// the main screen handles the tag's button again
		Feedback.getInstance().setFeedbackible(MainActivity.getInstance());
		super.onDestroy();
	}

	private void startPreview() {
		if (camera != null && hasSurface) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void takePicture() {
		if (camera != null && previewing) {
			// Cleared before the call so a second press or key event before jpegCallback runs is
			// ignored while the camera is busy.
			previewing = false;
			camera.takePicture(null, null, jpegCallback);
		}
	}

	/**
	 * 保存照片 to DCIM/Camera/IMG_yyyyMMdd_HHmmss_SSS.jpg
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM), "Camera");
			dir.mkdirs();
			// Millisecond precision in the name, so two pictures taken within the same second
			// still get different files.
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
			File file = new File(dir, "IMG_" + time + ".jpg");
			// try-with-resources closes the stream on failure as well; the failure toast shows no
			// path, and the preview restarts either way.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data);
				Toast.makeText(MCamera.this, getString(R.string.camera_saved, file.getPath()),
						Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(MCamera.this, R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
			}
			// the preview stops after a picture
			startPreview();
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera stays open until onPause.
		hasSurface = false;
	}

	@Override
	public void sendData(byte[] data, BluetoothDevice device) {
		// A first byte of 1 is the only value that takes a picture; BluetoothClass passes only
		// non-empty notifications here, so data[0] exists.
		if (data[0] == 1) {
			takePicture();
		}
	}

	@Override
	public void getEle(String ele) {
		// Battery and RSSI reports are passed on to MainActivity so its display keeps updating
		// while this screen is open.
		MainActivity.getInstance().getEle(ele);
	}

	@Override
	public void getrssi(int rssi) {
		MainActivity.getInstance().getrssi(rssi);
	}
}
