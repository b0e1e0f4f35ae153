package com.lorvovel.activity;

import static com.lorvovel.activity.TagJobsTest.connect;
import static com.lorvovel.activity.TagJobsTest.icon;
import static com.lorvovel.activity.TagJobsTest.later;
import static com.lorvovel.activity.TagJobsTest.packet;
import static com.lorvovel.activity.TagJobsTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.ListView;

import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.sdk.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Rules under the tag jobs: RSSI bands, battery icons, BluetoothClass connect states, Query's packet. */
public class TagRulesTest extends AppTest {
	private static final int N = R.string.near, M = R.string.middle, F = R.string.far;

	@Before
	public void sounds() {
		TagJobsTest.soundsAndAvatars();
	}

	@Test // getrssi: a band needs three readings in a row (-80 near, -90 middle), mixed ones leave the labels; getRssi: raw bands, -90 none
	public void rssiBandsSetDistanceLabels() {
		startMain();
		bands(main::getrssi, new int[] { -80, -80, -80, -90, -90, -90, -91, -91, -85, -91, -91, -91 },
				0, 0, N, N, N, M, M, M, M, M, M, F);
		shows(main.tv_rssi, R.string.weak);
		BluetoothDevice tag = tag(TAG1, "iTAG");
		bands(r -> main.getRssi(tag, r), new int[] { -80, -79, -90, -89, -91 }, M, N, N, M, F);
		main.getRssi(tag, -79);
		shows(main.tv_rssi, R.string.strong);
	}

	@Test // getEle: >=40 five bars, 30-39 four, 20-29 three, 15-19 two, under 15 one
	public void batteryBandsPickIcon() {
		startMain();
		int[] level = { 100, 40, 39, 30, 29, 20, 19, 15, 14, 0 };
		int[] icon = { R.drawable.five, R.drawable.five, R.drawable.four, R.drawable.four, R.drawable.three,
				R.drawable.three, R.drawable.two, R.drawable.two, R.drawable.one, R.drawable.one };
		for (int i = 0; i < level.length; i++) {
			main.getEle(String.valueOf(level[i]));
			assertEquals("level " + level[i], icon[i], icon(main));
		}
	}

	@Test // BluetoothClass: a dropped link gives 3 (no vibration unset), a failed connect 4 (saved row back to 1; a new tag a toast), an asked disconnect 0
	public void connectStatesReachTheScreen() throws Exception {
		startMain();
		List<Integer> states = new ArrayList<>();
		main.bluetoothClass.setBluetoothConnectible(new BluetoothClass.BluetoothConnectible() {
			public void ConnectState(int state, BluetoothDevice device) {
				states.add(state);
				main.ConnectState(state, device);
			}

			public void getRssi(BluetoothDevice device, int rssi) {
				main.getRssi(device, rssi);
			}
		});
		BluetoothDevice one = connect(this, TAG1).getDevice();
		change(one, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(TagJobsTest.vibrating());
		scan(one, -50);
		later(500);
		change(one, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(1, (int) main.bluetoothFragment.preserveAdapter.getList_state().get(0));
		shows(main.tv_state, R.string.disconnect);
		assertFalse(ShadowToast.showedToast(main.getString(R.string.disconnect)));
		scan(one, -50);
		later(500);
		acceptConnect(one, 50);
		main.bluetoothClass.disconnectBluetooth(one);
		change(one, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(1, (int) main.bluetoothFragment.preserveAdapter.getList_state().get(0));
		BluetoothDevice fresh = tag(TAG2, "iTAG two");
		main.findViewById(R.id.bt_bluetooth_search).performClick();
		later(150);
		scan(fresh, -50);
		ListView added = main.findViewById(R.id.lv_bluetooth_increase);
		shadowOf(added).populateItems();
		shadowOf(added).performItemClick(0);
		idle();
		change(fresh, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.disconnect)));
		assertEquals(1, main.bluetoothFragment.preserveAdapter.getCount());
		assertEquals(Arrays.asList(1, 3, 4, 1, 0, 4), states);
	}

	@Test // Query: checksum is the sum's low byte; mixed mode sends its brightness and RGB 76,150,28; spc and parameter are one-shot; unconnected sends nothing
	public void lampPacketBranches() throws Exception {
		startMain();
		BluetoothGatt gatt = connect(this, TAG1);
		Query q = Query.getInstance();
		q.processLamp(1, 40, 1, 2, 3);
		q.processLamp(2, 60);
		assertArrayEquals(packet(60, 40, 2, 76, 150, 28, 0, 0, 100), shadowOf(gatt).getLatestWrittenBytes());
		q.QueryInfo();
		assertArrayEquals(packet(60, 40, 2, 76, 150, 28, 0, 2, 102), shadowOf(gatt).getLatestWrittenBytes());
		q.processDefaultStartSpc();
		assertArrayEquals(packet(60, 40, 2, 76, 150, 28, 1, 0, 101), shadowOf(gatt).getLatestWrittenBytes());
		q.processWhiteLampBrightness(70);
		assertArrayEquals(packet(70, 40, 2, 76, 150, 28, 0, 0, 110), shadowOf(gatt).getLatestWrittenBytes());
		main.bluetoothClass.disconnectBluetooth(gatt.getDevice());
		change(gatt.getDevice(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		q.processLampRGB(9, 9, 9);
		assertArrayEquals(packet(70, 40, 2, 76, 150, 28, 0, 0, 110), shadowOf(gatt).getLatestWrittenBytes());
	}

	private static void change(BluetoothDevice device, int status, int state) {
		shadowOf(device).simulateGattConnectionChange(status, state);
		idle();
	}

	private void bands(IntConsumer reading, int[] rssi, int... labels) {
		for (int i = 0; i < rssi.length; i++) {
			reading.accept(rssi[i]);
			assertEquals("reading " + i, labels[i] == 0 ? "" : main.getString(labels[i]),
					main.tv_dis.getText().toString());
		}
	}
}
