/*
 * Runs a background service that uploads stored tracking data, either at once or on a repeating
 * alarm. Callers send SENDER.START or SENDER.STOP through startSender and stopSender.
 * onStartCommand turns START into registerAlarm and STOP into uploadData, unless the stored
 * immediately_sender key is "Y", in which case every command uploads. registerAlarm arms a
 * one-shot wake-up alarm whose broadcast reaches the inner AlarmReceiver, which calls
 * sendPendingData; that sends visit, cart and purchase rows and arms the next alarm, forming a
 * chain. A finished upload cancels the alarm and stops the service.
 */
package com.valtarel.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.request.CartRequest;
import com.valtarel.sdk.request.DataUploader;
import com.valtarel.sdk.request.PurchaseSender;
import com.valtarel.sdk.request.VisitSender;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.db.PmsDatabase;

import org.json.JSONObject;

public class DataSenderService extends Service {
	private Context context = null;
	private PmsDatabase database = null;
	private WakefulBroadcastReceiver alarmReceiver = null;
	private PendingIntent alarmIntent = null;

	/**
	 * Set once the receiver is registered, so unregisterAlarm calls unregisterReceiver only once
	 * per registration; volatile so a change made on one thread is seen on others.
	 */
	private volatile boolean alarmScheduled = false;

	/**
	 * START is delivered through startService even when the service already runs, since
	 * onStartCommand reads the action. startService can throw IllegalStateException when the app
	 * may not start services, such as from the background on newer Android; that is logged, not
	 * thrown.
	 */
	public static void startSender(Context context) {
		Intent intent = new Intent(context, DataSenderService.class);
		intent.setAction("SENDER.START");
		try {
			context.startService(intent);
		}catch(IllegalStateException e){
			ApmsLog.error(e.getMessage());
		}
	}

	/**
	 * STOP does not stop the service by itself: it leads to uploadData, and only the upload's
	 * callback calls stopSelf.
	 */
	public static void stopSender(Context context) {
		Intent intent = new Intent(context, DataSenderService.class);
		intent.setAction("SENDER.STOP");
		try {
			context.startService(intent);
		}catch(IllegalStateException e){
			ApmsLog.error(e.getMessage());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.context = this;
		this.database =	PmsDatabase.getInstance(getApplicationContext());
		// The receiver is only created here; it is registered for the APMS_ALARM action in
		// registerAlarm.
		this.alarmReceiver = new AlarmReceiver();
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		ApmsLog.debug("onStartCommand:"+flags+","+startId+","+intent);

		try {
			String immediate = DbKeyStore.getKey(getApplicationContext(), "immediately_sender");
			if("Y".equals(immediate)){
				uploadData();
			}else {
				// A null intent is the system's restart of the sticky service, which re-arms the alarm.
				String action = intent != null ? intent.getAction() : "SENDER.START";
				if( action != null){
					if( action.equals("SENDER.START") )
						this.start();
					else if( action.equals("SENDER.STOP") )
						uploadData();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// START_STICKY asks the system to recreate the service after it is killed, delivering the
		// null intent handled above.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// Tries one last upload before the service goes away.
			uploadData();
			// The alarm and its receiver end with the service, whether or not an upload ran.
			unregisterAlarm();
		}catch(Exception e){
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private synchronized void start(){
		this.registerAlarm();
	}

	private synchronized void uploadData() {
		try {
			// Nothing is sent, and the service is not stopped, unless the app track flag is "Y".
			if ("Y".equals( AppConfig.getAppTrackFlag(context))) {
				// The callback ignores the result, so success and failure alike end the alarm
				// chain and stop the service.
				new DataUploader(context).upload(new ResponseCallback() {
					@Override
					public void response(String result, JSONObject response) {
						unregisterAlarm();		// 다 쏘고 알람을 끈다.
						DataSenderService.this.stopSelf();
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private synchronized void sendPendingData() {
		ApmsLog.info("DB Data Count Check!!!");

		// Each table is sent only when it has rows; the empty callbacks ignore results, and the
		// alarm is re-armed regardless of them.
		if (database.countRows("TBL_VISIT") > 0) {
			new VisitSender(context).send("", new ResponseCallback() {
				@Override
				public void response(String result, JSONObject response) {
				}
			});
		}

		if (database.countRows("TBL_CART") > 0) {
			new CartRequest(context).sendCart("", "", new ResponseCallback() {

				@Override
				public void response(String result, JSONObject response) {
				}
			});
		}

		if (database.countRows("TBL_PURCHASE") > 0) {
			new PurchaseSender(context).send("", "", "", new ResponseCallback() {
				@Override
				public void response(String result, JSONObject response) {
				}
			});
		}

		// AlarmManager.set is one-shot, so re-arming here is what makes the alarm repeat;
		// sender_time is in seconds, e.g. 30 gives 30000 ms.
		int senderTime = Integer.valueOf(DbKeyStore.getKey(context, "sender_time"));
		this.scheduleNextAlarm(senderTime*1000);
	}

	public void registerAlarm() {
		ApmsLog.debug("Register alarmreceiver to APMS Alarm APMS_ALARM");

		int senderTime = Integer.valueOf(DbKeyStore.getKey(context, "sender_time"));

		// The receiver is registered at run time, not in a manifest, so alarms are handled only
		// while this service instance lives.
		context.registerReceiver(alarmReceiver, new IntentFilter("APMS_ALARM"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which unregisterAlarm
		// cancels through this reference.
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent("APMS_ALARM"), PendingIntent.FLAG_UPDATE_CURRENT);
		this.scheduleNextAlarm(senderTime*1000);
		alarmScheduled = true;
	}

	public void unregisterAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent != null) {
			am.cancel(alarmIntent);
		}

		ApmsLog.debug("Unregister alarmreceiver to APMS Alarm APMS_ALARM");

		if (alarmScheduled) {
			alarmScheduled = false;
			try {
				context.unregisterReceiver(alarmReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	public void scheduleNextAlarm(long milSec) {
		// Wall-clock time for RTC_WAKEUP, e.g. now plus 60000 ms for a sender_time of 60; on newer
		// Android, set may fire later than asked.
		long startTime = System.currentTimeMillis() + milSec;

		ApmsLog.debug("Schedule next alarm at " + startTime);

		// Schedule the alarm!
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, startTime, alarmIntent);
	}

	class AlarmReceiver extends WakefulBroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			ApmsLog.info("APMS Receive!!!");
			// Sends stored rows and arms the next alarm through the outer service.
			DataSenderService.this.sendPendingData();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {

	}
}
