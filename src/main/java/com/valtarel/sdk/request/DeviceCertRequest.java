/*
 * Gathers app, device and push-token details and posts them as deviceCert.m. On "000" it stores
 * the answered values in AppConfig before the caller's callback runs.
 */
package com.valtarel.sdk.request;

import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DeviceUtil;
import com.valtarel.sdk.push.GetFCMInstanceID;
import com.valtarel.sdk.push.mqtt.RestartReceiver;

import org.json.JSONObject;

/**
 * deviceCert.m: registers the app and device with the API server, which answers the appUserId and
 * encKey that every later request uses. Starts MQTT when mqtt_flag is "Y".
 */
public class DeviceCertRequest extends BaseRequest {

	public DeviceCertRequest(Context context) {
		super(context);
	}

	public void requestDeviceCert(JSONObject userData, ResponseCallback callback) {
		try {
			// A null token leaves the registration id already stored in AppConfig, which pushToken
			// then sends.
			String token = GetFCMInstanceID.fetchToken();
			if (token != null) {
				AppConfig.setRegistrationId(context, token);
			}

			JSONObject params = new JSONObject();
			params.put("appKey", AppConfig.getAppKey(context));
			params.put("uuid", DeviceUtil.getDeviceUuid(context));
			params.put("pushToken", AppConfig.getRegistrationId(context));
			params.put("custId", AppConfig.getCustId(context));
			params.put("os", "A");
			params.put("osVer", DeviceUtil.getOsVersion());
			params.put("appVer", DeviceUtil.getAppVersion(context));
			params.put("device", DeviceUtil.getDeviceModel());
			params.put("userData", userData);

			send("deviceCert.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					// optString gives "" when the answer lacks a field, so a "000" without
					// appUserId or encKey overwrites the stored value with an empty string.
					AppConfig.setAppUserId(context, json.optString("appUserId"));
					AppConfig.setEncKey(context, json.optString("encKey"));

					// mqtt_flag is read after the new values are stored. The broadcast carries the
					// same MQTT.START action that KeepAliveAlarm sends to RestartReceiver.
					if ("Y".equals(AppConfig.getMqttFlag(context))) {
						Intent intent = new Intent(context, RestartReceiver.class);
						intent.setAction("MQTT.START");
						context.sendBroadcast(intent);
					}
				}
			}, callback);
		} catch (Exception e) {
			// Reached when fetching the token or building params throws; the callback is then
			// never called.
			ApmsLog.error(e.getMessage());
		}
	}
}
