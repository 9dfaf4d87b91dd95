/*
 * Holds one broadcast PendingIntent for RestartReceiver and schedules or cancels it through
 * AlarmManager.
 */
package com.valtarel.sdk.push.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Repeating wake-up alarm that sends MQTT.START to RestartReceiver, so MQTTService connects again
 * every given number of seconds.
 */
public class KeepAliveAlarm {

	private final Context context;
	private final PendingIntent alarmIntent;

	public KeepAliveAlarm(Context context) {
		this.context = context;
		Intent intent = new Intent(context, RestartReceiver.class);
		intent.setAction("MQTT.START");
		// Request code 0 with the same target and action yields the same PendingIntent in every
		// instance, so stop on a new KeepAliveAlarm cancels an alarm that another instance
		// started.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void start(int seconds) {
		// Multiplying by 1000L keeps the math in long: 300 seconds gives 300000 ms, and the first
		// alarm fires 300000 ms from now.
		long interval = seconds * 1000L;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarmIntent);
	}

	public void stop() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent);
	}
}
