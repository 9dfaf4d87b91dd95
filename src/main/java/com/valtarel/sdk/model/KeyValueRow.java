/*
 * A key and value pair; the Cursor constructor reads KEY and VALUE from the cursor's current row.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

/**
 * One TBL_DATA row.
 */
public class KeyValueRow {
	public String key;
	public String value;

	public KeyValueRow() {
	}

	public KeyValueRow(Cursor c) {
		key = c.getString(c.getColumnIndexOrThrow("KEY"));
		value = c.getString(c.getColumnIndexOrThrow("VALUE"));
	}
}
