package com.valtarel.sdk.push.mqtt;

import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.push.PushReceiver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.UUID;

import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

public class MQTTServiceTest extends ServerTest {
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Random for each test instance, so the topic, which is the user id, does not mix with other
     * runs' messages on the shared broker.
     */
    private final String user = "u" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        AppConfig.setAppUserId(app, user);
    }

    /** MQTT.START to RestartReceiver, and the service it starts. */
    private ServiceController<MQTTService> start() {
        app.sendBroadcast(new Intent(app, RestartReceiver.class).setAction("MQTT.START"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service, which is then built with that same intent so it
        // sees what RestartReceiver passed.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MQTTService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MQTTService.class, started).create().startCommand(0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The keep-alive alarm's MQTT.START, through RestartReceiver to the running service. */
    private void tick(ServiceController<MQTTService> service) {
        // The alarm's saved intent is broadcast as if the alarm had fired.
        app.sendBroadcast(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The restart lands on the service that is already running, as a second start command
        // rather than a new instance.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** Runs the queued connect tasks and what they post until none is left; their count. */
    private static int connects(PausedExecutorService tasks) {
        int attempts = 0;
        // Each round runs everything queued, then the main looper, whose results may queue further
        // attempts. It ends after a round runs nothing, or after six rounds; one failure plus
        // three retries counts 4.
        for (int i = 0, n; i < 6 && (n = tasks.runAll()) > 0; i++) {
            attempts += n;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return attempts;
    }

    /** Publishes msgId on the user's topic and waits until the service hands it to PushReceiver. */
    private void reachesPushReceiver(String msgId) throws Exception {
        MqttClient publisher = new MqttClient(BROKER, "p" + UUID.randomUUID(), new MemoryPersistence());
        publisher.connect();
        // QoS 1 and not retained, so only a connection already subscribed receives it.
        publisher.publish(user, ("{\"i\":\"" + msgId + "\"}").getBytes(), 1, false);
        publisher.disconnect();
        publisher.close();
        // Polls for a broadcast to PushReceiver whose payload carries the id, which shows the
        // connection is still live.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && PushReceiver.class.getName().equals(i.getComponent().getClassName())
                && i.getStringExtra("org.mosquitto.android.mqtt.MSG").contains(msgId)), 10000);
    }

    @Test
    public void messageOnUserTopicReachesPushReceiver() throws Exception {
        AppConfig.setRegistrationId(app, "t" + UUID.randomUUID());
        DbKeyStore.putKey(app, "noti_flag", "Y");
        DbKeyStore.putKey(app, "etq_start", "2359");
        DbKeyStore.putKey(app, "etq_end", "0000");
        MqttClient publisher = new MqttClient(BROKER, "p" + UUID.randomUUID(), new MemoryPersistence());
        publisher.connect();
        // Retained, so the broker hands it to the service once it has subscribed.
        publisher.publish(user, "{\"i\":\"m9\",\"notiTitle\":\"Sale\",\"notiMsg\":\"Half price\",\"t\":\"T\"}".getBytes(), 1, true);
        ServiceController<MQTTService> service = start();
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch((Notification n) -> "Sale".equals(shadowOf(n).getContentTitle())), 15000);
            // After showing the message the service stops itself, yet its keep-alive alarm stays
            // scheduled.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);

            ShadowAlarmManager.ScheduledAlarm keepAlive = alarms().peekNextScheduledAlarm();
            // A repeating interval between 400000 and 460000 ms.
            assertTrue(keepAlive.getIntervalMs() >= 400000 && keepAlive.getIntervalMs() <= 460000);
            Intent restart = shadowOf(keepAlive.operation).getSavedIntent();
            assertEquals(RestartReceiver.class.getName(), restart.getComponent().getClassName());
            assertEquals("MQTT.START", restart.getAction());
        } finally {
            // Under MQTT an empty retained payload clears the retained message on the broker, so
            // later runs do not receive it.
            publisher.publish(user, new byte[0], 1, true);
            publisher.disconnect();
            publisher.close();
            service.destroy();
        }
        // Destroying the service cancels the keep-alive alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void keepAliveTickKeepsTheLiveConnectionAndWakeLocksEnd() throws Exception {
        AppConfig.setRegistrationId(app, "t" + UUID.randomUUID());
        // The screen is reported off while the service runs.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks now queue on tasks until connects runs them.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ServiceController<MQTTService> service = start();
        // The wake lock taken by this start, checked later for release.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, connects(tasks));

        tick(service);
        // The connection is live, so the tick starts no new attempt.
        assertEquals(0, connects(tasks));
        // After thirty seconds of main-looper time, the first wake lock must no longer be held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(first.isHeld());
        reachesPushReceiver("m10");
        service.destroy();
    }

    @Test
    public void failedConnectIsRetriedThreeTimesAndAConnectRenewsTheRetries() throws Exception {
        int port;
        // A port that was bound and closed at once, so connecting there fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // Stores the closed port as the broker's TCP url.
        DbKeyStore.putKey(app, "mqtt_server_check", "Y");
        DbKeyStore.putKey(app, "mqtt_server_tcp_url", "tcp://127.0.0.1:" + port);
        String token = "t" + UUID.randomUUID();
        AppConfig.setRegistrationId(app, token);
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ServiceController<MQTTService> service = start();
        // One failed connect and three retries.
        assertEquals(4, connects(tasks));

        // The next tick reaches the broker; then a client under the same id takes the connection.
        DbKeyStore.putKey(app, "mqtt_server_tcp_url", BROKER);
        tick(service);
        // A single attempt, which succeeds and renews the retries.
        assertEquals(1, connects(tasks));
        // Under MQTT, a broker drops an existing session when another client connects with the
        // same client id, here the registration token.
        MqttClient other = new MqttClient(BROKER, token, new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
        // The dropped connection makes the service try again.
        waitFor(() -> connects(tasks) > 0, 10000);
        reachesPushReceiver("m11");
        service.destroy();
    }

    @Test
    public void withoutTokenServiceStops() {
        ServiceController<MQTTService> service = start();
        // No registration id is stored here, so the service stops at once and arms no alarm.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
