/*
 * Runs a foreground service that, when a registration id is stored, opens an MQTT connection to
 * the configured server and subscribes to a topic named by the app user id. When a message
 * arrives, it broadcasts the payload to PushReceiver and stops itself. onStartCommand starts a
 * keep-alive alarm, queues a ConnectTask on the serial AsyncTask executor, schedules a timeout and
 * may take a wake lock. ConnectTask builds the client on the main thread, connects in the
 * background and either subscribes or posts message 1732. Lost connections also post that message.
 * The handler answers it with new ConnectTasks, bounded by a retry count kept in PrefsStore. The
 * flags connected, reconnecting and connecting are shared between the callback, the task and the
 * handler.
 */
package com.valtarel.sdk.push.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.api.request.ConfigRequest;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.AssetConfig;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.PrefsStore;
import com.valtarel.sdk.push.PushReceiver;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Foreground service that connects to the MQTT broker, subscribes to the user's topic and
 * forwards a received message to PushReceiver.
 */
public class MQTTService extends Service {
    /**
     * Replaced in each ConnectTask.onPreExecute, and set to null only by onDestroy after a
     * connected teardown.
     */
    private MqttClient mqttClient;
    /**
     * Serves as the subscribed topic, the unsubscribe topic and the connect password.
     */
    private String userId;
    /**
     * Registration id, used both as the MQTT client id and as the username; a null or blank value
     * makes onStartCommand stop the service.
     */
    private String deviceToken;
    /**
     * Rebuilt by every doInBackground run.
     */
    private MqttConnectOptions connectOptions;
    /**
     * Holds the persisted counters "retryCount" and "retrySsl", so their values survive service
     * restarts; it is created in onStartCommand, which must run before the handler or a
     * ConnectTask reads it.
     */
    private PrefsStore retryPrefs;
    private KeepAliveAlarm alarm;
    private PowerManager.WakeLock wakeLock;
    /**
     * Delay in milliseconds before StopTimeoutTask runs; it comes from the asset key
     * "mqtt_wakeup_time".
     */
    private long wakeupTime;
    /**
     * Milliseconds after acquire at which releaseLockTask releases the wake lock.
     */
    private final int wakeLockTimeout = 30000;
    /**
     * Refers to the most recently created Timer, whether it was made for StopTimeoutTask or for
     * ConfigRequestTask; requestConfigAndCancelTimer cancels whichever one it holds when the
     * response comes.
     */
    private Timer timer = null;
    /**
     * Set by connectionLost so that repeated loss callbacks start only one teardown; onPostExecute
     * clears it on success and on failure.
     */
    private boolean reconnecting = false;
    /**
     * True from a successful onPostExecute until the next loss or failed connect.
     */
    private boolean connected = false;
    /**
     * Set when a ConnectTask starts and cleared when it ends; while it is set, the retry handler
     * starts no new ConnectTask.
     */
    private boolean connecting = false;

    public MQTTService() {
    }

    /**
     * Runs after stopSelf, for example once a message has been forwarded; all steps share one try,
     * so an exception from unsubscribe or disconnect also skips the alarm stop and stopForeground.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ApmsLog.info("MQTT onDestroy !!!!");
        try {
            if (mqttClient != null) {
                // Teardown runs only when mqttClient.isConnected() returns true; otherwise the client
                // reference is left as is.
                if (mqttClient.isConnected()) {
                    mqttClient.unsubscribe(userId);
                    mqttClient.disconnect();
                    mqttClient = null;
                }
            }
            if (alarm != null) {
                alarm.stop();
                alarm = null;
            }
            stopForeground(true);
        } catch (Exception ex) {
            ApmsLog.error(ex.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8+ needs a notification channel before startForeground; the foreground call is
        // required because RestartReceiver uses startForegroundService on these versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.valtarel.noti", "PmsNotiChannel", NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            startForeground(1, new NotificationCompat.Builder(this, "com.valtarel.noti").setContentTitle("pms").build());
        } else {
            startForeground(1, new Notification());
        }
    }

    /**
     * Re-reads the token, user id and wakeup time on every start, so a later start picks up
     * changed configuration; START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        retryPrefs = new PrefsStore(getApplicationContext());
        deviceToken = AppConfig.getRegistrationId(getApplicationContext());
        userId = AppConfig.getAppUserId(getApplicationContext());

        try {
            // Long.valueOf throws NumberFormatException on a null or non-numeric value, which
            // selects the 30000 ms fallback.
            wakeupTime = Long.valueOf(AssetConfig.getValue(getApplicationContext(), "mqtt_wakeup_time"));
        } catch (Exception ex) {
            ApmsLog.error(ex.getMessage());
            wakeupTime = 1000 * 30;
        }
        ApmsLog.info("MQTT WakeUpTime = " + wakeupTime + "ms");

        ApmsLog.info("MQTT onStartCommand !!!! " + deviceToken);
        // With no token, the service stops before any alarm, connect, timer or wake lock is set
        // up.
        if (deviceToken != null && deviceToken.trim().length() > 0) {
            alarm = new KeepAliveAlarm(this);
            alarm.start(getKeepAliveInterval());
            // The serial executor runs connect tasks one at a time, in submission order. A live
            // connection is kept: a second client under the same client id would drop it.
            if (mqttClient == null || !mqttClient.isConnected()) {
                new ConnectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            // After wakeupTime ms, StopTimeoutTask removes only the notification; the service
            // keeps running.
            timer = new Timer();
            timer.schedule(new StopTimeoutTask(), wakeupTime);
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            // One reference-counted lock: each start's acquire has its own release.
            if (wakeLock == null) {
                wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
            }
            // The lock is taken only while the screen is off; releaseLockTask is posted to a
            // Handler on the main looper, since onStartCommand runs there.
            if (!manager.isScreenOn()) {
                wakeLock.acquire();
                new Handler().postDelayed(releaseLockTask, wakeLockTimeout);
            }
        } else {
            ApmsLog.debug("AppUserId is null");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds 0–60 seconds of jitter to the configured keepalive, e.g. a stored "240" with a random
     * 17 gives 257; an unparsable value throws NumberFormatException to the caller.
     */
    private int getKeepAliveInterval() {
        int sec = randomBetween(0, 60) + Integer.valueOf(AppConfig.getMqttServerKeepalive(getApplicationContext()));
        ApmsLog.debug("Keep Alive Time -> " + sec + "s");
        return sec;
    }

    /**
     * Both bounds are inclusive: Math.random() lies in [0,1), so the product floors to
     * 0..maximum-minimum; (0,60) yields one of 61 values.
     */
    private int randomBetween(int minimum, int maximum) {
        return (int) (Math.random() * (maximum - minimum + 1)) + minimum;
    }

    /**
     * The callback cancels the held timer whatever result code comes back.
     */
    private void requestConfigAndCancelTimer() {
        ConfigRequest request = new ConfigRequest(getApplicationContext());
        request.request(AppConfig.getAppUserId(getApplicationContext()), new ResponseCallback() {
            @Override
            public void response(String resultCode, JSONObject json) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
    }

    /**
     * Runs on the Timer's own thread, at the delay chosen in doInBackground.
     */
    class ConfigRequestTask extends TimerTask {
        @Override
        public void run() {
            requestConfigAndCancelTimer();
        }
    }

    /**
     * Runs on the Timer thread once wakeupTime has passed, unless the timer is cancelled first.
     */
    class StopTimeoutTask extends TimerTask {
        @Override
        public void run() {
            ApmsLog.info("Request timeout");
            stopForeground(true);
        }
    }

    /**
     * Paho calls these methods on its own callback thread, not on the main thread.
     */
    private MqttCallback callback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            // The reconnecting guard lets only the first loss callback tear down and post a retry
            // until a ConnectTask finishes.
            if (mqttClient != null && !reconnecting) {
                try {
                    ApmsLog.info("MQTT connectionLost !!!! ");
                    connected = false;
                    reconnecting = true;
                    mqttClient.unsubscribe(userId);
                    mqttClient.disconnect();
                } catch (Exception ex) {
                    if (cause.toString() != null)
                        ApmsLog.error(ex.toString() + cause.toString());
                    else
                        ApmsLog.error(ex.toString());
                }
                // Posted even when unsubscribe throws, as it does on a lost connection.
                handler.sendEmptyMessage(1732);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) {
            if (mqttMessage != null && mqttMessage.getPayload() != null) {
                String messageBody = new String(mqttMessage.getPayload());
                ApmsLog.info("MQTT messageArrived !!!! " + messageBody);

                Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
                intent.setAction("org.mosquitto.android.mqtt.MSGRECVD");
                intent.putExtra("org.mosquitto.android.mqtt.MSG", messageBody);
                getApplicationContext().sendBroadcast(intent);
                stopSelf();
            } else {
                ApmsLog.info("MQTT message is null");
            }
        }

        // Only logs the token.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            if (token != null) {
                ApmsLog.debug("deliveryComplete : " + token.toString());
            }
        }
    };

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on the serial
     * executor's worker; the URI fields carry the parsed parts from the first method to the
     * second.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        URI serverUri = null;
        String scheme = null;
        String host = null;
        /**
         * getPort returns -1 when the configured URL has no explicit port.
         */
        int port = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                connecting = true;
                // The client is rebuilt from scheme, host and port only; MemoryPersistence keeps
                // no state across restarts, and if parsing or construction throws, mqttClient
                // keeps its previous value.
                serverUri = new URI(AppConfig.getMqttServerUrl(getApplicationContext()));
                scheme = serverUri.getScheme();
                host = serverUri.getHost();
                port = serverUri.getPort();
                ApmsLog.info("MQTT onPreExecute !!!! " + scheme + "://" + host + ":" + port);
                mqttClient = new MqttClient(scheme + "://" + host + ":" + port, deviceToken, new MemoryPersistence());
            } catch (Exception ex) {
                ApmsLog.error(ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mqttClient != null) {
                    mqttClient.setCallback(callback);
                    connectOptions = new MqttConnectOptions();
                    // For the "ssl" scheme, only the certificate stored under "ssl_sign_key" is
                    // trusted; a failure is logged and the connect still goes ahead without the
                    // custom socket factory.
                    if ("ssl".equals(scheme)) {
                        try {
                            String publicKey = DbKeyStore.getKey(getApplicationContext(), "ssl_sign_key");
                            String publicKeyPassword = DbKeyStore.getKey(getApplicationContext(), "ssl_sign_pass");
                            connectOptions.setSocketFactory(SslSocketFactories.createFromCertificate(new ByteArrayInputStream(publicKey.getBytes()), publicKeyPassword));
                        } catch (Exception ex) {
                            ApmsLog.error(ex.getMessage() + " / retry in progress..");
                            // Refresh the configuration once, after a random delay
                            int retrySsl = Math.max(retryPrefs.getInt("retrySsl"), 0);
                            // Math.max clamps any negative stored value to 0; since nothing here
                            // resets retrySsl, no further refresh is scheduled once it reaches 1.
                            if (retrySsl != 1) {
                                // Picks a delay of 0–300 seconds in milliseconds; a random 125
                                // gives 125000 ms.
                                int sec = randomBetween(0, 300) * 1000;
                                ApmsLog.debug("Timer = " + sec + "ms");
                                timer = new Timer();
                                timer.schedule(new ConfigRequestTask(), sec);
                                retryPrefs.saveInt("retrySsl", retrySsl + 1);
                            }
                        }
                    }
                    // With a clean session the broker drops subscriptions on disconnect, so
                    // onPostExecute subscribes after each connect; automatic reconnect is off, so
                    // reconnects come only from the handler.
                    connectOptions.setCleanSession(true);
                    connectOptions.setKeepAliveInterval(getKeepAliveInterval());
                    connectOptions.setAutomaticReconnect(false);
                    connectOptions.setUserName(deviceToken);
                    connectOptions.setPassword(userId.toCharArray());
                    // Blocks this worker until the connect succeeds or fails; a failure is caught
                    // and seen in onPostExecute as isConnected() being false.
                    mqttClient.connect(connectOptions);
                }
            }  catch (Exception ex) {
                ApmsLog.error(ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if(mqttClient != null) {
                    // Only the failure path posts a retry; a connect gives a later loss its
                    // retries again.
                    if (mqttClient.isConnected()) {
                        ApmsLog.info("MQTT onPostExecute Connected !!!!");
                        connected = true;
                        reconnecting = false;
                        connecting = false;
                        // Resets the persisted retry budget before subscribing at QoS 0; if
                        // subscribe throws, the flags have already been set.
                        retryPrefs.saveInt("retryCount", 0);
                        mqttClient.subscribe(userId, 0);
                    } else {
                        ApmsLog.info("MQTT onPostExecute Not Connected !!!!");
                        connected = false;
                        reconnecting = false;
                        // The message is queued on the main looper and handled only after
                        // onPostExecute returns, so connecting is already false when the handler
                        // checks it.
                        handler.sendEmptyMessage(1732);
                        connecting = false;
                    }
                } else {
                    ApmsLog.debug("onPostExecute mClient is null");
                }
            } catch (Exception ex) {
                ApmsLog.error(ex.toString());
            }
        }
    }

    /**
     * The isHeld check avoids releasing an unheld lock, which throws a RuntimeException.
     */
    private final Runnable releaseLockTask = new Runnable() {
        @Override
        public void run() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    // Reconnects up to three times after each loss while no connection attempt is running
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1732 is posted both by connectionLost and by a failed onPostExecute.
            if (msg.what == 1732 && mqttClient != null) {
                try {
                    // retryCount is persisted and reset by a successful connect.
                    if(!mqttClient.isConnected() || !connected) {
                        int retryCount = Math.max(retryPrefs.getInt("retryCount"), 0);
                        // Counts 0, 1 and 2 each queue a task and store 1, 2 and 3; at 3 no
                        // further task starts until a successful connect resets the count.
                        if (retryCount != 3 && !connecting) {
                            ApmsLog.info("MQTT RETRY !!");
                            new ConnectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            retryPrefs.saveInt("retryCount", retryCount + 1);
                        }
                    }
                } catch (Exception ex) {
                    ApmsLog.error(ex.getMessage());
                }
            }
            super.handleMessage(msg);
        }
    };
}
