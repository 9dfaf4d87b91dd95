/*
 * Fetches a user's settings with getConfig.m. Only when BaseRequest.send sees the answer code
 * "000" does the answer JSON go to SetConfigRequest.storeConfig, before the caller's callback
 * runs. With any other code the stored flags stay as they were.
 */
package com.valtarel.sdk.api.request;

import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.request.BaseRequest;
import com.valtarel.sdk.request.SetConfigRequest;

import org.json.JSONObject;

/**
 * getConfig.m: asks the server for a user's settings and keeps what comes back under the keys
 * setConfig writes.
 */
public class ConfigRequest extends BaseRequest {

    public ConfigRequest(Context context) {
        super(context);
    }

    public void request(String userId, ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("appUserId", userId);

            send("getConfig.m", params, new ResponseCallback() {
                @Override
                public void response(String code, JSONObject json) {
                    SetConfigRequest.storeConfig(context, json);
                }
            }, callback);
        } catch (Exception e) {
            // An exception here is only logged, and the caller's callback is then never called.
            ApmsLog.error(e.getMessage());
        }
    }
}
