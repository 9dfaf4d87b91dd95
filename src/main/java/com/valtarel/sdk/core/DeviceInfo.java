/*
 * Static helpers that gather identifying values for the SDK: the channel key, server URL and image
 * name from the asset settings, plus the carrier name, locale and a random per-process id.
 */
package com.valtarel.sdk.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static String uuid;

	public static String getChannelKey(Context context) {
		try {
			// When the asset has no channel key, the value DbKeyStore holds under the same name is
			// used instead; any exception yields an empty string.
			String key = AssetConfig.getValue(context, "tas_channel_key");
			if(StringUtils.isEmpty(key)) {
				key = DbKeyStore.getKey(context, "tas_channel_key");
			}

			return key;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getServerUrl(Context context) {
		try {
			String serverUrl = AssetConfig.getValue(context, "tas_server_url");
			if(serverUrl == null || serverUrl.equals("")) {
				serverUrl = "";
			}

			return serverUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getImageName(Context context) {

		try {
			String filename = AssetConfig.getValue(context, "tas_image_name");
			if(filename == null || filename.equals("")) {
				filename = "";
			}

			return filename;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getOperatorName(Context context) {
		String name = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		if( name == null ) name = "none";
		return name;
	}

	public static String getLocale(Context context) {
		Locale loc = context.getResources().getConfiguration().locale;
		String country = loc.getCountry();

		// An English US locale gives "en-US"; an empty country still keeps the dash, as in "en-".
		return loc.getLanguage()+"-"+country; // language-country
	}

	public static String getUuid() {
		// Generated once and kept only in memory, so a new process gets a different id.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}
}
