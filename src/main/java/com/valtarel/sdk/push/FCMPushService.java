/*
 * Receives Firebase data messages and forwards only those whose sender matches the configured
 * project id. A match is repackaged as a broadcast to PushReceiver shaped like a C2DM receive
 * intent, carrying the data map as a JSON string under the MQTT message extra plus the message id.
 * The send callbacks only log, then defer to the base class.
 */
package com.valtarel.sdk.push;

import android.content.Intent;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.ApmsLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FCMPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            ApmsLog.info("FCM OnMessageReceived From : " + remoteMessage.getFrom());

            ApmsLog.info("Message data payload: " + remoteMessage.getData());

            // Calling equals on the configured id means a null id throws inside the try block and
            // is only logged.
            if (AppConfig.getGcmProjectId(this).equals(remoteMessage.getFrom())) {

                Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.addCategory(getApplication().getPackageName());

                // The data map becomes one JSON object; for example, {title=Hi} becomes
                // {"title":"Hi"}.
                JSONObject messageObj = new JSONObject(remoteMessage.getData());
                intent.putExtra("org.mosquitto.android.mqtt.MSG", messageObj.toString());
                intent.putExtra("message_id", remoteMessage.getMessageId());

                sendBroadcast(intent);

            } else {
                ApmsLog.error("No Match SenderID");
            }

        } catch (Exception e) {
            // Any failure in building or sending the broadcast ends here, and the message is
            // dropped.
            ApmsLog.error(e.getMessage());
        }
    }

    @Override
    public void onMessageSent(String msgId) {

        ApmsLog.error("onMessageSent() " + msgId);

        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        ApmsLog.error("onSendError() " + msgId + ", " + exception.toString());

        super.onSendError(msgId, exception);
    }
}
