/*
 * Sends logout.m with the customer id stored at call time, and on a "000" answer sets the stored
 * id to the empty string. Any other code leaves the stored id in place, so a failed logout can be
 * repeated with the same id.
 */
package com.valtarel.sdk.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;

import org.json.JSONObject;

/**
 * logout.m: unties the stored customer id from this device and clears it.
 */
public class LogoutRequest extends BaseRequest {

	public LogoutRequest(Context context) {
		super(context);
	}

	public void requestLogout(ResponseCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("custId", AppConfig.getCustId(context));

			send("logout.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					AppConfig.setCustId(context, "");
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}
}
