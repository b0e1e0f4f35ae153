/*
 * Stores saved tags in the bluetooth table of bluetooth.db and converts rows to and from Bluetooth
 * objects. values and read map between a Bluetooth and its five text columns. Every lookup, update
 * and delete matches on address, which the table keeps unique. One helper instance serves all
 * calls, and these methods leave its database open.
 */
package com.lorvovel.method;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvovel.entity.Bluetooth;

/**
 * 数据库: the saved tags, one row per address.
 */
public class BluetoothSQLiteClass extends SQLiteOpenHelper {

	private static final String TABLE = "bluetooth";

	public BluetoothSQLiteClass(Context context) {
		super(context, "bluetooth.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE on address makes a second insert of a saved address fail instead of adding a
		// duplicate row.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT, address TEXT UNIQUE, toux TEXT, isBind TEXT, isLost TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Nulls in the object are stored as NULL columns and come back through read as null.
	 */
	private ContentValues values(Bluetooth bluetooth) {
		ContentValues values = new ContentValues();
		values.put("name", bluetooth.getName());
		values.put("address", bluetooth.getAddress());
		values.put("toux", bluetooth.getToux());
		values.put("isBind", bluetooth.getIsBind());
		values.put("isLost", bluetooth.getIsLost());
		return values;
	}

	private Bluetooth read(Cursor cursor) {
		Bluetooth bluetooth = new Bluetooth();
		bluetooth.setName(cursor.getString(cursor.getColumnIndex("name")));
		bluetooth.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		bluetooth.setToux(cursor.getString(cursor.getColumnIndex("toux")));
		bluetooth.setIsBind(cursor.getString(cursor.getColumnIndex("isBind")));
		bluetooth.setIsLost(cursor.getString(cursor.getColumnIndex("isLost")));
		return bluetooth;
	}

	// null when the address is not saved
	public Bluetooth SelectBluetooth(String address) {
		Cursor cursor = getReadableDatabase().query(TABLE, null, "address=?",
				new String[] { address }, null, null, null);
		try {
			// At most one row can match, because the address is unique.
			return cursor.moveToFirst() ? read(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	// all saved tags, in the order they were added
	public List<Bluetooth> SelectBluetooth() {
		List<Bluetooth> list = new ArrayList<Bluetooth>();
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null,
				null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				list.add(read(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void InsertBluetooth(Bluetooth bluetooth) {
		// SQLiteDatabase.insert reports a constraint failure as -1 rather than throwing, and that
		// result is dropped, so inserting an already saved address leaves the old row as it was.
		getWritableDatabase().insert(TABLE, null, values(bluetooth));
	}

	public void UpdateBluetooth(Bluetooth bluetooth) {
		// Rewrites all five columns of the row with this address; an address with no row changes
		// nothing.
		getWritableDatabase().update(TABLE, values(bluetooth), "address=?",
				new String[] { bluetooth.getAddress() });
	}

	public void DeleteBluetooth(String address) {
		getWritableDatabase().delete(TABLE, "address=?", new String[] { address });
	}
}
