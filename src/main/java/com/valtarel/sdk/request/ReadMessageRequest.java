/*
 * Sends readMsg.m with the caller's array under "reads". On "000" it marks each listed msgId read
 * in the local database.
 */
package com.valtarel.sdk.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * readMsg.m: reports the messages in msgIds ({msgId, workday} each) as read, and marks them read.
 */
public class ReadMessageRequest extends BaseRequest {

	public ReadMessageRequest(Context context) {
		super(context);
	}

	public void requestReadMessage(final JSONArray msgIds, ResponseCallback callback) {
		try {
			JSONObject params = new JSONObject();
			params.put("reads", msgIds);

			send("readMsg.m", params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					// The same array object that was sent is walked here. Entries that are not
					// JSON objects are skipped, and one that lacks msgId passes "" to
					// markMessageRead.
					for (int i = 0; i < msgIds.length(); i++) {
						JSONObject read = msgIds.optJSONObject(i);
						if (read != null) {
							database.markMessageRead(read.optString("msgId"));
						}
					}
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}
}
