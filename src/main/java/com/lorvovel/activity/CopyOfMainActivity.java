/*
 * Drives the main screen of a Bluetooth tag tracker: a sliding side menu holds a BluetoothFragment
 * list of saved devices, while the front view shows the current device's name, distance band,
 * signal, battery, and bind and lost labels. The BluetoothClass and Feedback listeners registered
 * in initData deliver ConnectState, getrssi, getRssi, sendData and getEle. Those callbacks update
 * the fragment's rows, restart two polling timers, and start or stop alarms built from looping
 * MediaPlayer sounds, vibration and a blinking camera torch. When a device is lost, its last known
 * position is resolved through AMap or the platform Geocoder and handed to the fragment's
 * sendLostInfo. The connected-device list, the alarm flags isrun, isrepeat and isrepeat_dis, the
 * static mCamera and the "setting" preferences are shared by all of these paths, and initData must
 * run before any callback arrives.
 */
package com.lorvovel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lorvovel.dialog.BluetoothDialog;
import com.lorvovel.entity.Bluetooth;
import com.lorvovel.entity.TipHelp;
import com.lorvovel.helper.GpsDB;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.sdk.Feedback;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the sliding menu's open and close listener, the click listener for the front view, and
 * the callback target for the Bluetooth, feedback, fragment-close and lost-address interfaces, so
 * every event lands on this one instance and its fields.
 */
public class CopyOfMainActivity extends SlidingFragmentActivity implements
		SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, Feedback.Feedbackible, View.OnClickListener,
		BluetoothClass.BluetoothConnectible, BluetoothFragment.onCloseBluetoothFragment, GoogleMapFragment.LostAddress {
	private SharedPreferences sp;
	public TextView tv_name;
	private RelativeLayout rl_map_model, rl_paizhao_model;
	// 屏幕的分辨宽度
	Display display;
	Dialog dialog;
	public Animation animation;
	public TextView tv_dis, tv_rssi, tv_state;
	public TextView tv_sendActive, tv_bangding, tv_baoshi, tv_electricity;
	public MyApplication application;

	/**
	 * Set in onCreate, so getInstance returns the most recently created instance, or null before
	 * any onCreate has run.
	 */
	private static CopyOfMainActivity mainActivity;
	// 设备头像图片所在目录
	static File fileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/");
	Bluetooth bluetooth;
	BluetoothFragment bluetoothFragment;
	BluetoothSQLiteClass bluetoothSQLiteClass;
	BluetoothClass bluetoothClass;
	BluetoothDialog bluetoothDialog;
	GeocodeSearch geocoderSearch;

	private TextView tv_bluetooth_state;
	public List<Integer> rssi_list = new ArrayList<Integer>();
	public ProgressDialog mDialog;
	int i = 0, rssi = 0, outOfRangeCount = 0;

	/**
	 * isrun is true while the search alarm is running, whether it was started from bt_tubiao or by
	 * a 0x01 packet from the current device; it also blocks switching to camera mode.
	 */
	boolean isrun = false;
	boolean otherrun = false;

	Feedback feedback;
	private Button bt_tubiao;

	private boolean isRangeTime = false;
	/**
	 * isrepeat keeps the main alarm player looping through its completion listener, and
	 * isrepeat_dis does the same for the distance player; clearing either lets the current
	 * playback finish without restarting.
	 */
	private boolean isrepeat = false, isrepeat_dis = false, isStop = false;
	private String playMusic = "search.mp3";

	public static CopyOfMainActivity getInstance() {
		return mainActivity;
	}

	private BluetoothDevice connectDevice;

	/**
	 * The activity is constructed on the main thread, so every Runnable posted here, including the
	 * torch loop and the delayed alarms, runs on the UI thread.
	 */
	private Handler handler = new Handler();
	public boolean isStart = true;
	/**
	 * Plays the chosen alarm sound (preference "name", default alarm_fire.mp3). ConnectState posts
	 * it 5 s after a device is lost, and the player's completion listener then replays it while
	 * isrepeat stays true.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			if (player != null) {
				play(sp.getString("name", "alarm_fire.mp3"));
			}
		}
	};
	private Runnable task_dis = new Runnable() {
		public void run() {

			if (player_dis != null) {
				play_dis(sp.getString("name", "alarm_fire.mp3"));
			}
		}
	};

	/**
	 * ConnectState posts this 35 000 ms (7 × 5 × 1000) after a loss; clearing isrepeat lets the
	 * current sound end without being restarted.
	 */
	private Runnable task_stop = new Runnable() {
		public void run() {
			isrepeat = false;
		}
	};

	/**
	 * Starts the search sound; player_seach's completion listener replays connect3.mp3 with no
	 * flag check, so the loop continues until player_seach is stopped or reset.
	 */
	private Runnable task_seach = new Runnable() {
		public void run() {

			if (player_seach != null) {
				play_seach("connect3.mp3");
			}
		}
	};
	/**
	 * Each Timer runs its tasks on its own background thread, so bluetoothClass.getRssi and
	 * readEle are called off the UI thread.
	 */
	public Timer timer = new Timer();
	public Timer timer_ele = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("MainActivity---onCreate");
		super.onCreate(savedInstanceState);
		// Order matters: display must be set before initSlidingMenu sizes the menu, and
		// initSlidingMenu creates bluetoothFragment, which initData then registers a listener on.
		setContentView(R.layout.main1);

		mainActivity = this;
		WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE); // 为获取屏幕宽、高
		display = m.getDefaultDisplay();

		initSlidingMenu();
		initView();
		initData();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initSlidingMenu() {
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Menu width is 80% of the screen width; for example, a 1080 px screen gives an 864 px
		// behind view.
		getSlidingMenu().setBehindWidth((int) (display.getWidth() * 0.8));
		getSlidingMenu().toggle(); // 调用拉出那块

		// The fragment fills R.id.bluetooth1 in the behind layout; commit is asynchronous, so its
		// views and adapters exist only after the transaction runs, and several callers check
		// preserveAdapter for null.
		bluetoothFragment = new BluetoothFragment();
		setBehindContentView(R.layout.bluetooth);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.bluetooth1, bluetoothFragment).commit();
		getSlidingMenu().setOnOpenListener(this);
		getSlidingMenu().setOnCloseListener(this);

	}

	/**
	 * Seven views here route their clicks to this activity's onClick.
	 */
	private void initView() {
		tv_bluetooth_state = (TextView) findViewById(R.id.tv_bluetooth_state);
		tv_name = (TextView) findViewById(R.id.tv_name);// 设备的名字
		tv_dis = (TextView) findViewById(R.id.tv_dis);// 距离
		tv_state = (TextView) findViewById(R.id.tv_state);// 状态
		tv_rssi = (TextView) findViewById(R.id.tv_rssi);// 信号强度
		tv_sendActive = (TextView) findViewById(R.id.tv_sendActive);
		tv_bangding = (TextView) findViewById(R.id.tv_bangding);
		tv_baoshi = (TextView) findViewById(R.id.tv_baoshi);
		tv_electricity = (TextView) findViewById(R.id.tv_electricity);
		rl_map_model = (RelativeLayout) findViewById(R.id.rl_map_model);
		rl_paizhao_model = (RelativeLayout) findViewById(R.id.rl_paizhao_model);

		bt_tubiao = (Button) findViewById(R.id.bt_tubiao);
		bt_tubiao.setOnClickListener(this);

		tv_sendActive.setOnClickListener(this);
		tv_name.setOnClickListener(this);
		rl_map_model.setOnClickListener(this);
		rl_paizhao_model.setOnClickListener(this);
		tv_baoshi.setOnClickListener(this);
		tv_bangding.setOnClickListener(this);
	}

	/**
	 * pause, stop and reset bring the player back to the Idle state so that setDataSource is
	 * legal. The asset is then loaded by descriptor, offset and length, prepared synchronously and
	 * started. Any exception, such as a missing asset, is swallowed and leaves the player silent.
	 */
	public void play(String pat) {

		try {
			player.pause();
			player.stop();
			player.reset();

			AssetFileDescriptor afd = getAssets().openFd(pat);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			// The descriptor can be closed right after setDataSource because the player holds its
			// own reference to the data.
			afd.close();
			player.prepare();
			player.start();
			player.seekTo(0);

		} catch (Exception e) {

		}
	}

	/**
	 * Same sequence as play, on player_seach; its completion listener calls back into this method,
	 * so each finished run of the asset starts the next.
	 */
	public void play_seach(String pat) {
		Log.e("play_seach", "play_seach");
		try {
			player_seach.pause();
			player_seach.stop();
			player_seach.reset();

			AssetFileDescriptor afd = getAssets().openFd(pat);
			player_seach.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			player_seach.prepare();
			player_seach.start();
			player_seach.seekTo(0);

		} catch (Exception e) {

		}
	}

	/**
	 * Same sequence on player_dis, the distance alarm player, which replays only while
	 * isrepeat_dis is true.
	 */
	public void play_dis(String pat) {
		Log.e("play_seach", "play_seach");
		try {
			player_dis.pause();
			player_dis.stop();
			player_dis.reset();

			AssetFileDescriptor afd = getAssets().openFd(pat);
			player_dis.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			player_dis.prepare();
			player_dis.start();
			player_dis.seekTo(0);

		} catch (Exception e) {

		}
	}

	/**
	 * One-shot variant: player_connect has no completion listener and there is no trailing seekTo,
	 * so the connect chime plays once.
	 */
	public void play_connect(String pat) {
		try {
			player_connect.pause();
			player_connect.stop();
			player_connect.reset();

			AssetFileDescriptor afd = getAssets().openFd(pat);
			player_connect.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			player_connect.prepare();
			player_connect.start();

		} catch (Exception e) {

		}
	}

	/**
	 * Four separate players let the connect chime, search loop, distance alarm and lost alarm be
	 * stopped independently; all four are null until initData creates them.
	 */
	public MediaPlayer player = null;
	public MediaPlayer player_seach = null;
	public MediaPlayer player_dis = null, player_connect = null;

	/**
	 * Preferences are loaded first because the completion listeners and every callback read sp.
	 * The Bluetooth helper and the feedback singleton receive this activity as listener here, so
	 * events can start arriving once this method returns.
	 */
	private void initData() {
		sp = getSharedPreferences("setting", MODE_PRIVATE);

		bluetoothDialog = new BluetoothDialog(CopyOfMainActivity.this);
		application = MyApplication.getInstance();
		bluetoothFragment.setonCloseBluetoothFragment(CopyOfMainActivity.this);

		bluetoothSQLiteClass = new BluetoothSQLiteClass(CopyOfMainActivity.this);

		// 蓝牙初始化
		bluetoothClass = BluetoothClass.Initialize(CopyOfMainActivity.this);

		bluetoothClass.setBluetoothConnectible(CopyOfMainActivity.this);

		feedback = Feedback.getInstance();
		feedback.setFeedbackible(CopyOfMainActivity.this);

		player = new MediaPlayer();
		player_seach = new MediaPlayer();
		player_connect = new MediaPlayer();
		player_dis = new MediaPlayer();
		// player repeats only while isrepeat is true, so task_stop or a reconnect ends the loop
		// after the current play.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (isrepeat) {
					play(sp.getString("name", "alarm_fire.mp3"));
				}

			}
		});
		player_seach.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				play_seach("connect3.mp3");
			}
		});
		player_dis.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (isrepeat_dis) {
					play_dis(sp.getString("name", "alarm_fire.mp3"));
				}
			}
		});

		// 检测蓝牙
		if (bluetoothClass.isBluetoothOpen()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);
		}
	}

	@Override
	protected void onStart() {
		System.out.println("MainActivity---onStart");
		super.onStart();

	}

	@Override
	protected void onRestart() {
		System.out.println("MainActivity---onRestart");
		super.onRestart();

	}

	/**
	 * Shows the stored name of the current device, registers a network location listener once,
	 * then checks the adapter: if Bluetooth is off it shows the enable prompt, and if it is on it
	 * restarts discovery.
	 */
	@Override
	protected void onResume() {

		BluetoothDevice current_device = bluetoothClass.getDevice();
		if (current_device != null) {
			Bluetooth bluetooth = bluetoothSQLiteClass
					.SelectBluetooth(bluetoothClass.getDevice().getAddress());
			if (bluetooth != null) {
				File jpgFile = new File(fileFolder, bluetooth.getAddress() + ".jpg");
				Log.e("bluetooth", bluetooth.getAddress() + "---" + jpgFile.exists());

				tv_name.setText(bluetooth.getName());
			}

		}

		// For every map setting except "gaode", network-provider updates feed latitude and
		// longitude. The null check on manager registers the listener only once per activity, with
		// updates at most every 1000 ms or 5 m of movement.
		if (!sp.getString("map", "google").equals("gaode")) {
			if (manager == null) {
				manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Any failure here, such as missing location permission, is swallowed and leaves
				// the coordinates at 0 until some other source sets them.
				try {
					manager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 1000, 5,
							new LocationListener() {

								@Override
								public void onStatusChanged(String provider,
										int status, Bundle extras) {

								}

								@Override
								public void onProviderEnabled(String provider) {

								}

								@Override
								public void onProviderDisabled(String provider) {

								}

								@Override
								public void onLocationChanged(Location location) {

									latitude = location.getLatitude();
									longitude = location.getLongitude();
									Log.e("MainActivity_onLocationChanged",
											latitude + "--" + longitude);

								}
							});
				} catch (Exception e) {
				}
			}
		}

		System.out.println("MainActivity---onResume");
		if (!bluetoothClass.isBluetoothOpen()) {
			tv_bluetooth_state.setText(R.string.not_enabled);

			displayOpenBluetooth();
		}

		// Any running discovery is stopped first; searchBluetooth then runs 100 ms later on the
		// main thread, with the fragment's isIncrease cleared.
		if (bluetoothClass.isBluetoothOpen()) {
			tv_bluetooth_state.setText(R.string.enabled);
			bluetoothClass.stopSearchBluetooth();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					bluetoothFragment.isIncrease = false;
					bluetoothClass.searchBluetooth();

				}
			}, 100);
		}

		super.onResume();
	}

	/**
	 * Returns true only when an active network exists and its type is Wi-Fi; with no connection it
	 * returns false, so sounds gated on "not Wi-Fi" still play while offline.
	 */
	private static boolean isWifi(Context mContext) {

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {

			return true;

		}

		return false;

	}

	/**
	 * Row states in the fragment's preserve list follow these events: 3 for connected and 1 for
	 * disconnected, lost or failed; the row's am flag marks an alarm. Values outside 0 to 4 fall
	 * through the switch with no effect.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void ConnectState(int state, final BluetoothDevice device) {
		Log.e("iscon", state + "--" + isStart);

		switch (state) {
		case 1: // 已经连接上蓝牙设备

			isStart = true;

			isrun = false;

			connectDevice = device;

			// A reconnect cancels the pending 35 s alarm stop and the button flicker; the torch
			// loop and vibration are stopped only when their preferences are on.
			handler.removeCallbacks(task_stop);
			bt_tubiao.clearAnimation();

			if (sp.getString("set_light", "false").equals("true")) {
				handler.removeCallbacks(startThread);
				handler.removeCallbacks(closeThread);
				flashclose();
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			if (sp.getString("set_vibrate", "false").equals("true")) {
				TipHelp.stop();
			}

			// Unless the fragment's isPrees flag is set, discovery restarts 1 s later.
			if (!bluetoothFragment.isPrees) {
				bluetoothClass.stopSearchBluetooth();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						bluetoothClass.searchBluetooth();

					}
				}, 1 * 1000);
			}

			tv_state.setText(R.string.connect);

			// The list keeps one entry per device, so a repeated connect event does not inflate
			// the size checks below.
			if (!listConnectedDevice.contains(device)) {
				listConnectedDevice.add(device);
			}

			if (bluetoothFragment.preserveAdapter != null) {
				int currentDevice = bluetoothFragment.preserveAdapter
						.getList_BluetoothDevice().indexOf(device);

				// indexOf returns -1 for a device with no row, and the row updates are then
				// skipped.
				if (currentDevice != -1) {
					bluetoothFragment.preserveAdapter.setAm(0, currentDevice);
					bluetoothFragment.preserveAdapter
							.setCurrentDevice(currentDevice);
				}

				bluetoothClass.setDevice(device);
			}
			bluetooth = bluetoothSQLiteClass.SelectBluetooth(device.getAddress());

			// For an unknown device, a row in state 3 is added and shown, a record with bind and
			// lost both "no" and an avatar path under fileFolder is inserted, and the default
			// preserve_device drawable is written out as its avatar.
			if (bluetooth == null) {

				bluetoothFragment.preserveAdapter.add(device, 3, 0);
				bluetoothFragment.lv_bluetooth_preserve.setVisibility(View.VISIBLE);

				bluetooth = new Bluetooth();
				bluetooth.setName(device.getName());
				bluetooth.setAddress(device.getAddress());
				bluetooth.setToux(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/" + device.getAddress() + ".jpg");

				bluetooth.setIsBind("no");
				bluetooth.setIsLost("no");

				bluetoothSQLiteClass.InsertBluetooth(bluetooth);

				tv_name.setText(device.getName());
				byte[] avatar = bluetoothFragment.drawableToSd(R.drawable.preserve_device);
				try {
					bluetoothFragment.saveToSDCard1(avatar, bluetooth.getAddress());
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// For a known device, its row becomes state 3 and the labels come from the stored
				// strings; any value other than "yes" shows the unbound or not-missing text.
				int id = bluetoothFragment.preserveAdapter
						.getList_BluetoothDevice().indexOf(device);
				bluetoothFragment.preserveAdapter.setState(3, id, 0);
				tv_name.setText(bluetooth.getName());
				if (bluetooth.getIsBind().equals("yes")) {
					tv_bangding.setText(getResources().getString(
							R.string.relieve_bound));
				} else {
					tv_bangding.setText(getResources().getString(
							R.string.unbound));
				}
				if (bluetooth.getIsLost().equals("yes")) {
					tv_baoshi.setText(getResources().getString(
							R.string.relieve_missing));
				} else {
					tv_baoshi.setText(getResources().getString(
							R.string.not_missing));
				}

			}
			int postion = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(device);
			bluetoothFragment.preserveAdapter.setCurrentDevice(postion);
			Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(device
					.getAddress());
			Log.e("postion", postion + "---" + bluetooth);

			Log.e("STATE_CONNECTED", postion + "---"
					+ sp.getString("set_open", "true"));

			// RSSI polling starts 50 ms after connecting and repeats every 3000 ms; a cancelled
			// Timer cannot take new tasks, so both branches create a fresh one.
			if (timer != null) {
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						bluetoothClass.getRssi();

					}
				}, 50, 3000);
			} else {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						bluetoothClass.getRssi();
					}
				}, 50, 3000);
			}

			// 电量计时器
			if (timer_ele != null) {
				// Battery is read 30 ms after connecting and then at a fixed rate of 3 600 000 ms,
				// once an hour.
				timer_ele.cancel();
				timer_ele = new Timer();
				timer_ele.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						bluetoothClass.readEle();

					}
				}, 30, 3600 * 1000);
			} else {
				timer_ele = new Timer();
				timer_ele.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						bluetoothClass.readEle();

					}
				}, 30, 3600 * 1000);
			}

			Log.e("ConnectState", rssi + "");
			isRangeTime = false;

			// The pending lost alarm is removed first. The chime needs set_open on: with sb_jinyin
			// "false" it always plays, otherwise only when isWifi is false, so a phone on mobile
			// data with sb_jinyin "true" still hears it.
			if (sp.getString("set_open", "true").equals("true")) {
				handler.removeCallbacks(task);
				if (sp.getString("sb_jinyin", "false").equals("false")) {
					play_connect("link.mp3");
				} else {
					if (!isWifi(mainActivity)) {
						play_connect("link.mp3");
					}
				}
			}

			isrepeat = false;

			System.out.println(listConnectedDevice.size());

			if (listConnectedDevice.size() > 1) {
				bluetoothClass.isConnectedAll();
			}
			bluetoothClass.getConnectedStateMap().containsValue(2);

			System.out.println(device.getName() + "连接成功");

			// Closes the side menu so the front view shows the newly connected device.
			getSlidingMenu().showContent();

			break;

		case 2: // 蓝牙正在连接设备
			tv_state.setText(R.string.connecting);
			break;

		case 0: // 断开连接

			// Labels reset to "--" only when no connected device remains; with two devices
			// connected, dropping one leaves the readings shown.
			listConnectedDevice.remove(device);
			System.out.println(listConnectedDevice.size());
			if (listConnectedDevice.size() == 0) {
				tv_state.setText(R.string.disconnect);
				tv_electricity.setText("--%");
				tv_rssi.setText("--");
				tv_dis.setText("--");

			}

			int id = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(device);
			if (id != -1) {
				bluetoothFragment.preserveAdapter.setState(1, id, 0);
			}
			System.out.println(device.getName() + "断开连接");

			break;

		case 3: // 丢失连接

			isStart = true;

			Log.e("STATE_LOSE_CONNECTION",
					device.getName() + "--" + device.getAddress());

			// Only a device with a row triggers the rescan, the 13 s reconnect loop and isrepeat,
			// which arms the main alarm to loop.
			int position = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(device);

			if (position != -1) {
				bluetoothFragment.isIncrease = false;
				bluetoothClass.searchBluetooth();

				handler.removeCallbacks(runnableReconnect);
				handler.postDelayed(runnableReconnect, 13 * 1000);
				isrepeat = true;

			}
			// lost_list records each lost device once.
			if (!lost_list.contains(device)) {
				lost_list.add(device);
			}
			// With set_connected off, no lost alarm is armed and isrepeat is cleared; with it on,
			// the search sound is stopped before the lost alarm starts.
			if (sp.getString("set_connected", "true").equals("true")) {
				isRangeTime = true;

				if (player_seach != null) {
					if (player_seach.isPlaying()) {
						player_seach.stop();
					}
				}

				position = bluetoothFragment.preserveAdapter
						.getList_BluetoothDevice().indexOf(device);

				Log.e("STATE_LOSE_CONNECTION",
						sp.getString("sb_jinyin", "false") + "--"
								+ !isWifi(mainActivity) + "--" + position);

				if (position != -1) {
					// sb_jinyin "true" suppresses vibration and torch while on Wi-Fi; with "false"
					// they follow set_vibrate and set_light alone. The torch runnables are removed
					// before being posted, so only one blink loop runs.
					if (sp.getString("sb_jinyin", "false").equals("true")) {
						if (!isWifi(mainActivity)) {
							if (sp.getString("set_vibrate", "false").equals(
									"true")) {
								long[] pattern = { 500, 500, 500, 500 };
								TipHelp.Vibrate(mainActivity, pattern, 0);
							}
							if (sp.getString("set_light", "false").equals(
									"true")) {
								handler.removeCallbacks(startThread);
								handler.removeCallbacks(closeThread);
								handler.post(startThread);
								handler.post(closeThread);
							}
						}
					} else {
						if (sp.getString("set_vibrate", "false").equals("true")) {
							long[] pattern = { 500, 500, 500, 500 };
							TipHelp.Vibrate(mainActivity, pattern, 0);
						}
						if (sp.getString("set_light", "false").equals("true")) {
							handler.removeCallbacks(startThread);
							handler.removeCallbacks(closeThread);
							handler.post(startThread);
							handler.post(closeThread);
						}
					}

					// The lost sound starts 5000 ms later. In the ungated branch, task_stop ends
					// the loop at 35 000 ms, which gives about 30 s of repeats; the Wi-Fi-gated
					// branch posts no stop.
					if (sp.getString("set_open", "true").equals("true")) {
						if (sp.getString("sb_jinyin", "false").equals("false")) {
							handler.postDelayed(task, 5 * 1000);
							handler.removeCallbacks(task_stop);
							handler.postDelayed(task_stop, 7 * 5 * 1000);
						} else {
							if (!isWifi(mainActivity)) {
								handler.postDelayed(task, 5 * 1000);
							}
						}
					}
				}

			} else {
				isrepeat = false;
			}

			// 从已连接设备中删除。
			listConnectedDevice.remove(device);
			System.err.println("list:" + listConnectedDevice.size()
					+ device.getName());

			id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice()
					.indexOf(device);
			Log.e("STATE_CONNECTION_FAILED", String.valueOf(id));

			// When exactly one connected device remains, the connected-all flag is cleared.
			if (listConnectedDevice.size() == 1) {
				if (bluetoothClass.isConnectedAll()) {
					bluetoothClass.setConnectedAll(false);
				}
			}

			// The front labels reset and the button flickers only when the lost device is the
			// current one; the null checks cover a missing current device and a nameless lost
			// device.
			if (device.getName() != null && bluetoothClass.getDevice() != null
					&& bluetoothClass.getDevice().getAddress() != null)
				if (device.getAddress().equals(
						bluetoothClass.getDevice().getAddress())) {
					tv_state.setText(R.string.disconnect);

					tv_electricity.setText("--%");
					tv_rssi.setText("--");
					tv_dis.setText("--");
					setFlickerAnimation(bt_tubiao);
				}

			int currentDevic = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(device);

			// am 1 marks the row as alarming, which also blocks camera mode in onClick.
			if (currentDevic != -1) {
				bluetoothFragment.preserveAdapter.setAm(1, currentDevic);
				bluetoothFragment.preserveAdapter.notifyDataSetChanged();
			}

			id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice()
					.indexOf(device);
			if (id != -1) {
				bluetoothFragment.preserveAdapter.setState(1, id, 0);
			}
			System.out.println(device.getName() + "失去连接");

			// The last coordinates, which are 0 if no position has arrived, are saved before any
			// new lookup.
			sp.edit().putString("longitude", longitude + "").commit();
			sp.edit().putString("latitude", latitude + "").commit();

			// On the Google path the reported time is taken here, at the loss event, rather than
			// when the address resolves.
			final Date date = new Date();
			final SimpleDateFormat time = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			// The "gaode" setting asks AMap for one high-accuracy position, handled by listener;
			// every other value, including a missing setting, goes through Google Play services
			// and the platform Geocoder.
			if (sp.getString("map", "google").equals("gaode")) {
				AMapLocationClient mlocationClient = new AMapLocationClient(
						this);
				AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
				mLocationOption
						.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				mLocationOption.setOnceLocation(true);
				mlocationClient.setLocationOption(mLocationOption);
				mlocationClient.setLocationListener(listener);
				mlocationClient.startLocation();

			} else {

				// An initialization failure is only logged; the availability check below still
				// decides whether geocoding runs.
				try {
					MapsInitializer.initialize(CopyOfMainActivity.this);
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.e("GooglePlayServicesNotAvailableException",
							"GooglePlayServicesNotAvailableException");
					e.printStackTrace();
				}

				if (GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getInstance()) == ConnectionResult.SUCCESS) {
					Geocoder geocoder = new Geocoder(getInstance());

					try {
						List<Address> list = geocoder.getFromLocation(latitude,
								longitude, 1);
						StringBuilder stringBuilder = new StringBuilder();
						if (list.size() > 0) {

							Address address = list.get(0);

							for (int i = 0; i <= address
									.getMaxAddressLineIndex(); i++) {
								stringBuilder.append(address
										.getAddressLine(i));
							}
							lost_address = stringBuilder.toString();
							Log.e("geocoder", stringBuilder.toString());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					// This check is true for a stored "google" value or for a missing setting, but
					// false for any other value that is not "gaode".
					if (sp.getString("map", "google").equals("google")) {

						try {
							// 没有取得位置时不记录丢失设备
							if (longitude == 0 && latitude == 0) {
								// This break leaves the whole switch, so when no position is known
								// the upload and the later lost_device assignment are both
								// skipped.
								break;
							}
							sp.edit()
									.putString("longitude",
											String.valueOf(longitude)).commit();
							sp.edit()
									.putString("latitude",
											String.valueOf(latitude)).commit();
							sp.edit()
									.putString("lost_address", lost_address)
									.commit();

							bluetoothFragment.sendLostInfo(
									device.getAddress(), lost_address,
									longitude + "", latitude + "",
									time.format(date),
									sp.getString("uid", "-1"));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// The AMap listener reads lost_device to find the record it reports.
			lost_device = device;

			break;

		case 4: // 连接失败
			// A failed attempt returns the row to state 1, resets isStart and shows the
			// disconnected text.
			id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice()
					.indexOf(device);
			Log.e("STATE_CONNECTION_FAILED", String.valueOf(id));
			if (id != -1) {
				bluetoothFragment.preserveAdapter.setState(1, id, 0);
			}
			isStart = true;
			tv_state.setText(R.string.disconnect);
			break;
		}
	}

	/**
	 * Holds the last Google-geocoded address, which is sent again if a later lookup yields
	 * nothing.
	 */
	private String lost_address;
	private BluetoothDevice lost_device, disconnectDevice;
	private List<BluetoothDevice> lost_list = new ArrayList<BluetoothDevice>();
	private boolean isYanshi = true;

	/**
	 * Sends the point to AMap for reverse geocoding; the call returns at once and the result is
	 * not returned by this method.
	 */
	public void getAddress(final LatLonPoint latLonPoint) {

		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng（经纬度），第二个参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 发起异步逆地理编码请求
	}

	/**
	 * Compares the locale's language code, such as "zh" for any Chinese locale, and the result
	 * selects the "china" country parameter in onClick.
	 */
	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	/**
	 * Confirm shows a progress dialog in mDialog that ignores outside touches and passes uid and
	 * MAC to the fragment's unBindDevice; cancel only closes the prompt.
	 */
	public void showUnboundDialog(final String uid, final String mac) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyOfMainActivity.this);

		builder.setTitle(R.string.relieve_bound);
		builder.setMessage(R.string.after_removal_the_current_device_will_be_removed);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog = new ProgressDialog(CopyOfMainActivity.this);
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setMessage(getResources().getString(
								R.string.requesting_server_now));
						mDialog.show();
						bluetoothFragment.unBindDevice(uid, mac);
					}

				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_setting:
			// 打开设置界面
			Intent intent_setting = new Intent(CopyOfMainActivity.this, SettingActivity.class);
			startActivity(intent_setting);

			break;

		// Renaming opens only when a current device exists, and the shown name and its MAC are
		// passed along.
		case R.id.tv_name:
			BluetoothDevice device = bluetoothClass.getDevice();
			if (device != null) {

				Intent intent = new Intent(CopyOfMainActivity.this, Set_name.class);
				intent.putExtra("name", tv_name.getText().toString());
				intent.putExtra("mac", device.getAddress());
				startActivity(intent);
			}
			break;

		case R.id.bt_menu:
			// 打开侧边栏菜单
			getSlidingMenu().showMenu();
			break;

		case R.id.rl_map_model:
			// 切换到地图模式
			Intent intent_map_model = new Intent(CopyOfMainActivity.this, MainMapActivity.class);
			startActivity(intent_map_model);
			break;

		case R.id.rl_paizhao_model:
			// 切换到拍照模式，报警时不可用

			List<Integer> list = bluetoothFragment.preserveAdapter.getList_am();
			// Camera mode is refused while any row has am 1 or the search alarm is active.
			if (list.contains(1) || isrun) {
				Toast.makeText(CopyOfMainActivity.this, R.string.turn_off_the_alarm, Toast.LENGTH_SHORT)
						.show();
			} else {
				startActivity(new Intent(CopyOfMainActivity.this, MCamera.class));
			}
			break;

		case R.id.tv_baoshi:
			// The label's current text selects the action: the not-missing text reports the loss,
			// the relieve-missing text cancels it, and any other text does nothing. Reporting also
			// requires a uid other than "-1".
			if (sp.getString("isTourist", "false").equals("true")) {
				if (bluetoothClass.getDevice() != null) {
					String no_miss = getResources().getString(
							R.string.not_missing);
					String relieve_miss = getResources().getString(
							R.string.relieve_missing);
					if (tv_baoshi.getText().equals(no_miss)) {
						// Posting defers the request to a later turn of the main loop.
						handler.post(new Runnable() {
							public void run() {

								if (!sp.getString("uid", "-1").equals("-1")) {

									if (NetWorkUtil
											.CheckNetworkState(CopyOfMainActivity.this)) {
										mDialog = new ProgressDialog(
												CopyOfMainActivity.this);
										mDialog.setCanceledOnTouchOutside(false);
										mDialog.setMessage(getResources()
												.getString(
														R.string.requesting_server_now));
										mDialog.show();
										bluetoothFragment
												.baoshiDevice(
														sp.getString("uid", "-1"),
														bluetoothClass
																.getDevice()
																.getAddress());

									} else {
										Toast.makeText(
												getInstance(),
												R.string.the_current_network_is_unavailable,
												Toast.LENGTH_SHORT).show();

									}
								}
							}
						});
					} else if (tv_baoshi.getText().equals(relieve_miss)) {
						if (NetWorkUtil.CheckNetworkState(CopyOfMainActivity.this)) {
							mDialog = new ProgressDialog(CopyOfMainActivity.this);
							mDialog.setCanceledOnTouchOutside(false);
							mDialog.setMessage(getResources().getString(
									R.string.requesting_server_now));
							mDialog.show();
							bluetoothFragment.unbaoshiDevice(
									sp.getString("uid", "-1"), bluetoothClass
											.getDevice().getAddress());
						} else {
							Toast.makeText(getInstance(),
									R.string.the_current_network_is_unavailable,
									Toast.LENGTH_SHORT).show();
						}
					}

				}
			} else {
				Toast.makeText(getInstance(), "游客不能使用报失功能!",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.tv_sendActive:
			String language;
			if (isZh()) {
				language = "china";
			} else {
				language = "eng";
			}

			// Sends an activation request with the stored email and a country of "china" or "eng".
			if (NetWorkUtil.CheckNetworkState(CopyOfMainActivity.this)) {

				mDialog = new ProgressDialog(CopyOfMainActivity.this);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setMessage(getResources().getString(R.string.requesting_server_now));
				mDialog.show();
				Log.e("tv_sendActive", NetUrl.USER_SEND_ACTIVE);
				OkHttpUtils
						.get()
						.url(NetUrl.USER_SEND_ACTIVE)
						.addParams("email", sp.getString("email", ""))
						.addParams("country", language).build()
						.execute(new StringCallback() {
							@Override
							public void onError(Call call, Exception e, int id) {

								Log.e("onError", "首页请求失败==" + id + "--" + e.getMessage());
								mDialog.cancel();
								Toast.makeText(CopyOfMainActivity.this,
										R.string.request_server_failed,
										Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onResponse(String response, int id) {
								if (response != null) {

									mDialog.cancel();

									try {
										JSONObject js = new JSONObject(response);
										// Result codes "0" to "3" each map to a toast; any other
										// value closes the progress dialog silently, and a JSON
										// error only prints its stack trace.
										String code = js.getString("result");

										if (code.equals("0")) {
											Toast.makeText(
													CopyOfMainActivity.this,
													R.string.activation_mail_sent,
													Toast.LENGTH_SHORT).show();

										} else if (code.equals("1")) {

											Toast.makeText(
													CopyOfMainActivity.this,
													R.string.incomplete_information,
													Toast.LENGTH_SHORT).show();

										} else if (code.equals("2")) {

											Toast.makeText(
													CopyOfMainActivity.this,
													R.string.user_not_registered,
													Toast.LENGTH_SHORT).show();

										} else if (code.equals("3")) {

											Toast.makeText(
													CopyOfMainActivity.this,
													R.string.activation_mail_sent_an_exception,
													Toast.LENGTH_SHORT).show();

										}

									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						});
			} else {
				Toast.makeText(getInstance(),
						R.string.the_current_network_is_unavailable,
						Toast.LENGTH_SHORT).show();

			}
			break;

		case R.id.tv_bangding:

			if (sp.getString("isTourist", "false").equals("true")) {
				if (bluetoothClass.getDevice() != null) {
					String bind = getResources().getString(R.string.unbound);
					String unbind = getResources().getString(
							R.string.relieve_bound);
					// As with tv_baoshi, the label text picks bind or unbind. Binding needs a uid
					// other than "-1" and the avatar jpg in fileFolder; if the file is missing,
					// nothing happens and no toast appears.
					if (tv_bangding.getText().equals(bind)) {

						handler.post(new Runnable() {
							public void run() {

								if (!sp.getString("uid", "-1").equals("-1")) {

									if (new File(
											fileFolder,
											bluetoothClass.getDevice()
													.getAddress() + ".jpg")
											.exists()) {
										if (NetWorkUtil
												.CheckNetworkState(CopyOfMainActivity.this)) {
											mDialog = new ProgressDialog(
													CopyOfMainActivity.this);
											mDialog.setCanceledOnTouchOutside(false);
											mDialog.setMessage(getResources()
													.getString(
															R.string.requesting_server_now));
											mDialog.show();
											bluetoothFragment
													.bindDevice(
															sp.getString(
																	"uid", "-1"),
															bluetoothClass
																	.getDevice()
																	.getAddress(),
															tv_name.getText()
																	.toString(),
															new File(
																	fileFolder,
																	bluetoothClass
																			.getDevice()
																			.getAddress()
																			+ ".jpg"));

										} else {
											Toast.makeText(
													getInstance(),
													R.string.the_current_network_is_unavailable,
													Toast.LENGTH_SHORT).show();

										}
									}
								}
							}
						});
					} else if (tv_bangding.getText().equals(unbind)) {
						if (NetWorkUtil
								.CheckNetworkState(CopyOfMainActivity.this)) {

							showUnboundDialog(sp.getString("uid", "-1"),
									bluetoothClass.getDevice().getAddress());
						} else {
							Toast.makeText(
									getInstance(),
									R.string.the_current_network_is_unavailable,
									Toast.LENGTH_SHORT).show();

						}
					}

				} else {
					Toast.makeText(getInstance(), "没有设备绑定!", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getInstance(), "游客不能使用绑定和解绑功能!",
						Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.bt_tubiao:

			// With a device connected, the button toggles the search alarm and sends one byte, 2
			// to start or 0 to stop. With none connected, it only silences local alarms and clears
			// the current row's am flag.
			if (listConnectedDevice.size() > 0) {

				Log.e("bt_search", bluetoothClass.getDevice().getAddress());
				byte[] bs = new byte[1];
				if (isrun) {
					isrun = false;

					if (player_seach != null) {
						if (player_seach.isPlaying()) {
							player_seach.stop();
							player_seach.reset();
						}
					}

					bs[0] = 0;
					bt_tubiao.clearAnimation();

					int postion1 = bluetoothFragment.preserveAdapter
							.getList_BluetoothDevice().indexOf(
									bluetoothClass.getDevice());

					if (postion1 != -1) {
						// getChildAt takes an index among the visible rows, so the adapter
						// position is offset by the first visible one; for example, position 7
						// with row 5 first visible gives child 2.
						View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(
								postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
						ImageView iv = childAt == null ? null : (ImageView) childAt.findViewById(R.id.iv);
						if (iv != null) {
							iv.clearAnimation();
						}
					}

					handler.removeCallbacks(startThread);
					handler.removeCallbacks(closeThread);
					flashclose();
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					TipHelp.stop();

				} else {
					isrun = true;
					setFlickerAnimation(bt_tubiao);
					bs[0] = 2;
				}

				// The byte goes to the helper's current device. The stop path releases the camera
				// and stops vibration without checking preferences, unlike the path with no device
				// connected.
				bluetoothClass.sendData(bs);

			} else {
				int postion1 = bluetoothFragment.preserveAdapter
						.getList_BluetoothDevice().indexOf(
								bluetoothClass.getDevice());
				if (postion1 != -1) {
					View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(
							postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
					ImageView iv = childAt == null ? null : (ImageView) childAt.findViewById(R.id.iv);
					if (iv != null) {
						iv.clearAnimation();
					}
					bluetoothFragment.preserveAdapter.setAm(0, postion1);
				}

				bt_tubiao.clearAnimation();
				if (sp.getString("set_light", "false").equals("true")) {
					handler.removeCallbacks(startThread);
					handler.removeCallbacks(closeThread);
					flashclose();
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
				if (sp.getString("set_vibrate", "false").equals("true")) {
					TipHelp.stop();
				}
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
						player.reset();
					}
				}
			}

			break;

		}

	}

	/**
	 * Each half-cycle takes 500 ms and REVERSE plays it back, so the button fades out and in once
	 * per second until clearAnimation is called.
	 */
	public void setFlickerAnimation(Button button) {
		animation = new AlphaAnimation(1, 0); // Change alpha from fully visible
												// to invisible

		animation.setDuration(500); // duration - half a second
		animation.setInterpolator(new LinearInterpolator()); // do not alter
																// animation
																// rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation
														// infinitely
		animation.setRepeatMode(Animation.REVERSE);
		button.startAnimation(animation);
	}

	boolean isLeftOpen = false;

	@Override
	public void onOpen() {
		if (bluetoothFragment.preserveAdapter != null) {
			bluetoothFragment.preserveAdapter.notifyDataSetChanged();
		}

		isLeftOpen = true;
		if (bluetoothClass.isBluetoothOpen()) {
			// With any saved record present, isIncrease is cleared before searching.
			int savedCount = bluetoothSQLiteClass.SelectBluetooth().size();
			if (savedCount > 0) {
				bluetoothFragment.isIncrease = false;
			}

			// A search starts 500 ms later when the number of saved records is neither zero nor
			// the connected count; for example, 3 saved and 1 connected triggers it, while all
			// saved devices connected does not.
			if (bluetoothSQLiteClass.SelectBluetooth().size() != listConnectedDevice
					.size() && bluetoothSQLiteClass.SelectBluetooth().size() != 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						bluetoothClass.searchBluetooth();

					}
				}, 500);
			}

		}
	}

	/**
	 * Acts only after onOpen has set isLeftOpen, so a close without a prior open does nothing.
	 * Adapters reload 500 ms later, discovery stops, and the bluetooth field is refreshed when the
	 * helper reports state 1.
	 */
	@Override
	public void onClose() {
		// 重新更新列表数据

		if (isLeftOpen) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					if (bluetoothFragment.preserveAdapter != null) {
						bluetoothFragment.preserveAdapter.initData();
					}
					if (bluetoothFragment.increaseAdapter.getCount() > 0) {
						bluetoothFragment.increaseAdapter.initDat();
					}

				}
			}, 500);

			if (bluetoothClass.isBluetoothOpen()) {
				bluetoothClass.stopSearchBluetooth();
			}

			if (bluetoothClass.getBluetoothConnectedState() == 1) {
				if (bluetoothClass.isConnectedAll()) {
					// When all devices are connected, the record is fetched by a literal key
					// instead of a device address.
					bluetooth = bluetoothSQLiteClass.SelectBluetooth("QQQQQQQQ");
				} else {
					bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass
							.getDevice().getAddress());

				}
			}
			isLeftOpen = false;
		}

	}

	public void initBluetooth(final Bluetooth bluetooth) {

		bluetoothClass.isConnectedAll();

	}

	@Override
	public void onCloseBluetooth(Bluetooth bluetooth) {
		initBluetooth(bluetooth);
	}

	/**
	 * Back cannot dismiss this prompt. Open sends the system enable request with request code 1
	 * and sets the label to enabled before the user answers; Cancel closes the activity.
	 */
	public void displayOpenBluetooth() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.main_bluetooth_open);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.main_open,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 请求打开蓝牙
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 1);
						tv_bluetooth_state.setText(R.string.enabled);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	/**
	 * This variant opens the Bluetooth settings screen; the negative button exists only when
	 * cancel is non-null, otherwise the dialog has a single button.
	 */
	public void displayOpenBluetooth(String title, String set, String cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(title);
		builder.setCancelable(false);
		builder.setPositiveButton(set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 打开蓝牙设置界面
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		});

		if (cancel != null) {
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		builder.show();
	}

	@Override
	protected void onPause() {
		// The camera is exclusive to one user at a time, so it is released when the activity
		// pauses; mCamera returns to null, and the flash helpers reopen it on demand.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		System.out.println("MainActivity---onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		System.out.println("MainActivity---onStop");
		super.onStop();
	}

	boolean isLong = false;
	boolean isActivity = false;
	public List<BluetoothDevice> listConnectedDevice = new ArrayList<BluetoothDevice>();

	/**
	 * Stops the main, search and connect players if they are playing, cancels both timers and the
	 * alarm and reconnect tasks, and disconnects Bluetooth. It then deletes every stored device
	 * record by address and ends the process with System.exit(0).
	 */
	@Override
	protected void onDestroy() {
		System.out.println("MainActivity---onDestroy");
		isActivity = true;
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		}
		if (player_seach != null) {
			if (player_seach.isPlaying()) {
				player_seach.stop();
				player_seach.reset();
			}
		}
		if (player_connect != null) {
			if (player_connect.isPlaying()) {
				player_connect.stop();
				player_connect.reset();
			}
		}

		if (timer != null) {
			timer.cancel();
		}
		if (timer_ele != null) {
			timer_ele.cancel();
		}
		handler.removeCallbacks(task);
		bluetoothClass.disconnectBluetooth();
		handler.removeCallbacks(runnableReconnect);

		List<Bluetooth> list = bluetoothSQLiteClass.SelectBluetooth();
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				bluetoothSQLiteClass.DeleteBluetooth(list.get(i).getAddress());
			}
		}

		System.exit(0);
		super.onDestroy();
	}

	/**
	 * Flash blink loop: torch on, closeThread switches it off 30 ms later, and it reposts itself
	 * every 60 ms, so the activity's thread never sleeps. It runs until both startThread and
	 * closeThread are removed from handler, and every path that stops the alarm removes both
	 * before calling flashclose.
	 */
	Runnable startThread = new Runnable() {
		public void run() {

			System.out.println("updateThread");

			opensg();
			handler.postDelayed(closeThread, 30);
			handler.postDelayed(startThread, 60);

		}
	};

	/**
	 * Switches the torch off between flashes. It is always posted and removed together with
	 * startThread.
	 */
	Runnable closeThread = new Runnable() {
		public void run() {

			System.out.println("updateThread");

			closesg();

		}
	};

	/**
	 * Rescans every 13 000 ms while any row is in state 1 or 0; once no row has either state, the
	 * runnable stops reposting itself.
	 */
	public Runnable runnableReconnect = new Runnable() {

		@Override
		public void run() {

			if (bluetoothFragment.preserveAdapter.getList_state().contains(1)
					|| bluetoothFragment.preserveAdapter.getList_state()
							.contains(0)) {

				handler.postDelayed(this, 13 * 1000);
				bluetoothClass.searchBluetooth();

			}
		}
	};

	private Camera camera;

	/**
	 * Static, so a single camera handle is shared by all flash helpers; each helper opens it
	 * lazily when it is null, and the alarm-stop paths release it and set it back to null.
	 */
	private static Camera mCamera = null;
	private Camera.Parameters parameters = null;

	/**
	 * Turns the torch on and starts the preview; unlike openShanguang, it sets no preview texture.
	 */
	private void flashopen() {
		// 判断摄像头是否开启
		if (mCamera == null) {
			mCamera = Camera.open();
		}
		parameters = mCamera.getParameters();
		// 闪光灯开启
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(parameters);
		mCamera.startPreview();

	}

	/**
	 * Sets the flash mode to off without stopping the preview, and the callers stop the preview
	 * and release the camera afterwards. Because a null mCamera is opened first, stopping always
	 * leaves a live handle for those callers.
	 */
	private void flashclose() {

		// 判断摄像头是否开启
		if (mCamera == null) {
			mCamera = Camera.open();
		}
		parameters = mCamera.getParameters();
		// 闪光灯关闭
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
	}

	/**
	 * Adds auto focus and, on API 11 and above, a new SurfaceTexture as preview target before
	 * startPreview; if setting the texture throws IOException, only the trace prints and the
	 * preview does not start.
	 */
	public void openShanguang() {

		// 判断摄像头是否开启
		if (mCamera == null) {
			mCamera = Camera.open();
		}

		parameters = mCamera.getParameters();

		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(parameters);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mCamera.setPreviewTexture(new SurfaceTexture(0));
			}
			mCamera.startPreview();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Scans the system feature list for FEATURE_CAMERA_FLASH and turns the torch on only when it
	 * is found; on a device without flash the camera is still opened but stays dark.
	 */
	public void opensg() {
		if (mCamera == null) {
			mCamera = Camera.open();
		}
		PackageManager pm = this.getPackageManager();
		FeatureInfo[] features = pm.getSystemAvailableFeatures();
		for (FeatureInfo f : features) {
			// 设备支持闪光灯时打开
			if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) 
			{ 
				Camera.Parameters p = mCamera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

				mCamera.setParameters(p);

				mCamera.startPreview();
			}
		}
	}

	/**
	 * Turns the torch off without a feature check and leaves the preview running for the next
	 * opensg call in the blink loop.
	 */
	public void closesg() {
		if (mCamera == null) {
			mCamera = Camera.open();
		}
		Camera.Parameters p = mCamera.getParameters();
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(p);

	}

	long mExitTime = 0;

	/**
	 * Only a first byte of 0x01 acts. From the current device it toggles the search alarm and
	 * replies when stopping; from another device that has a row, it toggles that row's am flag and
	 * the local alarm.
	 */
	@Override
	public void sendData(byte[] data, BluetoothDevice bluetoothDevice) {

		Log.e("sendData", data[0] + "--" + bluetoothDevice.getName());

		int postion = bluetoothFragment.preserveAdapter
				.getList_BluetoothDevice().indexOf(bluetoothDevice);
		Log.e("postion", postion + "");
		// The current device is the one whose address matches bluetoothClass.getDevice(); with no
		// current device, every packet goes to the other-device branch.
		if (bluetoothClass.getDevice() != null
				&& bluetoothDevice.getAddress().equals(
						bluetoothClass.getDevice().getAddress())) {

			int postion1 = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(bluetoothDevice);
			// The list holds views for its visible rows only; a row out of view has none.
			View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(
					postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
			ImageView iv = childAt == null ? null : (ImageView) childAt.findViewById(R.id.iv);

			if (data[0] == 0x01) {

				if (isrun) {
					isrun = false;

					if (player_seach != null) {
						if (player_seach.isPlaying()) {
							player_seach.stop();
							player_seach.reset();
						}
					}

					bt_tubiao.clearAnimation();
					if (iv != null) {
						iv.clearAnimation();
					}

					// isrun was cleared just above, so the reply byte here is always 0.
					byte[] bs = new byte[1];
					if (isrun) {
						bs[0] = 2;
					} else {
						bs[0] = 0;
					}

					handler.removeCallbacks(startThread);
					handler.removeCallbacks(closeThread);
					flashclose();
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					TipHelp.stop();
					bluetoothClass.sendData(bs);

				} else {
					setFlickerAnimation(bt_tubiao);

					// The search loop starts at once through task_seach only when set_open is on;
					// vibration and torch follow their own preferences, and the row icon flickers
					// when it is visible.
					if (sp.getString("set_open", "true").equals("true")) {
						handler.removeCallbacks(task_seach);
						handler.post(task_seach);
					}
					playMusic = "connect3.mp3";
					isrun = true;
					if (sp.getString("set_vibrate", "false").equals("true")) {
						long[] pattern = { 500, 500, 500, 500 };
						TipHelp.Vibrate(mainActivity, pattern, 0);
					}
					if (sp.getString("set_light", "false").equals("true")) {
						handler.post(startThread);
						handler.post(closeThread);
					}
					if (iv != null) {
						bluetoothFragment.setFlickerAnimation(iv);
					}
				}
			}
		} else {

			int postion1 = bluetoothFragment.preserveAdapter
					.getList_BluetoothDevice().indexOf(bluetoothDevice);
			// Data from a device with no row is left alone.
			if (postion1 == -1) {
				return;
			}
			View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(
					postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
			ImageView iv = childAt == null ? null : (ImageView) childAt.findViewById(R.id.iv);

			// isam is the row's alarm flag, 1 while alarming, and each 0x01 packet flips it.
			int isam = bluetoothFragment.preserveAdapter.getList_am().get(
					postion1);
			Log.e("isam", isam + "");
			if (data[0] == 0x01) {
				if (isam == 1) {
					if (iv != null) {
						iv.clearAnimation();
					}
					isam = 0;
					bluetoothFragment.preserveAdapter.setAm(isam, postion1);

					if (player_seach != null) {
						if (player_seach.isPlaying()) {
							player_seach.stop();
							player_seach.reset();
						}
					}

					handler.removeCallbacks(startThread);
					handler.removeCallbacks(closeThread);
					flashclose();
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					TipHelp.stop();

				} else {
					if (iv != null) {
						bluetoothFragment.setFlickerAnimation(iv);
					}
					isam = 1;
					bluetoothFragment.preserveAdapter.setAm(isam, postion1);
					// If the search sound is already playing, this returns after marking the row,
					// so a second alarming device adds only its row flicker, with no extra
					// vibration or torch.
					if (player_seach != null) {
						if (player_seach.isPlaying()) {
							return;
						}
					}
					isrepeat = true;
					if (sp.getString("set_open", "true").equals("true")) {
						play_seach("connect3.mp3");
					}
					if (sp.getString("set_vibrate", "false").equals("true")) {
						long[] pattern = { 500, 500, 500, 500 };
						TipHelp.Vibrate(mainActivity, pattern, 0);
					}
					if (sp.getString("set_light", "false").equals("true")) {
						handler.post(startThread);
						handler.post(closeThread);
					}
				}
			}

		}

	}

	/**
	 * Above -80 shows near and strong, -90 exclusive to -80 shows middle, and below -90 shows far
	 * and weak; a reading of exactly -90 matches no branch, so the labels keep their previous
	 * text.
	 */
	@Override
	public void getRssi(BluetoothDevice bluetoothDevice, int rssi) {
		if (rssi > -80) {
			tv_dis.setText(R.string.near);
			tv_rssi.setText(R.string.strong);
		} else if (rssi > -90 && rssi <= -80) {
			tv_dis.setText(R.string.middle);
			tv_rssi.setText(R.string.middle);
		} else if (rssi < -90) {
			tv_dis.setText(R.string.far);
			tv_rssi.setText(R.string.weak);
		}
	}

	/**
	 * The bands here sit 5 dB lower than in getRssi: above -85, -95 exclusive to -85, and below
	 * -95, with exactly -95 keeping the old labels. The range_dis preference, default
	 * rb_range_far, then picks which readings count as out of range.
	 */
	@Override
	public void getrssi(int rssi) {
		Log.e("getrssi", rssi + "---"
				+ sp.getString("range_dis", "rb_range_far"));

		if (rssi > -85) {
			tv_dis.setText(R.string.near);
			tv_rssi.setText(R.string.strong);
		} else if (rssi > -95 && rssi <= -85) {
			tv_dis.setText(R.string.middle);
			tv_rssi.setText(R.string.middle);
		} else if (rssi < -95) {
			tv_dis.setText(R.string.far);
			tv_rssi.setText(R.string.weak);
		}

		// outOfRangeCount counts consecutive out-of-band readings, and any in-band reading resets it
		// to 0. The alarm starts on the third, so with RSSI polled every 3000 ms, readings of -88,
		// -90 and -92 sound it about 6 s after the first. outOfRangeCount is shared by all three
		// modes.
		if (sp.getString("range_dis", "rb_range_far").equals("rb_range_near")) {
			// Near mode counts anything weaker than -85. With set_connected off the count still
			// rises but isrepeat_dis is cleared; with it on, each reading from the third onward
			// stops the distance sound and posts task_dis again, restarting it every 3 s.
			if (rssi < -85) {
				outOfRangeCount++;

				Log.e("num", String.valueOf(outOfRangeCount));
				if (sp.getString("set_connected", "true").equals("true")) {
					if (player_dis != null) {
						if (player_dis.isPlaying()) {
							player_dis.stop();
							player_dis.reset();
						}
					}
					isrepeat_dis = true;
					isStop = true;
					if (sp.getString("set_open", "true").equals("true")) {
						if (outOfRangeCount >= 3) {

							Toast.makeText(this,R.string.The_bop_lost_beyond_the_safe_distance,

							Toast.LENGTH_SHORT).show();

							handler.removeCallbacks(task_dis);
							handler.post(task_dis);
						}
					}

				} else {
					isrepeat_dis = false;
				}

			} else {
				// A reading of -85 or stronger resets the count and silences the distance sound.
				outOfRangeCount = 0;
				if (player_dis.isPlaying()) {
					isStop = false;
					player_dis.stop();
					player_dis.reset();
					handler.removeCallbacks(task_dis);
				}
			}
		} else if (sp.getString("range_dis", "rb_range_far").equals(
				"rb_range_middle")) {
			// In this mode both bounds are inclusive, so -95 and -85 both count toward
			// outOfRangeCount.
			if (rssi >= -95 && rssi <= -85) {
				outOfRangeCount++;
				if (sp.getString("set_connected", "true").equals("true")) {
					if (player_dis != null) {
						if (player_dis.isPlaying()) {
							player_dis.stop();
							player_dis.reset();
						}
					}
					isrepeat_dis = true;
					isStop = true;
					if (sp.getString("set_open", "true").equals("true")) {
						if (outOfRangeCount >= 3) {
							Toast.makeText(this,R.string.The_bop_lost_beyond_the_safe_distance,
									Toast.LENGTH_SHORT).show();

							handler.removeCallbacks(task_dis);
							handler.post(task_dis);
						}
					}

				} else {
					isrepeat_dis = false;
				}

			} else {
				// Readings above -85 or below -95 reset the count, so moving fully out of range,
				// for example to -97, silences this mode's alarm.
				outOfRangeCount = 0;
				if (player_dis != null) {
					if (player_dis.isPlaying()) {
						player_dis.stop();
						player_dis.reset();
						handler.removeCallbacks(task_dis);
					}
				}
			}
		} else if (sp.getString("range_dis", "rb_range_far").equals(
				"rb_range_far")) {
			// Far mode counts only readings below -95; unlike the other two modes, it does not set
			// isStop.
			if (rssi < -95) {
				outOfRangeCount++;
				if (sp.getString("set_connected", "true").equals("true")) {
					if (player_dis != null) {
						if (player_dis.isPlaying()) {
							player_dis.stop();
							player_dis.reset();
						}
					}
					isrepeat_dis = true;

					if (sp.getString("set_open", "true").equals("true")) {
						if (outOfRangeCount >= 3) {
							Toast.makeText(this,R.string.The_bop_lost_beyond_the_safe_distance,
									Toast.LENGTH_SHORT).show();

							handler.removeCallbacks(task_dis);
							handler.post(task_dis);
						}
					}

				} else {
					isrepeat_dis = false;
				}
			} else {
				outOfRangeCount = 0;
				if (player_dis != null) {
					if (player_dis.isPlaying()) {
						player_dis.stop();
						player_dis.reset();
						handler.removeCallbacks(task_dis);
					}
				}
			}
		}

	}

	/**
	 * The battery string is shown as received with a percent sign appended, so "80" becomes 80%.
	 */
	@Override
	public void getEle(String ele) {
		Log.e("getEle", ele);
		tv_electricity.setText(ele + "%");
	}

	/**
	 * With the side menu closed, the first back press shows a toast and stores the time; a second
	 * press within 2000 ms, for example 1500 ms later, finishes the activity. With the menu open,
	 * the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK && !isLeftOpen) {

			// 两秒内连按两次返回键退出
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, R.string.main_quit, Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Stays null until onResume registers the network listener; once set, it prevents a second
	 * registration.
	 */
	private LocationManager manager;

	/**
	 * Overwrites the shared coordinates and address, which ConnectState reads for the next loss
	 * report.
	 */
	@Override
	public void getLostAddress(double longitude, double latitude, String address) {

		this.longitude = longitude;
		this.latitude = latitude;
		this.address = address;

		Log.e("google_getLostAddress", longitude + "--" + latitude);
	}

	/**
	 * A value of 0,0 means no position yet, and both loss-report paths skip reporting at exactly
	 * 0,0.
	 */
	public double longitude = 0, latitude = 0;
	public String address;

	/**
	 * Handles the one-shot AMap result for a loss. Error code 0 stores the address and
	 * coordinates, adds a GpsDB entry under the lost device's stored name with
	 * "longitude,latitude", saves them to preferences and sends the report. Any exception, such as
	 * no stored record for lost_device, is printed and the remaining steps are skipped.
	 */
	AMapLocationListener listener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			if (aMapLocation != null) {

				if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
					// 定位成功
					address = aMapLocation.getAddress();
					longitude = aMapLocation.getLongitude();
					latitude = aMapLocation.getLatitude();

					Date date = new Date();
					SimpleDateFormat time = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					try {
						if (longitude == 0 && latitude == 0) {
							return;
						}

						Bluetooth bluetooth = bluetoothFragment.bluetoothSQLiteClass
								.SelectBluetooth(lost_device.getAddress());

						GpsDB.add(CopyOfMainActivity.this,
								bluetooth.getName(), address,
								time.format(date),
								longitude + "," + latitude);

						sp.edit()
								.putString("longitude",
										String.valueOf(longitude)).commit();
						sp.edit()
								.putString("latitude",
										String.valueOf(latitude)).commit();
						sp.edit().putString("deviceName",
								bluetooth.getName()).commit();
						sp.edit().putString("lost_address", address)
								.commit();
						sp.edit().putString("time", time.format(date))
								.commit();

						bluetoothFragment
								.sendLostInfo(
										bluetooth.getAddress(),
										address,
										String.valueOf(longitude),
										String.valueOf(latitude),
										time.format(date),
										sp.getString("uid", "-1"));

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 定位失败时记录错误码和错误信息
					String errText = "定位失败," + aMapLocation.getErrorCode() + ": "
							+ aMapLocation.getErrorInfo();
					Log.e("AmapErr", errText);

				}

				Log.e("listener", aMapLocation.getAddress());
			}
		}
	};

}
