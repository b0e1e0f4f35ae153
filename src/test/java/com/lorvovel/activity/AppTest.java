/*
 * Shared base for the Robolectric app tests. A static initializer starts the server once per JVM
 * and publishes its base URL and outbox folder as system properties, which AccountBase reads.
 * Before each test the BluetoothClass singleton is cleared and the shadow adapter enabled; after
 * each test the timers of every MainActivity started through startMain are cancelled. The tag
 * helpers fake the phone's side of BLE: a scan result, GATT services, then a connection change.
 * connectFromSearch uses the main field, so startMain must run first.
 */
package com.lorvovel.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorvovel.sdk.BluetoothClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up: the server stand-in on a free local port, a fresh BLE stack, the tag's GATT profile. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Fixed MAC addresses that subclasses can use for tags.
	 */
	static final String TAG1 = "AA:BB:CC:DD:EE:01", TAG2 = "AA:BB:CC:DD:EE:02";

	static {
		// One server for the whole test JVM; system properties outlive Robolectric's class loaders.
		if (System.getProperty("lorvovel.base_url") == null) {
			try {
				File outbox = new File("target/outbox").getAbsoluteFile();
				// Runs the server's single Java source file with the same JVM, passing "0" as the
				// port and the outbox path.
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
						"stubs/server/AntiLostServer.java", "0", outbox.getPath()).redirectErrorStream(true).start();
				// The shutdown hook stops the server process when the test JVM exits.
				Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				// Blocks, reading the server's output, until it reports the address it listens on.
				while (!(line = out.readLine()).contains("listening on")) { }
				String url = line.replaceAll(".*listening on (\\S+).*", "$1");
				// The server's output keeps being read so it cannot block on a full pipe; the
				// daemon flag keeps this thread from holding the JVM open.
				Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } });
				drain.setDaemon(true);
				drain.start();
				System.setProperty("lorvovel.outbox", outbox.getPath());
				System.setProperty("lorvovel.base_url", url);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected BluetoothAdapter adapter;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void freshStack() throws Exception {
		// Clears the private static bluetoothClass field by reflection, so each test gets a new
		// BluetoothClass instead of one tied to an earlier test's activity.
		java.lang.reflect.Field f = BluetoothClass.class.getDeclaredField("bluetoothClass");
		f.setAccessible(true);
		f.set(null, null);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The phone's DCIM folder, where avatars go.
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
	}

	/**
	 * Every MainActivity built by startMain, kept so its timers can be stopped after the test.
	 */
	private final List<MainActivity> started = new java.util.ArrayList<>();

	@After
	public void stopTimers() {
		// The RSSI and battery timers are real threads: none may reach a later test.
		for (MainActivity m : started) {
			m.timer.cancel();
			m.timer_ele.cancel();
		}
	}

	protected SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/**
	 * setup runs create, start and resume; idle then runs the tasks those steps posted to the main
	 * looper.
	 */
	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		started.add(main);
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: server answers arrive on other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 seconds, running the main looper between checks so
		// callbacks posted from other threads are delivered.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	protected static UUID uuid(int shortUuid) {
		// Expands a 16-bit Bluetooth number into the standard base UUID, e.g. 0x180F gives
		// "0000180f-0000-1000-8000-00805f9b34fb".
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** A tag as the phone sees it: a name and the iTAG services (alert, battery, button). */
	protected BluetoothDevice tag(String mac, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		return device;
	}

	protected void scan(BluetoothDevice device, int rssi) {
		// The app must already have started an LE scan, or there is no callback; the scan record
		// is empty.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
		idle();
	}

	protected BluetoothGatt gatt(BluetoothDevice device) {
		List<BluetoothGatt> list = shadowOf(device).getBluetoothGatts();
		// The most recent GATT connection the app opened to this device.
		return list.get(list.size() - 1);
	}

	/** Answers the app's connect as the tag would: link up, services found, button notifications allowed. */
	protected BluetoothGatt acceptConnect(BluetoothDevice device, int battery) {
		BluetoothGatt gatt = gatt(device);
		// Immediate Alert with Alert Level (write without response), Battery Service with Battery
		// Level (readable), and an FFE0 service whose FFE1 characteristic notifies.
		shadowOf(gatt).addDiscoverableService(service(0x1802, 0x2A06,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[] { 0 }));
		shadowOf(gatt).addDiscoverableService(service(0x180F, 0x2A19,
				BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { (byte) battery }));
		BluetoothGattService key = service(0xFFE0, 0xFFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] { 0 });
		shadowOf(gatt).addDiscoverableService(key);
		shadowOf(gatt).allowCharacteristicNotification(key.getCharacteristic(uuid(0xFFE1)));
		// Reporting the connected state triggers the app's GATT callback, which is expected to
		// discover the services added above.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	private static BluetoothGattService service(int service, int characteristic, int property, byte[] value) {
		BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), property, 0);
		c.setValue(value);
		s.addCharacteristic(c);
		return s;
	}

	/** Search from the menu's button, one tag found, tapped in the add list, connected. */
	protected BluetoothGatt connectFromSearch(BluetoothDevice device, int battery) {
		main.findViewById(R.id.bt_bluetooth_search).performClick();
		android.os.SystemClock.sleep(0);
		// Advances the main looper's clock 150 ms so tasks the search posted with a delay up to
		// that run before the scan result is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
		scan(device, -50);
		android.widget.ListView added = main.findViewById(R.id.lv_bluetooth_increase);
		shadowOf(added).populateItems();
		// Taps the last row of the add list, where the newly found tag is expected.
		shadowOf(added).performItemClick(added.getAdapter().getCount() - 1);
		idle();
		return acceptConnect(device, battery);
	}

	protected static boolean visible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}
}
