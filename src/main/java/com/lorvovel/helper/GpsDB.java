/*
 * Stores lost-location records in the gps table of gps.db. Each static method creates its own
 * helper on the given context, does one insert, query or delete, and closes it, so callers never
 * hold a connection. Records come back as string maps keyed id, name, address, time and lonlat.
 */
package com.lorvovel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 丢失记录: where and when a tag was lost.
 */
public class GpsDB extends SQLiteOpenHelper {

	private static final String TABLE = "gps";

	/**
	 * Private, so instances exist only inside the static methods.
	 */
	private GpsDB(Context context) {
		super(context, "gps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT, address TEXT, time TEXT, lonlat TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// lonlat: "longitude,latitude"
	public static void add(Context context, String name, String address,
			String time, String lonlat) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("address", address);
		values.put("time", time);
		values.put("lonlat", lonlat);
		GpsDB db = new GpsDB(context);
		// The new row id that insert returns is dropped.
		db.getWritableDatabase().insert(TABLE, null, values);
		db.close();
	}

	// every record, oldest first; keys: id, name, address, time, lonlat
	public static List<Map<String, String>> getAll(Context context) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		GpsDB db = new GpsDB(context);
		Cursor cursor = db.getReadableDatabase().query(TABLE, null, null, null,
				null, null, "_id");
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// _id is read as a string so that delete can take it back as its where argument.
			map.put("id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("name", cursor.getString(cursor.getColumnIndex("name")));
			map.put("address", cursor.getString(cursor.getColumnIndex("address")));
			map.put("time", cursor.getString(cursor.getColumnIndex("time")));
			map.put("lonlat", cursor.getString(cursor.getColumnIndex("lonlat")));
			list.add(map);
		}
		cursor.close();
		db.close();
		return list;
	}

	public static void delete(Context context, String id) {
		GpsDB db = new GpsDB(context);
		// An id with no matching row deletes nothing and raises no error.
		db.getWritableDatabase().delete(TABLE, "_id=?", new String[] { id });
		db.close();
	}
}
