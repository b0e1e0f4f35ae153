/*
 * Singleton that manages BLE tags: a timed LE scan, one GATT connection per address, notifications
 * from a key characteristic, battery and RSSI reads, and writes to the alert characteristic. Scan
 * results go to the BluetoothSearchible listener; connection states and RSSI go to the
 * BluetoothConnectible listener; key data, battery level and RSSI go to Feedback's current
 * receiver. gattMap holds an entry from connectBluetooth until lost closes it, and device chooses
 * which connection getRssi, readEle and sendData act on. Initialize must run before
 * getBluetoothClass returns anything but null.
 */
package com.lorvovel.sdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// BLE link to the tags: LE scan, several GATT connections, alert writes, RSSI, battery and button notifications.
// Every callback reaches the app on the main thread; the state below is changed on the main thread only.
@SuppressWarnings("deprecation")
public class BluetoothClass {
	/**
	 * The delay in milliseconds before searchEnd runs, so each scan lasts 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000; // 搜索时长
	/**
	 * Each id is a 16-bit value expanded by uuid() into the standard Bluetooth base UUID.
	 */
	private static final UUID SERVICE_KEY = uuid(0xFFE0), CHAR_KEY = uuid(0xFFE1), CCC = uuid(0x2902);
	private static final UUID SERVICE_ALERT = uuid(0x1802), CHAR_ALERT = uuid(0x2A06);
	private static final UUID SERVICE_BATTERY = uuid(0x180F), CHAR_BATTERY = uuid(0x2A19);

	private static BluetoothClass bluetoothClass = null;

	public BluetoothAdapter bluetoothAdapter;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothConnectible bluetoothConnectible;
	private BluetoothSearchible bluetoothSearchible;

	/**
	 * A concurrent map because currentGatt reads it from getRssi, which may run on a timer thread.
	 */
	private final Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>(); // 地址 -> 连接
	private final Map<BluetoothDevice, Integer> connectedStateMap = new HashMap<>(); // 0 断开, 1 已连接, 2 连接中
	private final Set<String> disconnectAsked = new HashSet<>(); // 应用要求断开的地址
	/**
	 * Volatile so that a getRssi call on another thread sees the latest setDevice.
	 */
	private volatile BluetoothDevice device; // 当前设备
	/**
	 * Set to 1 when any connection finishes service discovery, reset to 0 in lost only for the
	 * current device, and recomputed by setDevice.
	 */
	private int bluetoothConnectedState;
	private boolean connectedAll;

	private BluetoothClass(Context context) {
		// Keeps the application context, which outlives any activity passed in.
		this.context = context.getApplicationContext();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static BluetoothClass Initialize(Context context) {
		// Later calls return the first instance and ignore their context.
		if (bluetoothClass == null) {
			bluetoothClass = new BluetoothClass(context);
		}
		return bluetoothClass;
	}

	public static BluetoothClass getBluetoothClass() {
		return bluetoothClass;
	}

	private static UUID uuid(int shortUuid) {
		// Inserts the four hex digits into the base UUID; 0x2902, for example, gives
		// 00002902-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	public void setBluetoothConnectible(BluetoothConnectible bluetoothConnectible) {
		this.bluetoothConnectible = bluetoothConnectible;
	}

	public void setBluetoothSearchible(BluetoothSearchible bluetoothSearchible) {
		this.bluetoothSearchible = bluetoothSearchible;
	}

	public boolean isBluetoothOpen() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	//---------------- 搜索
	private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> handler.post(() -> {
		// One call per advertisement received, with no filtering here, so the same device can
		// arrive many times.
		if (bluetoothSearchible != null) {
			bluetoothSearchible.BluetoothDevices(device, rssi);
		}
	});

	// 搜索时间到: 停止并通知 -1
	private final Runnable searchEnd = () -> {
		// Stops the scan and reports -1 once the window has passed.
		bluetoothAdapter.stopLeScan(leScanCallback);
		if (bluetoothSearchible != null) {
			bluetoothSearchible.SearchState(-1);
		}
	};

	// 开始搜索, 重新调用则重新计时
	public void searchBluetooth() {
		// Cancelling the pending end and the running scan first restarts the window: a call at 7 s
		// ends the scan at 17 s, not at 10 s.
		handler.removeCallbacks(searchEnd);
		bluetoothAdapter.stopLeScan(leScanCallback);
		bluetoothAdapter.startLeScan(leScanCallback);
		handler.postDelayed(searchEnd, SCAN_PERIOD);
	}

	public void stopSearchBluetooth() {
		// Removing searchEnd also means no SearchState(-1) is sent for a scan stopped this way.
		handler.removeCallbacks(searchEnd);
		bluetoothAdapter.stopLeScan(leScanCallback);
	}

	//---------------- 连接
	// 已在连接中或已连接的设备不再重复连接
	public void connectBluetooth(BluetoothDevice device) {
		// gattMap gets its entry right away, so this check covers devices both connecting and
		// connected; the entry leaves only in lost.
		if (gattMap.containsKey(device.getAddress())) {
			return;
		}
		// Clears an old disconnect request so that a later drop of this new connection is reported
		// as 3 or 4, not 0.
		disconnectAsked.remove(device.getAddress());
		connectedStateMap.put(device, 2);
		// autoConnect false makes a direct attempt; the result arrives in onConnectionStateChange.
		gattMap.put(device.getAddress(), device.connectGatt(context, false, gattCallback));
	}

	public void disconnectBluetooth() {
		// disconnect only asks; entries leave gattMap later in lost, on the main thread.
		for (BluetoothGatt gatt : gattMap.values()) {
			disconnectBluetooth(gatt.getDevice());
		}
	}

	public void disconnectBluetooth(BluetoothDevice device) {
		BluetoothGatt gatt = gattMap.get(device.getAddress());
		if (gatt != null) {
			// Marked before disconnecting so that lost reports state 0 for this drop.
			disconnectAsked.add(device.getAddress());
			gatt.disconnect();
		}
	}

	// GATT 回调都转到主线程
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			handler.post(() -> {
				// Drops callbacks from a gatt that lost already closed, or that a newer
				// connectGatt replaced, so they cannot close the live connection.
				if (gattMap.get(gatt.getDevice().getAddress()) != gatt) {
					return; // 已关闭或已处理的连接
				}
				// The link counts as connected only after service discovery, in
				// onServicesDiscovered.
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
					lost(gatt);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			handler.post(() -> {
				// The key notification is requested before state 1 is reported; the discovery
				// status is not checked.
				enableKeyNotification(gatt);
				connectedStateMap.put(gatt.getDevice(), 1);
				bluetoothConnectedState = 1;
				if (bluetoothConnectible != null) {
					bluetoothConnectible.ConnectState(1, gatt.getDevice());
				}
			});
		}

		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
			handler.post(() -> {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					return;
				}
				// The same RSSI goes both to Feedback's receiver and to the connection listener.
				if (feedbackible() != null) {
					feedbackible().getrssi(rssi);
				}
				if (bluetoothConnectible != null) {
					bluetoothConnectible.getRssi(gatt.getDevice(), rssi);
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only a successful battery read of at least one byte is passed on; the byte is masked
			// to 0–255, so a stored -1 is sent as "255".
			final byte[] value = characteristic.getValue();
			if (status == BluetoothGatt.GATT_SUCCESS && CHAR_BATTERY.equals(characteristic.getUuid())
					&& value != null && value.length > 0) {
				handler.post(() -> {
					if (feedbackible() != null) {
						feedbackible().getEle(String.valueOf(value[0] & 0xFF));
					}
				});
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			if (CHAR_KEY.equals(characteristic.getUuid()) && value != null && value.length > 0) {
				// Cloned before posting so the main-thread code gets this notification's bytes
				// even if a later notification overwrites the characteristic's value.
				final byte[] data = value.clone();
				handler.post(() -> {
					if (feedbackible() != null) {
						feedbackible().sendData(data, gatt.getDevice());
					}
				});
			}
		}
	};

	private static Feedback.Feedbackible feedbackible() {
		return Feedback.getInstance().getFeedbackible();
	}

	// 取服务中的特征, 没有则 null
	private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
		// A null gatt or a missing service gives null, so callers with no connection do nothing.
		BluetoothGattService s = gatt == null ? null : gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	// 打开按键通知 0xFFE0/0xFFE1
	private void enableKeyNotification(BluetoothGatt gatt) {
		BluetoothGattCharacteristic characteristic = find(gatt, SERVICE_KEY, CHAR_KEY);
		if (characteristic == null) {
			return;
		}
		// Turns on delivery in the local stack; writing the CCC descriptor below asks the tag
		// itself to send notifications.
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	// 断开: 应用要求 0, 连接后失去 3, 未连接上 4
	private void lost(BluetoothGatt gatt) {
		BluetoothDevice device = gatt.getDevice();
		String address = device.getAddress();
		// After closing and removing, the gattMap check in onConnectionStateChange drops late
		// events, and connectBluetooth may connect this address again.
		gatt.close();
		gattMap.remove(address);
		Integer old = connectedStateMap.put(device, 0);
		// A requested disconnect always gives 0. Otherwise a drop after discovery (old state 1)
		// gives 3, and a failed attempt (old state 2) gives 4.
		int state = disconnectAsked.remove(address) ? 0 : (old != null && old == 1 ? 3 : 4);
		// Only a drop of the current device resets the shared connected state.
		if (device.equals(this.device)) {
			bluetoothConnectedState = 0;
		}
		if (bluetoothConnectible != null) {
			bluetoothConnectible.ConnectState(state, device);
		}
	}

	//---------------- 当前设备的读写
	private BluetoothGatt currentGatt() {
		// The volatile field is read once so that the null check and the lookup use the same
		// device.
		BluetoothDevice current = device;
		return current == null ? null : gattMap.get(current.getAddress());
	}

	// 读当前设备信号强度 (可在定时器线程调用)
	public void getRssi() {
		BluetoothGatt gatt = currentGatt();
		if (gatt != null) {
			gatt.readRemoteRssi();
		}
	}

	// 读当前设备电量
	public void readEle() {
		BluetoothGatt gatt = currentGatt();
		BluetoothGattCharacteristic characteristic = find(gatt, SERVICE_BATTERY, CHAR_BATTERY);
		// Null when there is no current connection or the tag has no battery service, in which
		// case nothing is read.
		if (characteristic != null) {
			gatt.readCharacteristic(characteristic);
		}
	}

	// 写当前设备 (0 停止, 2 响铃)
	public void sendData(byte[] data) {
		BluetoothGatt gatt = currentGatt();
		if (gatt != null) {
			// sendData1 looks the connection up again by the same address.
			sendData1(data, gatt.getDevice());
		}
	}

	// 写指定设备
	public void sendData1(byte[] data, BluetoothDevice device) {
		BluetoothGatt gatt = gattMap.get(device.getAddress());
		BluetoothGattCharacteristic characteristic = find(gatt, SERVICE_ALERT, CHAR_ALERT);
		if (characteristic != null) {
			characteristic.setValue(data);
			// A no-response write, so no confirmation comes back for it.
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			gatt.writeCharacteristic(characteristic);
		}
	}

	//---------------- 状态
	public BluetoothDevice getDevice() {
		return device;
	}

	// 设为当前设备, 连接状态取自该设备
	public void setDevice(BluetoothDevice device) {
		this.device = device;
		// Any state other than 1 gives 0: connecting (2), dropped, or never seen.
		Integer state = device == null ? null : connectedStateMap.get(device);
		bluetoothConnectedState = state != null && state == 1 ? 1 : 0;
	}

	public int getBluetoothConnectedState() {
		return bluetoothConnectedState;
	}

	/**
	 * The value holds until the next setDevice, service discovery, or lost for the current device.
	 */
	public void setBluetoothConnectedState(int bluetoothConnectedState) {
		this.bluetoothConnectedState = bluetoothConnectedState;
	}

	/**
	 * Returns the live map itself, so callers see later changes and can alter its entries.
	 */
	public Map<BluetoothDevice, Integer> getConnectedStateMap() {
		return connectedStateMap;
	}

	public boolean isConnectedAll() {
		return connectedAll;
	}

	/**
	 * connectedAll is only stored and returned here.
	 */
	public void setConnectedAll(boolean connectedAll) {
		this.connectedAll = connectedAll;
	}

	public interface BluetoothConnectible {
		// 0 断开, 1 已连接, 2 连接中, 3 连接丢失, 4 连接失败
		void ConnectState(int state, BluetoothDevice device);
		/**
		 * Called on the main thread for each successful RSSI read of any connected device.
		 */
		void getRssi(BluetoothDevice device, int rssi);
	}

	public interface BluetoothSearchible {
		/**
		 * Called on the main thread for each advertisement seen during a scan.
		 */
		void BluetoothDevices(BluetoothDevice device, int rssi);
		// -1 搜索结束
		void SearchState(int state);
	}
}
