/*
 * Manages the device's Firebase token and sends messages upstream. A token refresh persists the
 * new token under "registration_id". fetchToken reads the token directly and yields null on
 * failure. sendUpstreamMessage rebuilds the received push fields into short-keyed JSON and sends
 * it to the project's GCM address with a current timestamp.
 */
package com.valtarel.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.DateUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFCMInstanceID extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // The token is read twice, once to store it and once to log it.
        DbKeyStore.putKey(this, "registration_id", FirebaseInstanceId.getInstance().getToken());

        ApmsLog.info("Device registered, registration ID = " + FirebaseInstanceId.getInstance().getToken());
    }

    public static String fetchToken() {

        String token = null;

        try {
            // getToken returns null until a token exists, so callers see null both then and after
            // an exception.
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            ApmsLog.error(e.getMessage());
        }

        ApmsLog.info("GetToken = " + token);
        return token;
    }

    public static void sendUpstreamMessage(Context context, String message_id, Intent intent) {

        ApmsLog.error("upStreamMsg() message_id = " + message_id);

        PushMessage msg = new PushMessage(intent.getExtras());

        JSONObject jsonObj = new JSONObject();
        // A JSONException is only logged, so the message is still sent with whatever keys were
        // added before the failure.
        try {

            jsonObj.put("i", msg.msgId);
            jsonObj.put("notiTitle", msg.notiTitle);
            jsonObj.put("notiMsg", msg.notiMsg);
            jsonObj.put("notiImg", msg.notiImg);
            jsonObj.put("message", msg.message);
            jsonObj.put("sound", msg.sound);
            jsonObj.put("t", msg.msgType);
            jsonObj.put("d", msg.data);

        } catch (JSONException e) {
            ApmsLog.error(e.getMessage());
        }

        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // The upstream address is the project id plus the GCM host. setTtl is in seconds, so the
        // message expires after ten minutes undelivered.
        fm.send(new RemoteMessage.Builder(AppConfig.getGcmProjectId(context) + "@gcm.googleapis.com")
                .setMessageId(message_id)
                .setMessageType("upStream")
                .addData("data", jsonObj.toString())
                .addData("res_date", DateUtil.getCurrentDateTime())
                .setTtl(600)
                .build());

    }
}
