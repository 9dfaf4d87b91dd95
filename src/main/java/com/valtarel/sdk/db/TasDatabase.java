/*
 * Separate lazily created SQLite helper with two key-value tables, TBL_EVENT and TBL_DATA_ID.
 * Callers use getInstance, then the event insert and query methods below.
 */
package com.valtarel.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarel.sdk.model.EventEntry;
import com.valtarel.sdk.core.db.BaseDatabase;
import com.valtarel.sdk.core.ApmsLog;

public class TasDatabase extends BaseDatabase {

	private static TasDatabase instance;

	/**
	 * The first call creates the instance; later calls return it regardless of the context passed.
	 */
	public static TasDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new TasDatabase(context);
		}
		return instance;
	}

	private TasDatabase(Context context) {
		super(context);

		// Raising version makes onDbUpgrade drop both tables and create them again.
		databaseName = "tas_1.0.db";
		version = 1;

	}

	@Override
	protected void onDbCreate(SQLiteDatabase db) {
		ApmsLog.info("onDBCreate");

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE TBL_EVENT( _id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, VALUE TEXT );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_DATA_ID( KEY TEXT, VALUE TEXT );");

		db.execSQL(sb.toString());

	}

	@Override
	protected void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ApmsLog.info("onUpgrade:Upgrading database from version " + oldVersion
				+ " to " + newVersion);

		// Dropping with IF EXISTS lets the rebuild succeed even when a table is already absent;
		// all stored rows are lost.
		db.execSQL("DROP TABLE IF EXISTS TBL_EVENT");
		db.execSQL("DROP TABLE IF EXISTS TBL_DATA_ID");

		onDbCreate(db);
	}

	@Override
	protected void onError(Exception e) {
		ApmsLog.error("printError:" + e.getMessage());
		e.printStackTrace();
	}

	public Cursor getAllEvents() {
		// No ORDER BY is given, so row order is up to SQLite; the caller closes the returned
		// cursor.
		return query("SELECT * FROM TBL_EVENT",null);
	}

	public long insertEvent(EventEntry event) {
		ContentValues values = new ContentValues();
		// Only KEY and VALUE are set; _id is assigned by AUTOINCREMENT.
		values.put("KEY", event.key);
		values.put("VALUE", event.value);

		return insertEventValues(values);
	}

	public long insertEventValues(ContentValues values) {
		return insert("TBL_EVENT", null, values);
	}

}
