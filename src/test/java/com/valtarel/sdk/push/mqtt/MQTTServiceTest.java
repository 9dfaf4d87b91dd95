package com.valtarel.sdk.push.mqtt;

import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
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

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DbKeyStore;

import java.net.InetAddress;
import java.net.ServerSocket;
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

public class MQTTServiceTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String user = "u" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        AppConfig.setAppUserId(app, user);
    }

    /** MQTT.START to RestartReceiver, and the service it starts. */
    private ServiceController<MQTTService> start() {
        app.sendBroadcast(new Intent(app, RestartReceiver.class).setAction("MQTT.START"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MQTTService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MQTTService.class, started).create().startCommand(0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void messageOnUserTopicReachesPushReceiver() throws Exception {
        AppConfig.setRegistrationId(app, "t" + UUID.randomUUID());
        DbKeyStore.putKey(app, "noti_flag", "Y");
        DbKeyStore.putKey(app, "etq_start", "2359");
        DbKeyStore.putKey(app, "etq_end", "0000");
        MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", "p" + UUID.randomUUID(), new MemoryPersistence());
        publisher.connect();
        // Retained, so the broker hands it to the service once it has subscribed.
        publisher.publish(user, "{\"i\":\"m9\",\"notiTitle\":\"Sale\",\"notiMsg\":\"Half price\",\"t\":\"T\"}".getBytes(), 1, true);
        ServiceController<MQTTService> service = start();
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch((Notification n) -> "Sale".equals(shadowOf(n).getContentTitle())), 15000);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);

            ShadowAlarmManager.ScheduledAlarm keepAlive = alarms().peekNextScheduledAlarm();
            assertTrue(keepAlive.getIntervalMs() >= 400000 && keepAlive.getIntervalMs() <= 460000);
            Intent restart = shadowOf(keepAlive.operation).getSavedIntent();
            assertEquals(RestartReceiver.class.getName(), restart.getComponent().getClassName());
            assertEquals("MQTT.START", restart.getAction());
        } finally {
            publisher.publish(user, new byte[0], 1, true);
            publisher.disconnect();
            publisher.close();
            service.destroy();
        }
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void failedConnectIsRetriedThreeTimes() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        DbKeyStore.putKey(app, "mqtt_server_check", "Y");
        DbKeyStore.putKey(app, "mqtt_server_tcp_url", "tcp://127.0.0.1:" + port);
        AppConfig.setRegistrationId(app, "t" + UUID.randomUUID());
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start();

        int attempts = 0;
        for (int i = 0, n; i < 6 && (n = tasks.runAll()) > 0; i++) {
            attempts += n;
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, attempts);
    }

    @Test
    public void withoutTokenServiceStops() {
        ServiceController<MQTTService> service = start();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
