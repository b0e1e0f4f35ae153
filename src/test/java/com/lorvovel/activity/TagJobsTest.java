/*
 * Runs the tag jobs of the main screen end to end. Each test starts MainActivity and connects tags
 * through Robolectric's Bluetooth and GATT shadows. It moves the main looper's clock forward so
 * that scans, timers and alarm delays expire, then checks views, players, the vibrator, the local
 * stores and the bytes written over GATT. Tests that need an account create one through HTTP
 * endpoints under the lorvovel.base_url property and read its mail from the lorvovel.outbox
 * directory. The static helpers work on the running MainActivity or on a given AppTest.
 */
package com.lorvovel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.lorvovel.entity.Bluetooth;
import com.lorvovel.helper.GpsDB;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.sdk.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The tag jobs from the main screen, the tag through Robolectric's BLE shadows, the server stand-in. */
public class TagJobsTest extends AppTest {

	@Before
	public void sounds() {
		// Runs before each test, so media durations and the avatar folder are in place before
		// MainActivity starts.
		soundsAndAvatars();
	}

	@Test // On the next start a saved tag comes back from the database, and the reconnect loop connects it
	public void savedTagListedOnNextStartAndReconnected() throws Exception {
		startMain();
		BluetoothDevice one = connect(this, TAG1).getDevice();
		// After freshStack the second start must list one row, and that row can only come from
		// what connect saved to the database.
		freshStack();
		startMain();
		assertEquals(1, main.bluetoothFragment.lv_bluetooth_preserve.getAdapter().getCount());
		// Two seconds let the reconnect loop begin; the tag is then reported at -50 and gets 500
		// ms before the connection is accepted, after which the row's state must read 3.
		later(2000);
		scan(one, -50);
		later(500);
		acceptConnect(one, 50);
		assertEquals(3, (int) main.bluetoothFragment.preserveAdapter.getList_state().get(0));
	}

	@Test // A button search lists strong tags by name; at the scan's end a found lost tag is mailed to its owner
	public void searchListsTagsAndMailsFoundLostTag() throws Exception {
		String lost = mac(), email = email();
		// The tag is bound and reported lost for a new account before the app starts, so the scan
		// can meet it as a lost tag.
		owner(email, lost, true);
		setting().edit().putString("map", "gaode").commit();
		startMain();
		main.findViewById(R.id.bt_bluetooth_search).performClick();
		later(150);
		String[] names = { "All Tracker", "ANYTAG", "iTAG", "T+T", "Phone", "iTAG" };
		for (int i = 0; i < names.length; i++) {
			// Of the six scans, the first four have accepted names and -50; Phone is left out by
			// its name and the second iTAG by its -70 signal, so the add list holds exactly four
			// devices in scan order.
			scan(tag(i == 0 ? lost : mac(), names[i]), i == 5 ? -70 : -50);
		}
		ListView added = main.findViewById(R.id.lv_bluetooth_increase);
		assertEquals(4, added.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((BluetoothDevice) added.getAdapter().getItem(i)).getName());
		}
		// Ten seconds end the scan; a location is then handed to the fragment's listener so that
		// the found lost tag can be mailed with its place.
		later(10000);
		main.bluetoothFragment.listener.onLocationChanged(fix());
		waitForToast(R.string.send_mail_stolen_equipment_successfully);
		// The mail must name the owner, the lost address without colons, and the street from
		// fix().
		assertNotNull(mail("To: " + email, lost.replace(":", ""), "Place: Test Street 1"));
	}

	@Test // A tag tapped in the add list is saved with an avatar, listed, shown; RSSI and battery read out
	public void tappedTagConnectsAndShowsReadouts() throws Exception {
		startMain();
		BluetoothDevice two = tag(TAG2, "iTAG two");
		main.findViewById(R.id.bt_bluetooth_search).performClick();
		later(150);
		scan(tag(TAG1, "iTAG one"), -50);
		scan(two, -50);
		ListView added = main.findViewById(R.id.lv_bluetooth_increase);
		assertEquals(2, added.getAdapter().getCount());
		shadowOf(added).populateItems();
		// Tapping row 1, TAG2, must empty the add list and start that tag's connection.
		shadowOf(added).performItemClick(1);
		idle();
		assertEquals(0, added.getAdapter().getCount());
		BluetoothGatt gatt = acceptConnect(two, 35);
		quiet(main);
		Bluetooth saved = main.bluetoothSQLiteClass.SelectBluetooth(TAG2);
		// The avatar path is built from the address under the DCIM/toux2 folder set in
		// soundsAndAvatars, and the file must exist; TAG1 was never tapped and must not be saved.
		assertTrue(saved.getToux().endsWith("DCIM/toux2/" + TAG2 + ".jpg") && new File(saved.getToux()).exists());
		assertNull(main.bluetoothSQLiteClass.SelectBluetooth(TAG1));
		ListView kept = main.findViewById(R.id.lv_bluetooth_preserve);
		shadowOf(kept).populateItems();
		assertEquals(1, kept.getCount());
		assertEquals("iTAG two", ((TextView) kept.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		shows(main.tv_state, R.string.connect);
		assertEquals("iTAG two", main.tv_name.getText().toString());
		shows(main.tv_bangding, R.string.unbound);
		shows(main.tv_baoshi, R.string.not_missing);
		assertTrue(main.player_connect.isPlaying());
		// Three reads at -95 move the distance label to far.
		rssi(gatt, -95, 3);
		shows(main.tv_dis, R.string.far);
		// readEle is called by hand because quiet cancelled timer_ele; afterwards the battery icon
		// must be visible and made from drawable four.
		main.bluetoothClass.readEle();
		idle();
		assertEquals(R.drawable.four, icon(main));
	}

	@Test // A tap on a saved connected row makes it current; a lost tag is found again by the 13 s reconnect loop
	public void savedRowBecomesCurrentAndLostTagReconnects() throws Exception {
		startMain();
		BluetoothDevice one = connect(this, TAG1).getDevice();
		BluetoothGatt two = connect(this, TAG2);
		ListView kept = main.findViewById(R.id.lv_bluetooth_preserve);
		shadowOf(kept).populateItems();
		// Tapping row 0, TAG1, must make it current and write 0 to TAG2, which was current before.
		shadowOf(kept).performItemClick(0);
		idle();
		quiet(main);
		assertEquals(one, main.bluetoothClass.getDevice());
		assertArrayEquals(new byte[] { 0 }, shadowOf(two).getLatestWrittenBytes());
		shadowOf(one).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		// State 1 marks the dropped row; at 12 s no scan is running, and the next second starts
		// the reconnect scan that meets the tag.
		assertEquals(1, (int) main.bluetoothFragment.preserveAdapter.getList_state().get(0));
		later(12000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		later(1000);
		scan(one, -50);
		later(500);
		acceptConnect(one, 50);
		assertEquals(3, (int) main.bluetoothFragment.preserveAdapter.getList_state().get(0));
		assertTrue(main.listConnectedDevice.contains(one));
	}

	@Test // Long press and confirm deletes an unbound saved tag and its picture; a bound one is refused
	public void longPressDeletesOnlyUnboundTag() throws Exception {
		startMain();
		connect(this, TAG1);
		Bluetooth saved = main.bluetoothSQLiteClass.SelectBluetooth(TAG1);
		assertTrue(new File(saved.getToux()).exists());
		// The bound flag is set straight in the database, so the first delete is refused with a
		// toast and the row stays; clearing the flag lets the second delete remove the row, the
		// database entry and the avatar file.
		saved.setIsBind("yes");
		main.bluetoothSQLiteClass.UpdateBluetooth(saved);
		deleteFirstRow();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.the_device_has_been_bound)));
		assertEquals(1, main.bluetoothFragment.preserveAdapter.getCount());
		saved.setIsBind("no");
		main.bluetoothSQLiteClass.UpdateBluetooth(saved);
		deleteFirstRow();
		assertEquals(0, main.bluetoothFragment.preserveAdapter.getCount());
		assertNull(main.bluetoothSQLiteClass.SelectBluetooth(TAG1));
		assertFalse(new File(saved.getToux()).exists());
	}

	@Test // The ring button writes 2, then 0, to the current tag's alert level
	public void ringButtonStartsAndStopsTag() throws Exception {
		startMain();
		BluetoothGatt gatt = connect(this, TAG1);
		main.bt_tubiao.performClick();
		assertArrayEquals(new byte[] { 2 }, shadowOf(gatt).getLatestWrittenBytes());
		main.bt_tubiao.performClick();
		assertArrayEquals(new byte[] { 0 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test // The tag's button rings the phone (search sound, vibration by setting); a second press stops it
	public void tagButtonRingsPhoneAndStops() throws Exception {
		setting().edit().putString("set_vibrate", "true").commit();
		startMain();
		BluetoothGatt gatt = connect(this, TAG1);
		// Each press delivers a change with value 1 on characteristic FFE1 of service FFE0; the
		// second press stops the ring and the vibration and also writes 0 back to the tag.
		press(gatt);
		assertTrue(main.player_seach.isPlaying());
		assertTrue(vibrating());
		press(gatt);
		assertFalse(main.player_seach.isPlaying());
		assertFalse(vibrating());
		assertArrayEquals(new byte[] { 0 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test // With more saved tags than the list shows, tags whose rows are out of view ring and stop
	public void tagsOutOfViewRingAndStop() throws Exception {
		BluetoothSQLiteClass db = new BluetoothSQLiteClass(RuntimeEnvironment.getApplication());
		// Ten extra saved tags make the list longer than the view, so the rows of the connected
		// tags can lie out of sight; the ring button also stops the phone's search sound, and
		// presses on TAG1 still work after TAG2 connects.
		for (int i = 0; i < 10; i++) {
			Bluetooth saved = new Bluetooth();
			saved.setAddress(mac());
			saved.setName("iTAG " + i);
			saved.setIsBind("no");
			saved.setIsLost("no");
			db.InsertBluetooth(saved);
		}
		startMain();
		BluetoothGatt one = connect(this, TAG1);
		press(one);
		assertTrue(main.player_seach.isPlaying());
		main.bt_tubiao.performClick();
		assertFalse(main.player_seach.isPlaying());
		connect(this, TAG2);
		press(one);
		assertTrue(main.player_seach.isPlaying());
		press(one);
		assertFalse(main.player_seach.isPlaying());
	}

	@Test // A dropped link alarms after 5 s (vibration by setting); the AMap fix (after a null one) goes to GpsDB and SEND_LOCTION
	public void lostLinkAlarmsAndReportsPlace() throws Exception {
		// owner with lost set to false only binds the tag; the uid is written after connecting, so
		// the upload after the drop uses this account.
		String mac = mac(), uid = owner(email(), mac, false);
		setting().edit().putString("set_vibrate", "true").putString("map", "gaode").commit();
		startMain();
		BluetoothDevice tag = connect(this, mac).getDevice();
		setting().edit().putString("uid", uid).commit();
		shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		shows(main.tv_state, R.string.disconnect);
		// Vibration starts at once on the drop, while the sound waits for the five-second mark.
		assertTrue(vibrating());
		assertFalse(main.player.isPlaying());
		later(5000);
		assertTrue(main.player.isPlaying());
		// The null location must leave no record; the next one writes the first GpsDB record, with
		// the tag name, the address and longitude,latitude, which is 121.47,31.23 from fix().
		main.listener.onLocationChanged(null);
		main.listener.onLocationChanged(fix());
		Map<String, String> kept = GpsDB.getAll(main).get(0);
		assertEquals(tag.getName() + " Test Street 1 121.47,31.23", kept.get("name") + " " + kept.get("address") + " " + kept.get("lonlat"));
		waitForToast(R.string.location_information_uploaded_successfully);
	}

	@Test // "range_dis": near alarms on a middle label, middle needs three far labels, far needs raw < -150 three times
	public void distanceAlarmFollowsRangeSetting() throws Exception {
		// Each alarm call sets the RSSI, reads it the given number of times and checks the
		// distance player: near starts on the second -85 read, middle on the fourth -95 read, far
		// on the third -160 read, and a -70 read silences it in each mode.
		startMain();
		BluetoothGatt gatt = connect(this, TAG1);
		range("rb_range_near");
		alarm(gatt, -85, 1, false);
		alarm(gatt, -85, 1, true);
		alarm(gatt, -70, 2, false);
		range("rb_range_middle");
		alarm(gatt, -95, 3, false);
		alarm(gatt, -95, 1, true);
		alarm(gatt, -70, 2, false);
		range("rb_range_far");
		alarm(gatt, -160, 2, false);
		alarm(gatt, -160, 1, true);
		alarm(gatt, -70, 1, false);
	}

	@Test // A lamp call builds the C0..CC packet with its checksum and sends it to the connected tag
	public void lampCallSendsPacketToTag() throws Exception {
		startMain();
		BluetoothGatt gatt = connect(this, TAG1);
		// Three calls each set part of one packet, but only the last bytes written are checked;
		// they hold the values of all three calls (80, then 50, then 10 20 30), so Query must keep
		// the earlier values.
		Query.getInstance().processLamp(0, 80);
		Query.getInstance().processColorLampBrightness(50);
		Query.getInstance().processLampRGB(10, 20, 30);
		assertArrayEquals(packet(80, 50, 1, 10, 20, 30, 0, 0, 191), shadowOf(gatt).getLatestWrittenBytes());
	}

	private void range(String mode) {
		setting().edit().putString("range_dis", mode).commit();
	}

	private void alarm(BluetoothGatt gatt, int value, int times, boolean on) {
		rssi(gatt, value, times);
		assertEquals(on, main.player_dis.isPlaying());
	}

	private void deleteFirstRow() {
		ListView kept = main.findViewById(R.id.lv_bluetooth_preserve);
		shadowOf(kept).populateItems();
		// Calls the long-click listener on row 0 directly and confirms the dialog; the caller then
		// checks whether the delete went through.
		kept.getOnItemLongClickListener().onItemLongClick(kept, kept.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void press(BluetoothGatt gatt) {
		// Reaches the tag's button as characteristic FFE1 of service FFE0 and sets the value 1,
		// which the callback then reads from the characteristic.
		BluetoothGattCharacteristic c = gatt.getService(uuid(0xFFE0)).getCharacteristic(uuid(0xFFE1));
		c.setValue(new byte[] { 1 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	static void soundsAndAvatars() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Both classes read the same avatar folder on external storage, so saved pictures land
		// where the tests look for them.
		MainActivity.fileFolder = BluetoothFragment.fileFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/toux2");
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static BluetoothGatt connect(AppTest t, String mac) throws InterruptedException {
		// The name carries the address from index 15 on; for a 17-character colon-separated
		// address this is its last two hex digits, e.g. "iTAG 9A".
		BluetoothGatt gatt = t.connectFromSearch(t.tag(mac, "iTAG " + mac.substring(15)), 35);
		quiet(t.main);
		return gatt;
	}

	static void quiet(MainActivity main) throws InterruptedException {
		// Stops both main timers so their repeated reads do not change the RSSI, the battery or
		// the written bytes between assertions; the short sleep gives a timer task already running
		// time to end before the looper idles.
		main.timer.cancel();
		main.timer_ele.cancel();
		Thread.sleep(20);
		idle();
	}

	static void rssi(BluetoothGatt gatt, int value, int times) {
		// Sets the shadow RSSI and asks the app's Bluetooth class to read it the given number of
		// times, idling after each read so that each result is handled before the next.
		shadowOf(gatt).setRssi(value);
		for (int i = 0; i < times; i++) {
			MainActivity.getInstance().bluetoothClass.getRssi();
			idle();
		}
	}

	static void shows(TextView view, int text) {
		assertEquals(view.getContext().getString(text), view.getText().toString());
	}

	static int icon(MainActivity main) {
		assertTrue(visible(main.iv_electricity));
		// The icon is the resource that the background drawable was made from, and it is checked
		// only while the view is visible.
		return shadowOf(main.iv_electricity.getBackground()).getCreatedFromResId();
	}

	static boolean vibrating() {
		Context context = MainActivity.getInstance();
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	static void waitForToast(int text) {
		String want = MainActivity.getInstance().getString(text);
		waitFor(() -> ShadowToast.showedToast(want));
	}

	static byte[] packet(int... values) {
		// Frames nine values in 11 bytes, with C0 at index 0 and CC at index 10; each value is
		// cast to a byte, so 191 is stored as -65.
		byte[] b = new byte[11];
		b[0] = (byte) 0xC0;
		for (int i = 0; i < 9; i++) {
			b[i + 1] = (byte) values[i];
		}
		b[10] = (byte) 0xCC;
		return b;
	}

	static AMapLocation fix() {
		// Error code 0 with a fixed street and coordinates, so stored records and mails can be
		// matched by their text.
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setAddress("Test Street 1");
		fix.setErrorCode(0);
		return fix;
	}

	static String mac() {
		// Takes the low 40 bits of nanoTime as ten hex digits after C0 and puts a colon after
		// every pair but the last.
		return String.format("C0%010X", System.nanoTime() & 0xFFFFFFFFFFL).replaceAll("(..)(?!$)", "$1:");
	}

	static String email() {
		return "t" + System.nanoTime() + "@tags.test";
	}

	static String http(String url, String post) throws IOException {
		// Relative paths get the lorvovel.base_url prefix, links taken from mails are used as they
		// are, and a body makes the request a POST.
		URL u = new URL(url.startsWith("http") ? url : System.getProperty("lorvovel.base_url") + url);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		if (post != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String mail(String... texts) throws IOException {
		// Returns the first outbox file that holds all the given texts, or null; the order follows
		// Files.list, so several matching mails give no fixed pick.
		try (Stream<Path> files = Files.list(Paths.get(System.getProperty("lorvovel.outbox")))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String s = Files.readString(p);
				if (Arrays.stream(texts).allMatch(s::contains)) {
					return s;
				}
			}
		}
		return null;
	}

	static String owner(String email, String mac, boolean lost) throws Exception {
		http("Two/userregist", "user.uemail=" + email + "&user.upassword=pw");
		http("Two/usersendActive?country=eng&email=" + email, null);
		String m = mail("To: " + email, "token=");
		// The mail text from its first http to the end, trimmed, is requested as the activation
		// link.
		http(m.substring(m.indexOf("http")).trim(), null);
		String uid = new JSONObject(http("Two/userlogin?user.upassword=pw&user.uemail=" + email, null)).getString("id");
		// The bound address is the tag address with its colons removed and 4142 in front; with
		// lost set to true, fdqbaoShi is also called for that value.
		String fmac = "4142" + mac.replace(":", "");
		http("Two/fdqbind", "fdq.fname=Lost&uid=" + uid + "&fdq.fmac=" + fmac);
		if (lost) {
			http("Two/fdqbaoShi?uid=" + uid + "&mac=" + fmac, null);
		}
		return uid;
	}
}
