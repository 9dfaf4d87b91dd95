package com.valtarel.sdk.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DbKeyStore;

import org.json.JSONObject;

/**
 * setConfig.m: the user's message, notification and marketing consent and quiet hours (etqStart
 * to etqEnd, as HHmm); kept in DbKeyStore once the server accepts them.
 */
public class SetConfigRequest extends BaseRequest {

	public SetConfigRequest(Context context) {
		super(context);
	}

	public void requestSetConfig(String msgFlag, String notiFlag, String mktFlag, String etqStart, String etqEnd, ResponseCallback callback) {
		try {
			final JSONObject params = new JSONObject();
			params.put("msgFlag", msgFlag);
			params.put("notiFlag", notiFlag);
			params.put("mktFlag", mktFlag);
			params.put("etqStart", etqStart);
			params.put("etqEnd", etqEnd);

			send("setConfig.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					storeConfig(context, params);
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}

	/**
	 * Keeps the flags of config under the keys PushReceiver and ApiRequester read.
	 */
	public static void storeConfig(Context context, JSONObject config) {
		DbKeyStore.putKey(context, "msg_flag", config.optString("msgFlag"));
		DbKeyStore.putKey(context, "noti_flag", config.optString("notiFlag"));
		DbKeyStore.putKey(context, "mkt_flag", config.optString("mktFlag"));
		DbKeyStore.putKey(context, "etq_start", config.optString("etqStart"));
		DbKeyStore.putKey(context, "etq_end", config.optString("etqEnd"));
	}
}
