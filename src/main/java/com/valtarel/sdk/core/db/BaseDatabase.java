/*
 * Builds one SQLiteOpenHelper per instance on the first call to any of the four data methods, and
 * routes the helper's create and upgrade hooks to the subclass. Every data method goes through
 * getDatabase, which is synchronized so two threads cannot build two helpers.
 */
package com.valtarel.sdk.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the SDK's SQLite stores. Subclasses set databaseName and version after super(context)
 * returns, so the database is opened on first use, not here. Failures go to onError and give null
 * (query) or -1 (insert, update, delete).
 */
public abstract class BaseDatabase {

	/**
	 * Read only when the helper is first built, so changing databaseName or version after the
	 * first data call has no effect on this instance.
	 */
	protected String databaseName;
	protected int version;

	private final Context context;
	private SQLiteOpenHelper helper;

	protected BaseDatabase(Context context) {
		this.context = context;
	}

	protected abstract void onDbCreate(SQLiteDatabase db);

	protected abstract void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract void onError(Exception e);

	/**
	 * getWritableDatabase may run onDbCreate or onDbUpgrade inside the open, so those hooks fire
	 * on whichever thread makes the first call.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context, databaseName, null, version) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					onDbCreate(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					onDbUpgrade(db, oldVersion, newVersion);
				}
			};
		}
		return helper.getWritableDatabase();
	}

	/**
	 * The caller owns the returned Cursor and must close it; null means the open or the query
	 * threw.
	 */
	protected Cursor query(String sql, String[] args) {
		try {
			return getDatabase().rawQuery(sql, args);
		} catch (Exception e) {
			onError(e);
			return null;
		}
	}

	protected long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return getDatabase().insert(table, nullColumnHack, values);
		} catch (Exception e) {
			onError(e);
			return -1;
		}
	}

	protected int update(String table, ContentValues values, String where, String[] args) {
		try {
			return getDatabase().update(table, values, where, args);
		} catch (Exception e) {
			onError(e);
			return -1;
		}
	}

	protected int delete(String table, String where, String[] args) {
		try {
			return getDatabase().delete(table, where, args);
		} catch (Exception e) {
			onError(e);
			return -1;
		}
	}
}
