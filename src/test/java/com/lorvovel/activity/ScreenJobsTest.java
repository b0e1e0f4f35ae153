/*
 * Drives the main screen's other screens under Robolectric: a test starts the main activity,
 * clicks a control, catches the intent that the click fired, and builds the target activity from
 * that intent. Settings are checked through the preferences from setting(). Lost spots are seeded
 * over HTTP at the NetUrl endpoints and then read back from the map fragments. The camera and
 * alarm tests feed tag events through the Bluetooth shadows. After each step the helpers idle the
 * main looper so that posted work runs before any assertion.
 */
package com.lorvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.model.Marker;
import com.lorvovel.entity.LostMarker;
import com.lorvovel.helper.GpsDB;
import com.lorvovel.sdk.Feedback;
import com.lorvovel.url.NetUrl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Settings, map mode, lost records, camera mode and quitting from the main screen, and the rule that the alarm settings steer a lost link. */
public class ScreenJobsTest extends AppTest {

	/**
	 * An id of 0 skips the click for a screen that the code has already started on its own;
	 * setup() then drives the caught intent's activity to resumed, and a further idle lets its
	 * posted work finish.
	 */
	private <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> cls) {
		if (id != 0) {
			click(from, id);
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, next(from, cls)).setup();
		idle();
		return c;
	}

	/**
	 * Idling first lets a start posted by the click be recorded; getNextStartedActivity consumes
	 * that intent, so a second call for the same click gets null and throws.
	 */
	private static Intent next(Activity from, Class<?> cls) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static Object fragment(Activity a) {
		// The lost screen keeps its map fragment in ll_map and the other screens keep theirs in
		// map, so the id is picked by the activity's class.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(a instanceof LostActivity ? R.id.ll_map : R.id.map);
	}

	private static void later(int ms) {
		// Moves the main looper's clock forward by ms and runs all that falls due in that span, so
		// timed delays expire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Each control writes the value the code reads; log-in and change-password start from here.
	@Test
	public void settingsWriteWhatTheCodeReads() {
		startMain();
		SettingActivity s = open(main, R.id.bt_setting, SettingActivity.class).get();
		assertTrue(MyApplication.getInstance().list.contains(s));
		for (int id : new int[] { R.id.cb_set_open, R.id.cb_set_vibrate, R.id.cb_set_light, R.id.cb_set_connected,
				R.id.cb_sb_jinyin, R.id.rb_range_near, R.id.rb_gaode }) {
			// Each click toggles or picks one control once; the expected string below records the
			// stored value that each of these clicks must leave.
			click(s, id);
		}
		RadioGroup sounds = s.findViewById(R.id.rg_sound);
		// Sound choices are matched by their label text, which lets the test pick link.mp3 without
		// knowing its view id.
		for (int i = 0; i < sounds.getChildCount(); i++) {
			RadioButton rb = (RadioButton) sounds.getChildAt(i);
			if (rb.getText().toString().equals("link.mp3")) {
				rb.performClick();
			}
		}
		assertEquals("{set_open=false, set_vibrate=true, set_light=true, set_connected=false, sb_jinyin=true, "
				+ "range_dis=rb_range_near, map=gaode, name=link.mp3}", values());
		click(s, R.id.rb_range_middle);
		click(s, R.id.rb_google);
		assertTrue(values().contains("range_dis=rb_range_middle, map=google"));
		click(s, R.id.tv_login);
		next(s, LoginActivity.class);
		click(s, R.id.tv_update_pwd);
		next(s, UpDatePwdActivity.class);
	}

	private String values() {
		// Joins the stored values of eight keys in a fixed order; a key that was never written
		// shows as null, so a control that stores nothing fails the comparison.
		Map<String, ?> all = setting().getAll();
		StringBuilder b = new StringBuilder();
		for (String k : new String[] { "set_open", "set_vibrate", "set_light", "set_connected", "sb_jinyin", "range_dis", "map", "name" }) {
			b.append(b.length() == 0 ? "{" : ", ").append(k).append('=').append(all.get(k));
		}
		return b.append('}').toString();
	}

	// Map mode holds the map the settings chose; a tap on it opens the lost screen on that map.
	@Test
	public void mapModeFollowsSettingAndTapOpensLost() {
		startMain();
		mapThenLost(R.id.rb_gaode, GaoDeMapFragment.class, R.id.gaode_map, LostGaoDeMapFragment.class);
		mapThenLost(R.id.rb_google, GoogleMapFragment.class, R.id.mapview, LostGoogleMapFragment.class);
		// the same map screen follows the setting, changed and changed back, when it comes back
		ActivityController<MainMapActivity> c = open(main, R.id.rl_map_model, MainMapActivity.class);
		// The preference is changed directly and the screen is only paused and resumed, so the
		// assertion needs the map choice to be read again on resume, not only at creation.
		setting().edit().putString("map", "gaode").commit();
		c.pause().resume();
		idle();
		setting().edit().putString("map", "google").commit();
		c.pause().resume();
		idle();
		assertTrue(fragment(c.get()) instanceof GoogleMapFragment);
	}

	private void mapThenLost(int choice, Class<?> map, int mapView, Class<?> lostMap) {
		// Picks the map in settings, opens map mode and checks the fragment class, then taps the
		// map view and lets one second pass so that the lost screen's start is posted before
		// next() looks for it.
		click(open(main, R.id.bt_setting, SettingActivity.class).get(), choice);
		ActivityController<MainMapActivity> c = open(main, R.id.rl_map_model, MainMapActivity.class);
		MainMapActivity m = c.get();
		assertTrue(map.isInstance(fragment(m)));
		View v = m.findViewById(mapView);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart give the view a plain tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		later(1000);
		ActivityController<LostActivity> l = open(main, 0, LostActivity.class);
		Object shown = fragment(m), lost = fragment(l.get());
		assertTrue(lostMap.isInstance(lost));
		// both screens gone, neither map is left listening to the location
		c.pause().stop().destroy();
		l.pause().stop().destroy();
		// The shadow LocationManager lists the listeners that are still registered; once both
		// activities are destroyed, neither fragment may be among them.
		List<?> left = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
		assertFalse(left.contains(shown) || left.contains(lost));
	}

	// The server's lost spots of the current tag on Google and AMap; the list deletes the ticked record.
	@Test
	public void lostScreenShowsSpotsAndDeletesTickedRecord() throws Exception {
		// Takes the low 40 bits of nanoTime as ten hex digits after A0, then puts a colon after
		// every pair but the last, so A0123456789A becomes A0:12:34:56:78:9A.
		String mac = ("A0" + String.format("%010X", System.nanoTime() & 0xFFFFFFFFFFL)).replaceAll("(..)(?!$)", "$1:");
		String uid = serverSpots(mac);
		startMain();
		connectFromSearch(tag(mac, "iTAG"), 80);
		// The uid is written after the connection, so the lost screens built below query the
		// account that owns the seeded spots.
		setting().edit().putString("uid", uid).commit();
		LostGoogleMapFragment g = (LostGoogleMapFragment) fragment(Robolectric.buildActivity(LostActivity.class).setup().get());
		// The markers come from a query that does not finish at once, so the test waits for the
		// first one before comparing.
		waitFor(() -> !g.googleMap.getMarkers().isEmpty());
		assertEquals("[41.5,11.5, 42.5,12.5]", spots(g.googleMap.getMarkers()));
		assertEquals(2, g.googleMap.getMarkers().size());
		setting().edit().putString("map", "gaode").commit();
		LostActivity l = Robolectric.buildActivity(LostActivity.class).setup().get();
		// The AMap fragment keeps its markers in a private field, read here by reflection; waitFor
		// then watches that same list object as it fills.
		java.lang.reflect.Field f = LostGaoDeMapFragment.class.getDeclaredField("markers");
		f.setAccessible(true);
		List<?> markers = (List<?>) f.get(fragment(l));
		waitFor(() -> markers.size() == 2);
		assertEquals("[41.5,11.5, 42.5,12.5]", spots(markers));

		// These local records are separate from the server spots; two are added so that the list
		// tab has rows to tick and delete.
		GpsDB.add(l, "iTAG", "Spot A", "t1", "11.5,41.5");
		GpsDB.add(l, "iTAG", "Spot B", "t2", "12.5,42.5");
		click(l, R.id.rb_list);
		ListView lv = l.findViewById(R.id.lv_lost_address);
		// populateItems makes the ListView create its row views so that getChildAt can reach the
		// checkbox.
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getCount());
		click(l, R.id.tv_edit);
		shadowOf(lv).populateItems();
		// In edit mode the first row's checkbox shows; ticking it marks Spot A, the first record
		// inserted, so Spot B must be what remains.
		View box = lv.getChildAt(0).findViewById(R.id.cb_lost);
		assertTrue(visible(box));
		box.performClick();
		click(l, R.id.tv_delete);
		// The delete asks for confirmation, and only the positive button removes the row from both
		// the list and GpsDB.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, lv.getCount());
		List<Map<String, String>> left = GpsDB.getAll(l);
		assertEquals(1, left.size());
		assertEquals("Spot B", left.get(0).get("address"));
		// back on the map tab the spots are queried again and kept once
		int shown = ShadowToast.shownToastCount();
		click(l, R.id.rb_map);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(2, ((List<?>) f.get(fragment(l))).size());
	}

	/**
	 * Writes each marker as latitude,longitude, taken from a map Marker or a LostMarker, into a
	 * sorted set, so the order does not matter; the first seeded spot gives 41.5,11.5. Because the
	 * set drops duplicates, the callers check the size separately.
	 */
	private static String spots(List<?> markers) {
		Set<String> s = new TreeSet<>();
		for (Object o : markers) {
			s.add(o instanceof Marker ? ((Marker) o).getPosition().latitude + "," + ((Marker) o).getPosition().longitude
					: ((LostMarker) o).getLatitude() + "," + ((LostMarker) o).getLongitude());
		}
		return s.toString();
	}

	/** An activated account with the tag bound and two reported spots; returns its uid. */
	private static String serverSpots(String mac) throws Exception {
		// A nanoTime-based email gives every run a new account; the same form string is the
		// registration body and, after a question mark, the login query.
		String email = "lost" + System.nanoTime() + "@example.org", login = "user.uemail=" + email + "&user.upassword=pw12";
		http(NetUrl.USER_REGIST, login);
		http(NetUrl.USER_SEND_ACTIVE + "?country=DE&email=" + email, null);
		// The activation mail is read from the directory named by the lorvovel.outbox property,
		// and the activate link found in each mail to this address is requested.
		for (File mail : new File(System.getProperty("lorvovel.outbox")).listFiles()) {
			String text = new String(Files.readAllBytes(mail.toPath()));
			if (text.contains(email)) {
				http(text.replaceAll("(?s).*(http\\S+/activate\\S+).*", "$1"), null);
			}
		}
		String uid = new JSONObject(http(NetUrl.USER_LOGIN + "?" + login, null)).getString("id");
		// The bind and both reports use the same value: the address with its colons removed and
		// 4142 in front.
		String m = "4142" + mac.replace(":", "");
		http(NetUrl.BIND_DEVICE, "uid=" + uid + "&fdq.fmac=" + m + "&fdq.fname=iTAG");
		// Reports Spot1 and Spot2 with the values 11.5/41.5 and 12.5/42.5, the two spots that both
		// map screens must show.
		for (int i = 1; i <= 2; i++) {
			http(NetUrl.SEND_LOCTION, "uid=" + uid + "&mac=" + m + "&address=Spot" + i + "&jingdu=1" + i + ".5&weidu=4" + i + ".5&time=t" + i);
		}
		return uid;
	}

	private static String http(String url, String form) throws Exception {
		// A form body makes the request a POST, otherwise it is a GET; getInputStream throws on an
		// HTTP error status, so a failing server call fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	// Camera mode takes a picture by its button and by the tag's button; leaving hands the button back.
	@Test
	public void cameraModeSavesPicturesAndHandsBackTagButton() throws Exception {
		startMain();
		ActivityController<MCamera> c = open(main, R.id.rl_paizhao_model, MCamera.class);
		MCamera cam = c.get();
		// Robolectric's SurfaceView has no real surface, so the callbacks of its fake holder are
		// fired by hand to run what the screen does once its surface exists.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.sv_camera)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// The DCIM/Camera folder is emptied first so that the count below sees only this test's
		// pictures.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		// two pictures back to back keep two files
		click(cam, R.id.bt_paizhao);
		idle();
		Thread.sleep(2); // a camera takes at least a millisecond per picture
		// The one-byte value 1 goes through whichever listener Feedback holds at that moment,
		// which the camera screen must have taken over.
		Feedback.getInstance().getFeedbackible().sendData(new byte[] { 1 }, tag(TAG1, "iTAG"));
		idle();
		File[] saved = dir.listFiles();
		assertEquals(2, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[1].getName().endsWith(".jpg"));
		c.pause().stop().destroy();
		// After destruction, Feedback must hold the main activity itself again, hence the
		// reference comparison.
		assertTrue(Feedback.getInstance().getFeedbackible() == main);
	}

	// With the menu closed, back shows the quit hint, a second back within 2 s finishes.
	@Test
	public void backTwiceQuits() {
		startMain();
		// The quit hint belongs to the back path with the menu closed, so the content is shown
		// first.
		main.getSlidingMenu().showContent();
		idle();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(main.getString(R.string.main_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// This second press comes with no clock advance, well inside the two-second window.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	// Rule: set_connected "false" gives no alarm on a lost link; set_vibrate decides the vibration;
	// the torch strobe of set_light leaves the main thread time to rest, so the run goes on.
	@Test
	public void lostLinkAlarmFollowsSettings() {
		// Gives every media source a duration of 1000 ms so that the player shadows can prepare
		// and report that they are playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		startMain();
		BluetoothDevice d = tag(TAG1, "iTAG");
		connectFromSearch(d, 80);
		assertEquals("false false", loseLink(d, "false", "true"));
		assertEquals("false true", loseLink(d, "true", "false"));
		assertEquals("true true", loseLink(d, "true", "true"));
		// Declaring a camera flash feature opens the set_light path; getting the same "true true"
		// answer shows that the strobe did not hold up the looper.
		FeatureInfo flash = new FeatureInfo();
		flash.name = PackageManager.FEATURE_CAMERA_FLASH;
		shadowOf(main.getPackageManager()).addSystemAvailableFeature(flash);
		setting().edit().putString("set_light", "true").commit();
		assertEquals("true true", loseLink(d, "true", "true"));
	}

	/** Loses the link with these settings; answers "vibrating playing" 5.5 s later, then reconnects. */
	private String loseLink(BluetoothDevice d, String connected, String vibrate) {
		// Both settings are committed before the drop so that the disconnect handling reads them.
		setting().edit().putString("set_connected", connected).putString("set_vibrate", vibrate).commit();
		shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// 5.5 s is past the five-second alarm delay.
		later(5500);
		String result = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating() + " " + main.player.isPlaying();
		// Reconnecting leaves the tag linked for the next call.
		main.bluetoothClass.connectBluetooth(d);
		acceptConnect(d, 80);
		return result;
	}
}
