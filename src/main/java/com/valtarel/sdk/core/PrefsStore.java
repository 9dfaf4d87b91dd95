/*
 * Wraps the "pref_pms" shared preferences file with typed getters and setters. One editor is
 * created in the constructor and reused, and each save commits at once, so the value is written
 * before the save returns.
 */
package com.valtarel.sdk.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefsStore {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	@SuppressLint("CommitPrefEdits")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PrefsStore(Context context) {
		// MODE_MULTI_PROCESS asks the platform to reload the file when other processes change it.
		prefs = context.getSharedPreferences("pref_pms", Context.MODE_MULTI_PROCESS);

		editor = prefs.edit();
	}

	public void saveString(String key, String value) {
		try {
			editor.putString(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();
	}

	public String getString(String key) {
		try {
			return prefs.getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public void saveInt(String key, int value) {
		try {
			editor.putInt(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();
	}

	public int getInt(String key) {
		try {
			// Missing int and long keys read as -1, so a stored -1 can't be told apart from
			// absence.
			return prefs.getInt(key, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public Long getLong(String key) {
		try {
			return prefs.getLong(key, -1L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1L;
	}

	public double getDouble(String key) {
		try {
			// Doubles are kept as text: a missing key parses "0" to 0.0, while unparsable text
			// returns -1.
			return Double.parseDouble(prefs.getString(key, "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public void saveDouble(String key, double value) {
		try {
			editor.putString(key, value + "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();
	}
}
