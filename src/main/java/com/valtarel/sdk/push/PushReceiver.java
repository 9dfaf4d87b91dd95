/*
 * Receives push broadcasts from FCM and from an MQTT connection, and turns each one into a stored
 * message, a broadcast to the host app, a status bar notification and, optionally, a popup.
 * onReceive copies the fields of an MQTT JSON payload into the intent extras. checkAndDispatch
 * then drops the push if the current time falls inside a stored quiet window; otherwise it loads
 * the image first when the push carries an image URL, and then calls handlePushMessage.
 * handlePushMessage checks the required fields, records the message id in the database and
 * rebroadcasts the extras. When the notification flags allow, it wakes the screen and calls
 * showNotification, which picks the image or text builder from the imageLoaded and pushImage
 * fields set by the image callback. Both builders share channel setup, pending intent creation,
 * manual sound playback and notification ids from a static counter that keeps id 1 for the group
 * summary.
 */
package com.valtarel.sdk.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.valtarel.sdk.api.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.valtarel.sdk.ApmsClient;
import com.valtarel.sdk.cache.BitmapCache;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.AssetConfig;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.DeviceUtil;
import com.valtarel.sdk.core.StringUtils;
import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.model.MessageEntry;
import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.push.mqtt.RestartReceiver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * [필수]푸시 메시지 수신 부분 작성 클래스<BR>
 */
public class PushReceiver extends BroadcastReceiver {

	/**
	 * Shared by every instance in the process. Starting at 2, and skipping 1 in
	 * nextNotificationId, keeps id 1 free for the group summary posted by updateNotificationGroup.
	 */
	private static int				notificationIdCounter	= 2;
	private PowerManager			powerManager;
	/**
	 * Created in handlePushMessage for each push when screen wakeup is on, and released by
	 * releaseWakeLockTask 30 seconds after it is acquired.
	 */
	private PowerManager.WakeLock	wakeLock;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
	 * this receiver.
	 */
	private final Handler			handler					= new Handler();
	/**
	 * Set by the image callback in checkAndDispatch before handlePushMessage runs;
	 * showNotification reads imageLoaded to choose the image style, and showImageNotification
	 * draws pushImage.
	 */
	private Bitmap					pushImage;
	private boolean					imageLoaded				= false;

	/**
	 * Posted with a 30 second delay after the wake lock is acquired; the isHeld check keeps
	 * release from being called on a lock that is no longer held.
	 */
	private final Runnable			releaseWakeLockTask		= new Runnable() {
		@Override
		public void run() {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	};

	@Override
	public synchronized void onReceive(final Context context, Intent intent) {
		ApmsLog.info("onReceive() -> " + intent.toString());

		// Registration broadcasts are ignored; any other action is treated as a message.
		if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			try {
				// MQTT deliveries carry the whole payload as one JSON string in this extra, and
				// each known key found in it is copied to an extra of the same name, so later code
				// reads MQTT and FCM pushes the same way. For an FCM intent this extra is absent,
				// so the JSONObject constructor throws, the catch logs it, and the FCM extras are
				// left as they came.
				String msg = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
				JSONObject msgObj = new JSONObject(msg);
				ApmsLog.debug("msgObj : " + msgObj.toString());

				if (msgObj.has("i")) 		 		intent.putExtra("i",			msgObj.getString("i"));
				if (msgObj.has("notiTitle")) 		intent.putExtra("notiTitle",	msgObj.getString("notiTitle"));
				if (msgObj.has("t")) 				intent.putExtra("t",			msgObj.getString("t"));
				if (msgObj.has("notiMsg")) 			intent.putExtra("notiMsg",		msgObj.getString("notiMsg"));
				if (msgObj.has("message")) 			intent.putExtra("message",		msgObj.getString("message"));
				if (msgObj.has("sound")) 			intent.putExtra("sound",		msgObj.getString("sound"));
				if (msgObj.has("notiImg")) 			intent.putExtra("notiImg",		msgObj.getString("notiImg"));
				if (msgObj.has("popupFlag")) 		intent.putExtra("popupFlag",	msgObj.getString("popupFlag"));
				if (msgObj.has("d")) 				intent.putExtra("d",			msgObj.getString("d"));

			} catch (Exception e) {
				ApmsLog.error(e.getMessage());
			}

			if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")){
				ApmsLog.info("onReceive:receive from private server");
			} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				ApmsLog.info("onReceive:receive from FCM");
				// Only FCM intents that carry a message id are acknowledged upstream; processing
				// continues either way.
				if (intent.hasExtra("message_id")) {
					GetFCMInstanceID.sendUpstreamMessage(context, intent.getStringExtra("message_id"), intent);
				}
			}
			checkAndDispatch(context, intent);
		}
	}

	private synchronized void checkAndDispatch(final Context context, final Intent intent) {
		// Both keys must be non-empty for the quiet window to apply; with either one missing,
		// every push goes on.
		String start = DbKeyStore.getKey(context, "etq_start");
		String end = DbKeyStore.getKey(context, "etq_end");
		Boolean isPushTime = true;

		if(!StringUtils.isEmpty(start) && !StringUtils.isEmpty(end)) {
			// isOutsideTimeRange returns true when the current time lies outside the window, so
			// isPushTime being true means the push is shown.
			isPushTime = isOutsideTimeRange(start,  end);
		}

		ApmsLog.info("Auto Push Cancel : " + isPushTime);
		if(isPushTime) {
			// An image push is handled only when the image request finishes, so handlePushMessage
			// runs later from the Volley callback rather than inside this call.
			if (isImagePush(intent.getExtras())) {
				try {
					/**
					 * 뉴노티 영역중 이미지가 있는 경우 먼저 이미지를 로딩합니다
					 */
					final com.android.volley.RequestQueue mRequestQueue = RequestQueue.getInstance().getQueue();
					final ImageLoader mImageLoader;

					// Clearing the queue's cache and using a fresh BitmapCache makes the image
					// load from the network each time.
					mRequestQueue.getCache().clear();
					mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
					mImageLoader.get(intent.getStringExtra("notiImg"),
							new ImageLoader.ImageListener() {
								@Override
								public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
									if (response == null) {
										ApmsLog.error("response is null");
										return;
									}

									// Volley's ImageLoader first calls onResponse immediately with
									// a null bitmap when the image is not cached, then calls it
									// again once the image arrives; returning here waits for that
									// second call instead of showing a text notification.
									if (response.getBitmap() == null) {
										ApmsLog.error("bitmap is null");
										return;
									}

									imageLoaded = true;
									pushImage = response.getBitmap();
									ApmsLog.info("imageWidth:" + pushImage.getWidth());
									handlePushMessage(context, intent);
								}

								@Override
								public void onErrorResponse(final VolleyError error) {
									ApmsLog.error("onErrorResponse:" + error.getMessage());
									imageLoaded = false;
									// A failed download still lets the push go out, as a text
									// notification, since imageLoaded is false.
									handlePushMessage(context, intent);
								}
							});
				} catch (Exception e) {
					ApmsLog.error(e.getMessage());
					// If the request cannot even be queued, the message is handled at once without
					// an image.
					handlePushMessage(context, intent);
				}
			} else {
				handlePushMessage(context, intent);
			}
		}
	}

	private synchronized void handlePushMessage(final Context context, final Intent intent) {
		final Bundle extras = intent.getExtras();
		// Called for its effect before the message is parsed; the returned instance is not kept.
		ApmsClient.getInstance(context);
		final PushMessage pushMsg = new PushMessage(extras);
		ApmsLog.info("onMessage pushMsg : " + pushMsg);

		// All four of msgId, notiTitle, notiMsg and msgType must be non-empty; otherwise nothing
		// is stored, broadcast or shown.
		if (!StringUtils.isEmpty(pushMsg.msgId) && !StringUtils.isEmpty(pushMsg.notiTitle) && !StringUtils.isEmpty(pushMsg.notiMsg) && !StringUtils.isEmpty(pushMsg.msgType)) {

			final PmsDatabase mDbHelper = PmsDatabase.getInstance(context);
			final MessageEntry entry = mDbHelper.getMessageById(pushMsg.msgId);

			// A message id already in the database is not inserted again, but the broadcast and
			// notification below still happen for a repeated push.
			if (entry == null || !entry.msgId.equals(pushMsg.msgId)) {
				ApmsLog.info("msg inserted");
				final MessageEntry msgEntry = new MessageEntry();
				msgEntry.readYn = "N";
				msgEntry.delYn = "N";
				msgEntry.clickYn = "N";
				msgEntry.deliveryTime = "999999";
				msgEntry.status = "0";
				msgEntry.msgId = pushMsg.msgId;
				mDbHelper.insertMessageEntry(msgEntry);

			} else {
				ApmsLog.info("already exist msg");
			}

			Intent innerIntent = null;

			// An explicit intent to the class named in the asset config is tried first; if the
			// name is missing or the class cannot be loaded, an implicit broadcast limited to this
			// app's package is used instead.
			final String receiver = AssetConfig.getValue(context, "push_receiver_class");
			if (receiver != null) {
				try {
					final Class<?> intentClass = Class.forName(receiver);
					innerIntent = new Intent(context, intentClass).putExtras(extras);
					innerIntent.setAction("com.valtarel.sdk.push");
				} catch (ClassNotFoundException e) {
					ApmsLog.error(e.getMessage());
				}
			}

			if (innerIntent == null) {
				innerIntent = new Intent("com.valtarel.sdk.push").putExtras(extras);
				innerIntent.setPackage(context.getPackageName());
			}

			if (innerIntent != null) {
				// Adding the package name as a category lets a host receiver filter on it.
				innerIntent.addCategory(context.getPackageName());
				context.sendBroadcast(innerIntent);
			}

			ApmsLog.info("NOTI FLAG : " + DbKeyStore.getKey(context, "noti_flag"));

			// Either the general or the marketing notification flag set to Y allows the
			// notification; with neither set, the message is still stored and broadcast but not
			// shown.
			if ("Y".equals(DbKeyStore.getKey(context, "noti_flag")) || "Y".equals(DbKeyStore.getKey(context, "mkt_flag"))) {

				if ("Y".equals(AssetConfig.getValue(context, "screen_wakeup_flag"))) {
					final int wakeUpTime = 1000 * 30;
					powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

					// The wake lock is acquired only when the screen is off, and the delayed
					// release caps its hold time at 30000 ms.
					if (!powerManager.isScreenOn()) {
						wakeLock.acquire();
						handler.postDelayed(releaseWakeLockTask, wakeUpTime);
					}
				}

				ApmsLog.info("version code :" + android.os.Build.VERSION.SDK_INT);

				showNotification(context, extras);
				ApmsLog.info("ALERT FLAG : " + DbKeyStore.getKey(context, "alert_flag"));
				ApmsLog.info("NOT POPUP FLAG : " + pushMsg.popupFlag);

				// The popup needs both the per-message popupFlag and the stored alert flag, and it
				// is shown after the notification.
				if ("Y".equals(pushMsg.popupFlag) && "Y".equals(DbKeyStore.getKey(context, "alert_flag"))) {
					showPopupActivity(context, extras);
				}
			}
		} else {
			/**
			 * 필수 값이 없는 PUSH 수신 시 MQTT 사용 중이면 강제로 MQTT 재시작 요청
			 */
			ApmsLog.info("msgId or notiTitle or notiMsg or msgType is null");
			ApmsLog.info("MQTT_FLAG -> " + AppConfig.getMqttFlag(context));

			// A push without the required fields triggers a forced MQTT restart only when MQTT is
			// enabled; otherwise it is only logged.
			if ("Y".equals(AppConfig.getMqttFlag(context))) {
				final Intent connMqtt = new Intent(context, RestartReceiver.class);
				connMqtt.setAction("MQTT.FORCE_START");
				context.sendBroadcast(connMqtt);
			}
		}
	}

	private synchronized void showNotification(final Context context, final Bundle bundle) {
		ApmsLog.info("showNotification");

		ApmsLog.info("Push Image State ->" + imageLoaded);
		// imageLoaded is set only by a successful image callback, so text pushes and failed image
		// loads take the text path.
		if (imageLoaded) {
			showImageNotification(context, bundle);
		} else {
			showTextNotification(context, bundle);
		}
	}

	@SuppressLint("InlinedApi")
	private synchronized void showTextNotification(final Context context, final Bundle bundle) {
		ApmsLog.info("showNotificationTextStyle");

		final PushMessage pushMsg = new PushMessage(bundle);
		// The id is taken first because makePendingIntent also uses it as the request code.
		final int nextNotificationId = nextNotificationId();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notiBuilder;
		// An empty stored channel id defaults to channel 0; ensureNotificationChannel may replace
		// it with a new id.
		String currentChannelString = DbKeyStore.getKey(context, "noti_channel_id");
		if (StringUtils.isEmpty(currentChannelString)) {
			currentChannelString = "0";
		}

		// Above N_MR1 means Android O or later, where a channel is required and the badge number
		// is left at 0; older versions show the database unread count as the number.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
				currentChannelString = ensureNotificationChannel(context, mNotificationManager, currentChannelString);
				notiBuilder = new NotificationCompat.Builder(context, currentChannelString);
				notiBuilder.setNumber(0);
		} else {
			notiBuilder = new NotificationCompat.Builder(context);
			notiBuilder.setNumber(PmsDatabase.getInstance(context).getUnreadCount());
		}

	    final PendingIntent contentIntent = makePendingIntent(context, bundle, nextNotificationId);

		notiBuilder.setContentIntent(contentIntent);
		notiBuilder.setAutoCancel(true);
		notiBuilder.setContentText(pushMsg.notiMsg);
		notiBuilder.setContentTitle(pushMsg.notiTitle);
		notiBuilder.setTicker(pushMsg.notiMsg);
		notiBuilder.setLights(1, 1000, 2000);
		notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

		// Sound is played here by hand rather than by the notification, since channels are created
		// with no sound. It plays only in normal ringer mode, when ring_flag is Y or unset, and
		// when the notification stream volume is not zero.
		final int soundMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    int ns = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    int savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);


		if (soundMode == AudioManager.RINGER_MODE_NORMAL
				&& ("Y".equals(DbKeyStore.getKey(context, "ring_flag")) || StringUtils.isEmpty(DbKeyStore.getKey(context, "ring_flag")))
				&& ns != 0) {
			try {
				// The ring stream is set to the notification volume while the tone plays, then
				// restored a second later; with notification volume 5 and ring volume 2, ring goes
				// to 5 and back to 2 after 1000 ms.
				int newRingVolume = ns != 0 ? ns : 1;
				audioManager.setStreamVolume(AudioManager.STREAM_RING, newRingVolume, 0);

				int notiSound = AppConfig.getNotiSound(context);
				ApmsLog.debug("notiSound : " + notiSound);

				if (notiSound > 0) {
					// A positive value is taken as a raw resource id of this package and played
					// through an android.resource URI; zero or less plays the system default
					// notification sound.
					Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
					Ringtone r = RingtoneManager.getRingtone(context, sound);
					r.play();
				} else {
					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, defaultSoundUri);
					r.play();
				}

				// 1초 후 벨소리 볼륨 복원
				final Timer timer = new Timer();
				final TimerTask task = new TimerTask() {
				    @Override
				    public void run() {
				        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
				        // Cancelling the timer after its single run ends the timer's background
				        // thread.
				        timer.cancel();
				    }
				};

				timer.schedule(task, 1000);

			} catch (Exception e) {
				ApmsLog.error(e.getMessage());
			}
		}

		int badgeIcon = 0;
		int largeIcon = 0;

		// From Lollipop on, the small icon, large icon and accent color come from config; before
		// it, the large icon resource serves as the small icon and no large icon is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			badgeIcon = AppConfig.getNotiIcon(context);
			largeIcon = AppConfig.getNotiLargeIcon(context);
			notiBuilder.setColor(Color.parseColor(AppConfig.getNotiBackground(context)));
		} else {
			badgeIcon = AppConfig.getNotiLargeIcon(context);
		}

		ApmsLog.info("small icon :" + badgeIcon);
		// A zero icon id means none is configured, so the call is skipped.
		if (badgeIcon > 0) {
			notiBuilder.setSmallIcon(badgeIcon);
		}

		ApmsLog.info("large icon :" + largeIcon);
		if (largeIcon > 0) {
			Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),largeIcon);
			notiBuilder.setLargeIcon(largeIconBitmap);
		}


		// Vibration defaults to on: an unset vibe_flag counts the same as Y.
		if ("Y".equals(DbKeyStore.getKey(context, "vibe_flag")) || StringUtils.isEmpty(DbKeyStore.getKey(context, "vibe_flag"))) {
			notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		/**
		 * BigTextStyle Set
		 */
		ApmsLog.info("BIG_TEXT MODE : " + AssetConfig.getValue(context, "big_text_mode"));
		// With big_text_mode on, the expanded view shows the full title and message instead of a
		// single truncated line.
		if("Y".equals(AssetConfig.getValue(context, "big_text_mode"))) {
			NotificationCompat.BigTextStyle bigTextStyle  = new NotificationCompat.BigTextStyle(notiBuilder);
			bigTextStyle.setBigContentTitle(pushMsg.notiTitle);
			bigTextStyle.bigText(pushMsg.notiMsg);
			notiBuilder.setStyle(bigTextStyle);
		}


		// On O and later, each notification gets its own id. On N to N_MR1 with grouping on, each
		// gets its own id under a shared group, and the summary is refreshed first. In every other
		// case the fixed id 2438256 is reused, so each new text notification replaces the last.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// O 버전
			mNotificationManager.notify(nextNotificationId, notiBuilder.build());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "Y".equals(AssetConfig.getValue(context, "noti_group_flag"))) {
			// 누가~오 이전 버전 (그룹 설정)
			notiBuilder.setGroup("com.valtarel.sdk.notification_type");
			updateNotificationGroup(context, mNotificationManager);
			mNotificationManager.notify(nextNotificationId, notiBuilder.build());
		} else {
			mNotificationManager.notify(2438256, notiBuilder.build());
		}
	}

	@SuppressLint("NewApi")
	private synchronized void showImageNotification(final Context context, final Bundle bundle) {
		ApmsLog.info("showNotificationImageStyle");

		final PushMessage pushMsg = new PushMessage(bundle);
		final int nextNotificationId = nextNotificationId();

		// The configured notification content text, when set, replaces the message body in the
		// collapsed view; the body itself still shows as summary text under the picture.
		String contents = StringUtils.isEmpty(AppConfig.getNotiContent(context)) ? pushMsg.notiMsg : AppConfig.getNotiContent(context);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the platform Notification.Builder rather than the compat one, because the
		// BigPictureStyle used below is the platform class.
		Notification.Builder notiBuilder;
		String currentChannelString = DbKeyStore.getKey(context, "noti_channel_id");
		if (StringUtils.isEmpty(currentChannelString)) {
			currentChannelString = "0";
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			currentChannelString = ensureNotificationChannel(context, mNotificationManager, currentChannelString);
			notiBuilder = new Notification.Builder(context, currentChannelString);
			notiBuilder.setNumber(0);
		} else {
			notiBuilder = new Notification.Builder(context);
			notiBuilder.setNumber(PmsDatabase.getInstance(context).getUnreadCount());
		}
	    final PendingIntent contentIntent = makePendingIntent(context, bundle, nextNotificationId);

		notiBuilder.setContentIntent(contentIntent);
		notiBuilder.setAutoCancel(true);
		notiBuilder.setContentText(contents);
		notiBuilder.setContentTitle(pushMsg.notiTitle);
		notiBuilder.setTicker(pushMsg.notiMsg);
		notiBuilder.setLights(Color.GREEN, 1000, 2000);
		notiBuilder.setPriority(Notification.PRIORITY_MAX);

		final int soundMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    int ns = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    int savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        ApmsLog.info("noti => " + ns);
		if (soundMode == AudioManager.RINGER_MODE_NORMAL
				&& ("Y".equals(DbKeyStore.getKey(context, "ring_flag")) || StringUtils.isEmpty(DbKeyStore.getKey(context, "ring_flag")))
				&& ns != 0) {

			// Same manual sound playback and one-second ring volume restore as in
			// showTextNotification.
			int newRingVolume = ns != 0 ? ns : 1;
			audioManager.setStreamVolume(AudioManager.STREAM_RING, newRingVolume, 0);

			int notiSound = AppConfig.getNotiSound(context);
			ApmsLog.debug("notiSound : " + notiSound);

			if (notiSound > 0) {
				Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
				Ringtone r = RingtoneManager.getRingtone(context, sound);
				r.play();
			} else {
				Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context, defaultSoundUri);
				r.play();
			}

			// 1초 후 벨소리 볼륨 복원
			final TimerTask task = new TimerTask() {
			    @Override
			    public void run() {
			        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
			    }
			};

			final Timer timer = new Timer();
			timer.schedule(task, 1000);
		}

		int badgeIcon = 0;
		int largeIcon = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			badgeIcon = AppConfig.getNotiIcon(context);
			largeIcon = AppConfig.getNotiLargeIcon(context);
			notiBuilder.setColor(Color.parseColor(AppConfig.getNotiBackground(context)));
		} else {
			badgeIcon = AppConfig.getNotiLargeIcon(context);
		}

		ApmsLog.info("small icon :" + badgeIcon);
		if (badgeIcon > 0) {
			notiBuilder.setSmallIcon(badgeIcon);
		}

		ApmsLog.info("large icon :" + largeIcon);
		if (largeIcon > 0) {
			Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
			notiBuilder.setLargeIcon(largeIconBitmap);
		}


		if ("Y".equals(DbKeyStore.getKey(context, "vibe_flag")) || StringUtils.isEmpty(DbKeyStore.getKey(context, "vibe_flag"))) {
			notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		// The picture style is built even when pushImage is null; only a log line marks that case.
		if (pushImage == null) {
			ApmsLog.error("mPushImage is null");
		}

		Notification.BigPictureStyle bigPicStyle = new Notification.BigPictureStyle(notiBuilder);
		bigPicStyle.bigPicture(pushImage);
		bigPicStyle.setBigContentTitle(pushMsg.notiTitle);
		bigPicStyle.setSummaryText(pushMsg.notiMsg);
		notiBuilder.setStyle(bigPicStyle);

		// Unlike the text path, every branch here posts under a fresh id, so image notifications
		// do not replace each other.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// O 버전
			mNotificationManager.notify(nextNotificationId, notiBuilder.build());
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "Y".equals(AssetConfig.getValue(context, "noti_group_flag"))) {
				// 누가~오 이전 버전 (그룹 설정)
				notiBuilder.setGroup("com.valtarel.sdk.notification_type");
				updateNotificationGroup(context, mNotificationManager);
			}
			mNotificationManager.notify(nextNotificationId, notiBuilder.build());
		}
	}

	/**
	 * Returns the channel id to post on, creating the channel, or replacing it when its settings
	 * no longer match the config. Android does not let an app change a channel's vibration or
	 * sound once it is created, so a mismatch is handled by deleting the channel and creating one
	 * under the next number, which is stored as noti_channel_id.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private String ensureNotificationChannel(Context context, NotificationManager mNotificationManager, String currentChannelString) {
		String channelString = "";
		NotificationChannel currentChannel = mNotificationManager.getNotificationChannel(currentChannelString);
		boolean isShowBadge = "Y".equals(AssetConfig.getValue(context, "noti_o_badge")) ;
		// Unlike the builders, an unset vibe_flag counts as off here.
		boolean isEnableVibe = "Y".equals(DbKeyStore.getKey(context, "vibe_flag"));
		boolean isGroup = "Y".equals(AssetConfig.getValue(context, "noti_group_flag"));

		ApmsLog.debug(
				"AppSetting " +
				"isShowBadge " + AssetConfig.getValue(context, "noti_o_badge") + " " +
				"isPlaySound " + DbKeyStore.getKey(context, "ring_flag") + " " +
				"isEnableVibe " + DbKeyStore.getKey(context, "vibe_flag") + " " +
				"isGroup " + AssetConfig.getValue(context, "noti_group_flag")
		);

		// A missing channel is created under the given id; that id is not written back, so an
		// empty key keeps meaning channel 0.
		if (currentChannel == null) {
			ApmsLog.debug("notification initialized");
			currentChannel = new NotificationChannel(currentChannelString, AppConfig.getAppName(context), NotificationManager.IMPORTANCE_HIGH);
			currentChannel.setShowBadge(isShowBadge);
			currentChannel.enableVibration(isEnableVibe);
			currentChannel.setLightColor(1);
			currentChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			currentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			if (isEnableVibe) {
				currentChannel.setVibrationPattern(new long[]{1000, 1000});
			}

			// The channel has no sound because playback is done by hand in the builders, and a
			// channel with sound never matches the check below.
			currentChannel.setSound(null, null);

			if (isGroup) {
				NotificationChannelGroup nGroup = new NotificationChannelGroup("com.valtarel.sdk.notification_type", "com.valtarel.sdk.notification_type");
				mNotificationManager.createNotificationChannelGroup(nGroup);
				currentChannel.setGroup(nGroup.getId());
			}
			mNotificationManager.createNotificationChannel(currentChannel);

			channelString = currentChannelString;
		} else {
			ApmsLog.debug("notification is exist");
			boolean currentIsShowBadge = currentChannel.canShowBadge();
			boolean currentIsPlaySound = currentChannel.getSound() != null;
			boolean currentIsEnableVibe = currentChannel.shouldVibrate();
			boolean currentIsGroup = false;

			// Any channel group of this app counts as grouping being on; the group's id is not
			// checked.
			List<NotificationChannelGroup> groups = mNotificationManager.getNotificationChannelGroups();
			if (groups.size() > 0) {
				currentIsGroup = true;
			} else {
				currentIsGroup = false;
			}

			ApmsLog.debug(
					"ChannelSetting " +
							"isShowBadge " + (currentIsShowBadge ? "Y" : "N") + " " +
							"isPlaySound " + (currentIsPlaySound ? "Y" : "N") + " " +
							"isEnableVibe " + (currentIsEnableVibe ? "Y" : "N") + " " +
							"isGroupOnChannel " + (currentIsGroup ? "Y" : "N")
			);

			// The channel is reused only if its badge, vibration and group state match the config
			// and it has no sound.
			if (isShowBadge == currentIsShowBadge && !currentIsPlaySound && isEnableVibe == currentIsEnableVibe
					&& isGroup == currentIsGroup) {
				channelString = currentChannelString;
			}

			if (!"".equals(channelString)) {
				// 매칭 잘 됨.
			} else {
				ApmsLog.debug("notification setting is not matched");

				//새로 설정할 채널 만들기전에 기존채널과 그룹 삭제
				mNotificationManager.deleteNotificationChannel(currentChannelString);
				if (currentIsGroup) {
					mNotificationManager.deleteNotificationChannelGroup("com.valtarel.sdk.notification_type");
				}

				//새로운 채널 id 설정
				int channelNumber = 0;
				try {
					// The stored id is parsed and incremented, so 0 becomes 1 and 1 becomes 2; a
					// non-numeric id parses as 0 and so becomes 1.
					channelNumber = Integer.parseInt(currentChannelString);
				} catch (Exception e) {
					ApmsLog.debug("currentChannel parsing " + e.getMessage());
				}

				channelNumber++;
				String newChannelString = "" + channelNumber;

				ApmsLog.debug("newChannelString : " + newChannelString);

				currentChannel = new NotificationChannel(newChannelString, AppConfig.getAppName(context), NotificationManager.IMPORTANCE_HIGH);
				currentChannel.setShowBadge(isShowBadge);
				currentChannel.enableVibration(isEnableVibe);
				currentChannel.setLightColor(1);
				currentChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
				currentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (isEnableVibe) {
					currentChannel.setVibrationPattern(new long[]{1000, 1000});
				}

				currentChannel.setSound(null, null);

				if (isGroup) {
					NotificationChannelGroup nGroup = new NotificationChannelGroup("com.valtarel.sdk.notification_type", "com.valtarel.sdk.notification_type");
					mNotificationManager.createNotificationChannelGroup(nGroup);
					currentChannel.setGroup(nGroup.getId());
				}
				mNotificationManager.createNotificationChannel(currentChannel);

				channelString = newChannelString;
				// Saving the new id lets later pushes find and reuse this channel.
				DbKeyStore.putKey(context, "noti_channel_id", channelString);
			}
		}
		return channelString;
	}

	private PendingIntent makePendingIntent(final Context context, final Bundle bundle, int id) {
		Intent innerIntent = null;

		// An explicit intent to the configured class is preferred; otherwise an implicit broadcast
		// to the configured or default action is used, limited to this package.
		final String receiverClass = AssetConfig.getValue(context, "noti_receiver_class");
		if (receiverClass != null) {
			try {
				final Class<?> intentClass = Class.forName(receiverClass);
				innerIntent = new Intent(context, intentClass).putExtras(bundle);
			} catch (ClassNotFoundException e) {
				ApmsLog.error(e.getMessage());
			}
		}

		if (innerIntent == null) {
			ApmsLog.debug("makePendingIntent innerIntent is null");

			final String defaultReceiver = AssetConfig.getValue(context, "noti_receiver");
			String receiver = defaultReceiver != null ? defaultReceiver : "com.pms.sdk.notification";
			ApmsLog.debug("makePendingIntent receiverClass : " + receiver);
			innerIntent = new Intent(receiver).putExtras(bundle);
			innerIntent.setPackage(context.getPackageName());
		}

		// The notification's id as request code: each notification keeps its own extras.
		return PendingIntent.getBroadcast(context, id, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Shows a toast for messages of type T when the config chooses that, and otherwise starts the
	 * configured popup activity. An empty popup class name means no popup, and a name that cannot
	 * be loaded falls back to PushPopupActivity. With the popup activity setting on, the popup
	 * starts only when the screen is unlocked and this app or a launcher-like app is on top;
	 * exceptions are logged and swallowed.
	 */
	private synchronized void showPopupActivity(final Context context, final Bundle bundle) {

		try {
			final PushMessage pushMsg = new PushMessage(bundle);

			if (AppConfig.isNotiOrPopupSetting(context) && pushMsg.msgType.equals("T")) {
				Toast.makeText(context, pushMsg.notiMsg, Toast.LENGTH_SHORT).show();
			} else {
				String popupClass = AssetConfig.getValue(context, "push_popup_activity");

				if (StringUtils.isEmpty(popupClass)) {
					return;
				}

				Class<?> pushPopupActivity = null;
				try {
					pushPopupActivity = Class.forName(popupClass);
				} catch (ClassNotFoundException e) {
					ApmsLog.error(e.getMessage());
					pushPopupActivity = PushPopupActivity.class;
				}
				ApmsLog.info("pushPopupActivity :" + popupClass);

				final Intent centerPopup = new Intent(context, pushPopupActivity);
				// NEW_TASK is needed to start an activity from a receiver context, and NO_HISTORY
				// keeps the popup out of the back stack.
				centerPopup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				centerPopup.putExtras(bundle);

				if (AppConfig.isPopupActivity(context)) {
					if (isScreenUnlockedAndTop(context)) { //screen unlocked && top activity check
						context.startActivity(centerPopup);
					}
				} else {
					context.startActivity(centerPopup);
				}

			}
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}

	/**
	 * Returns true only when the keyguard is not locked and the top process or task belongs to
	 * this app, or, when push_popup_showing_flag is Y, to a launcher, a locker or one of a few
	 * listed packages.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isScreenUnlockedAndTop(Context context) {
		boolean isLocked = false;
		boolean isTop = false;

		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		// isKeyguardLocked is used from P on, and inKeyguardRestrictedInputMode before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (keyguardManager.isKeyguardLocked()) {
				isLocked = true;
				ApmsLog.debug("screen is locked");
			} else {
				isLocked = false;
				ApmsLog.debug("screen is unlocked");
			}
		} else {
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				isLocked = true;
				ApmsLog.debug("screen is locked");
			} else {
				isLocked = false;
				ApmsLog.debug("screen is unlocked");
			}
		}

		if(!isLocked) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String pName = "";

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			    java.lang.reflect.Field processStateField = null;

				try {
				    // processState is not a public field, so it is read by reflection.
				    processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
				} catch (NoSuchFieldException e) {
				    ApmsLog.error(e.getMessage());
				}

				List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
				ActivityManager.RunningAppProcessInfo currentProcess = null;

				// 포그라운드 프로세스 중 processState 가 2(TOP)인 프로세스 검색
				for (ActivityManager.RunningAppProcessInfo process : processes) {
				    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				        Integer state = null;

						try {
				            state = processStateField.getInt(process);
				        } catch (IllegalAccessException e) {
				            ApmsLog.error(e.getMessage());
						} catch (IllegalArgumentException e) {
				            ApmsLog.error(e.getMessage());
						}

				        if(state != null && state == 2) {
				            currentProcess = process;
				            break;
				        }
				    }
				}

				// The first foreground process with that state wins; if none is found, pName stays
				// empty, which matches none of the checks below, so isTop stays false.
				pName = currentProcess != null ? currentProcess.processName : "";

			} else {
				@SuppressWarnings("deprecation")
				List<ActivityManager.RunningTaskInfo> processes = activityManager.getRunningTasks(10);
				// Before Lollipop, the first running task is the top one, and its top activity's
				// package is the one compared.
				pName = processes.get(0).topActivity.getPackageName();
			}
			ApmsLog.error("TOP Activity : " + pName);

			if("Y".equals(AssetConfig.getValue(context, "push_popup_showing_flag"))) {
				// launcher and locker are matched as case-insensitive substrings; the other names
				// must match exactly.
				if(pName.toLowerCase().indexOf("launcher") != -1 ||
						pName.toLowerCase().indexOf("locker") != -1 ||
						pName.equals("com.google.android.googlequicksearchbox") ||
						pName.equals("com.cashslide") ||
						pName.equals("com.kakao.home") ||
						pName.equals(context.getPackageName())
				) {
					isTop = true;
				}
			} else {
				isTop = pName.equals(context.getPackageName());
			}
		}

		return !isLocked && isTop;
	}

	/**
	 * Returns true on Jelly Bean or later when notiImg contains http anywhere; thrown exceptions
	 * serve as the false path, and their message is logged.
	 */
	private boolean isImagePush(Bundle extras) {
		try {
			if (!DeviceUtil.isJellyBeanOrLater()) {
				throw new Exception("wrong os version");
			}

			String notiImgUrl = extras.getString("notiImg");
			ApmsLog.info("notiImg:" + notiImgUrl);

			// The check finds http anywhere in the value, so an https URL also passes.
			if (notiImgUrl == null || "".equals(notiImgUrl) || notiImgUrl.indexOf("http") == -1) {
				throw new Exception("no image type");
			}

			return true;
		} catch (Exception e) {
			ApmsLog.error("isImagePush:" + e.getMessage());
		}

		return false;
	}

	/**
	 * Both bounds and the current time are compared as integers. With start below end, for example
	 * 900 to 1800, outside means before 900 or after 1800, and the bounds count as inside. With
	 * start at or above end the window wraps past midnight: for 2200 to 700, a current time of
	 * 1230 gives 700 <= 1230 <= 2200, so outside is true, while 2300 gives false; in this case the
	 * bounds count as outside.
	 */
	private boolean isOutsideTimeRange(String etqStart, String etqEnd) {
		int start = Integer.valueOf(etqStart);
		int end = Integer.valueOf(etqEnd);
		int current = Integer.valueOf(DateUtil.getCurrentHourMinute());
		Boolean isOutside = false;

		ApmsLog.error(start + ", " + end + ", " + current);

		if (start < end) {
			isOutside = !(start <= current) || !(current <= end);
		} else {
			isOutside = (end <= current) && (current <= start);
		}
		return isOutside;
	}

	/**
	 * Posts or removes the group summary under id 1 for the pre-O grouped path. It runs before the
	 * new notification is posted, so the count covers only notifications already showing: with two
	 * or more such children a summary is posted, and otherwise any summary is cancelled.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void updateNotificationGroup(Context context, NotificationManager mNotificationManager) {
		StatusBarNotification[] statusBar = mNotificationManager.getActiveNotifications();
		int notificationCount = statusBar.length;
		// 그룹 요약 알림(id 1)은 개수에서 제외
		for (StatusBarNotification aStatusBar : statusBar) {
			if (aStatusBar.getId() == 1) {
				notificationCount--;
				break;
			}
		}

		if (notificationCount > 1) {
			NotificationCompat.Builder summaryNoti = new NotificationCompat.Builder(context)
					.setStyle(new NotificationCompat.BigTextStyle())
					.setGroup("com.valtarel.sdk.notification_type")
					.setGroupSummary(true)
					.setAutoCancel(true);

			int notiIcon = AppConfig.getNotiIcon(context);
			if (notiIcon > 0) {
				summaryNoti.setSmallIcon(notiIcon);
			}

			mNotificationManager.notify(1, summaryNoti.build());
		} else {
			mNotificationManager.cancel(1);
		}
	}


	/**
	 * Returns the counter and advances it, so starting at 2 it hands out 2, 3, 4 and so on. Id 1
	 * can only come up after the int counter wraps through negative values, and it is then
	 * skipped.
	 */
	public int nextNotificationId() {
		int id = notificationIdCounter++;
		// id 1 은 그룹 요약 알림용으로 건너뜀
		if (id == 1) {
			id = notificationIdCounter++;
		}

		return id;
	}
}
