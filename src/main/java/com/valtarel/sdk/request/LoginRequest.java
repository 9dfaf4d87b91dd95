/*
 * Sends login.m with the given customer id and user data. AppConfig takes custId only on a "000"
 * answer, so a refused or failed login keeps the previous id.
 */
package com.valtarel.sdk.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;

import org.json.JSONObject;

/**
 * login.m: ties the customer id to this device; stored once the server accepts it.
 */
public class LoginRequest extends BaseRequest {

	public LoginRequest(Context context) {
		super(context);
	}

	/**
	 * custId is final so the success callback stores the same value that was sent.
	 */
	public void requestLogin(final String custId, JSONObject userData, ResponseCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("custId", custId);
			params.put("userData", userData);

			send("login.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					AppConfig.setCustId(context, custId);
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}
}
