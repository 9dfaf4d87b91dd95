/*
 * Starts MQTTService for any broadcast that has a non-null action; the "MQTT.START" and
 * "MQTT.FORCE_START" actions change only the log line.
 */
package com.valtarel.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valtarel.sdk.core.ApmsLog;

public class RestartReceiver extends BroadcastReceiver {

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (intent != null) {
			ApmsLog.debug("MQTT", "RestartReceiver " + intent);
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("MQTT.START")) {
					ApmsLog.debug("MQTT", "DeviceCert->RestartReceiver->MQTTService");
				} else if (action.equals("MQTT.FORCE_START")) {
					ApmsLog.debug("MQTT", "PushReceiver->RestartReceiver->MQTTService");
				}

				Intent serviceIntent = new Intent(context, MQTTService.class);

				// On Android 8+ the service is started with startForegroundService, so it must
				// call startForeground, which MQTTService does in onCreate.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(serviceIntent);
				} else {
					context.startService(serviceIntent);
				}
			} else {
				ApmsLog.debug("MQTT", "RestartReceiver intent action is null");
			}
		} else {
			ApmsLog.debug("MQTT", "RestartReceiver intent is null");
		}
	}
}
