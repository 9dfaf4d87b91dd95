/*
 * Reads string settings from the bundled apms.properties asset. Every getValue call reloads the
 * whole file under the class lock, so edits are not cached, and missing or empty keys come back as
 * empty strings.
 */
package com.valtarel.sdk.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetConfig {
	private static Properties properties;

	private static void loadProperties(Context context) {
		try {
			properties = new Properties();
			InputStream inputStream = context.getAssets().open("apms.properties");

			properties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized String getValue(Context context, String name) {
		loadProperties(context);
		String value = properties.getProperty(name);

		if(StringUtils.isEmpty(value)) {
			value = "";
		}

		return value;
	}
}
