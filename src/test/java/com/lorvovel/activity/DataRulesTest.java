/*
 * Checks the two local stores through their public calls on the Robolectric application:
 * BluetoothSQLiteClass rows keyed by tag address, and GpsDB lost records read back as string maps.
 * Each test writes, reads back and deletes, and compares a whole row as one space-joined string so
 * that any changed field fails a single assertion.
 */
package com.lorvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lorvovel.entity.Bluetooth;
import com.lorvovel.helper.GpsDB;
import com.lorvovel.method.BluetoothSQLiteClass;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The stores the jobs rest on: saved tags and lost records. */
public class DataRulesTest extends AppTest {

	/**
	 * Both stores open against this one application context, so rows written in a test are the
	 * ones read back in the same test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The toux path is built from the address, so two rows for the same address also share that
	 * path; isLost is always "no" here.
	 */
	private static Bluetooth row(String mac, String name, String bound) {
		Bluetooth b = new Bluetooth();
		b.setName(name);
		b.setAddress(mac);
		b.setToux("/sdcard/DCIM/toux2/" + mac + ".jpg");
		b.setIsBind(bound);
		b.setIsLost("no");
		return b;
	}

	private static String text(Bluetooth b) {
		return b.getName() + " " + b.getAddress() + " " + b.getToux() + " " + b.getIsBind() + " " + b.getIsLost();
	}

	// Saved tags: one row per address, absent is null, update and delete by address, list in insert order.
	@Test
	public void savedTagRows() {
		BluetoothSQLiteClass db = new BluetoothSQLiteClass(ctx);
		assertNull(db.SelectBluetooth(TAG1));
		db.InsertBluetooth(row(TAG2, "B", "no"));
		db.InsertBluetooth(row(TAG1, "A", "no"));
		// A second insert for TAG1 must not add a row: the size check of 2 below only passes if
		// the same address still holds one row, whose fields the update then decides.
		db.InsertBluetooth(row(TAG1, "again", "no"));
		db.UpdateBluetooth(row(TAG1, "A2", "yes"));
		assertEquals(text(row(TAG1, "A2", "yes")), text(db.SelectBluetooth(TAG1)));
		List<Bluetooth> all = db.SelectBluetooth();
		assertEquals(2, all.size());
		assertEquals(TAG2, all.get(0).getAddress());
		assertEquals(TAG1, all.get(1).getAddress());
		db.DeleteBluetooth(TAG2);
		assertNull(db.SelectBluetooth(TAG2));
		assertEquals(1, db.SelectBluetooth().size());
	}

	// Lost records: added in order with every field, deleted by id.
	@Test
	public void lostRecords() {
		GpsDB.add(ctx, "iTAG", "Spot A", "2024-01-01 10:00:00", "11.5,41.5");
		GpsDB.add(ctx, "T+T", "Spot B", "2024-01-02 10:00:00", "12.5,42.5");
		List<Map<String, String>> all = GpsDB.getAll(ctx);
		assertEquals(2, all.size());
		Map<String, String> first = all.get(0);
		assertEquals("iTAG Spot A 2024-01-01 10:00:00 11.5,41.5",
				first.get("name") + " " + first.get("address") + " " + first.get("time") + " " + first.get("lonlat"));
		assertEquals("Spot B", all.get(1).get("address"));
		// The id comes back as a string inside each map from getAll, so the delete uses that value
		// rather than a list position.
		GpsDB.delete(ctx, first.get("id"));
		all = GpsDB.getAll(ctx);
		assertEquals(1, all.size());
		assertEquals("Spot B", all.get(0).get("address"));
	}
}
