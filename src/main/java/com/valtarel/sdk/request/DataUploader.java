package com.valtarel.sdk.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * collectLog.m: sends today's API ("A") and private ("P") logs and deletes them once the server
 * accepts them. The callback runs whatever the answer.
 */
public class DataUploader extends BaseRequest {

	public DataUploader(Context context) {
		super(context);
	}

	public void upload(ResponseCallback callback) {
		final String today = DateUtil.getCurrentDate();
		try {
			JSONObject params = new JSONObject();
			params.put("apiLogs", toJsonArray(database.getLogs("A", today), new ArrayList<String>()));
			params.put("privateLogs", toJsonArray(database.getLogs("P", today), new ArrayList<String>()));

			send("collectLog.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					database.deleteLogsByDate(today);
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}
}
