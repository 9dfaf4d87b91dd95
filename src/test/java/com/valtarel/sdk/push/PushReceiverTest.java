/*
 * Delivers pushes to PushReceiver the way MQTTService broadcasts them and checks what follows. A
 * repeated message id is stored once, notifications respect the quiet-hours window saved through
 * SetConfigRequest, and each notification opens its own message. A push with no title restarts
 * MQTT instead, and a popup push with a picture fetches it and starts PushPopupActivity. Windows
 * are set relative to the current time so the checks hold at any hour.
 */
package com.valtarel.sdk.push;

import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.push.mqtt.RestartReceiver;
import com.valtarel.sdk.request.SetConfigRequest;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushReceiverTest extends ServerTest {
    /**
     * Left without its closing brace so tests can append more fields before closing it.
     */
    static final String PUSH = "{\"i\":\"m1\",\"notiTitle\":\"Sale\",\"notiMsg\":\"Half price today\",\"t\":\"T\"";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Notifications on and quiet hours start to end, stored as the app stores them. */
    private void setConfig(String start, String end) throws Exception {
        // A one-element array, because the callback lambda cannot assign a local variable.
        String[] code = {null};
        new SetConfigRequest(app).requestSetConfig("Y", "Y", "N", start, end, (c, json) -> code[0] = c);
        waitFor(() -> code[0] != null, 10000);
        // The test requires result code 000 before it relies on the stored window.
        assertEquals("000", code[0]);
    }

    /** Seoul's HHmm the given minutes from now. */
    private static String hhmm(int minutes) {
        String now = DateUtil.getCurrentHourMinute();
        // Minutes since midnight, shifted and wrapped into 0 to 1439; adding 1440 keeps negative
        // shifts positive. At 23:30 with +60: 1410+60+1440 = 2910, and 2910 mod 1440 = 30, which
        // gives 0030.
        int m = (Integer.parseInt(now.substring(0, 2)) * 60 + Integer.parseInt(now.substring(2)) + minutes + 1440) % 1440;
        return String.format("%02d%02d", m / 60, m % 60);
    }

    /** A push as MQTTService broadcasts it, delivered. */
    static void push(Context ctx, String json) {
        ctx.sendBroadcast(new Intent(ctx, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> posted(Context ctx) {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void pushOutsideQuietHoursIsStoredOnceAndNotified() throws Exception {
        // The window starts an hour ahead and ends an hour ago, wrapping over midnight, so now
        // lies outside it.
        setConfig(hhmm(60), hhmm(-60));
        push(app, PUSH + "}");
        push(app, PUSH + "}");

        // The same i sent twice leaves a single message row.
        assertEquals(1, PmsDatabase.getInstance(app).countRows("TBL_MSG"));
        assertTrue(sent("com.valtarel.sdk.push"));
        Notification n = posted(app).get(0);
        assertEquals("Sale", shadowOf(n).getContentTitle());
        assertEquals("Half price today", shadowOf(n).getBigText());
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        // A window from 2359 to 0000, which these tests rely on to let pushes be notified.
        setConfig("2359", "0000");
        push(app, PUSH + "}");
        push(app, PUSH.replace("m1", "m2") + "}");

        Set<String> opened = new HashSet<>();
        for (Notification n : posted(app)) {
            // Each notification's pending intent carries its own i, so two distinct ids come back.
            opened.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("i"));
        }
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2")), opened);
    }

    @Test
    public void pushWithNoQuietHoursStoredIsNotified() {
        // Only the notification flag is stored, with no etq_start or etq_end keys.
        DbKeyStore.putKey(app, "noti_flag", "Y");
        push(app, PUSH + "}");
        assertEquals(1, posted(app).size());
    }

    @Test
    public void pushWithinQuietHoursIsNotNotified() throws Exception {
        // Now lies inside the window, which runs from an hour ago to an hour ahead.
        setConfig(hhmm(-60), hhmm(60));
        push(app, PUSH + "}");
        assertTrue(posted(app).isEmpty());
    }

    @Test
    public void pushWithoutTitleRestartsMqtt() throws Exception {
        setConfig("2359", "0000");
        push(app, "{\"i\":\"m2\",\"notiMsg\":\"x\",\"t\":\"T\"}");

        assertTrue(posted(app).isEmpty());
        // The restart goes to RestartReceiver as an explicit MQTT.FORCE_START broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "MQTT.FORCE_START".equals(i.getAction())
                && RestartReceiver.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void picturePushWithPopup() throws Exception {
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Port 0 takes any free local port, which is read back to build the notiImg URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        http.start();
        try {
            setConfig("2359", "0000");
            // Pairs the stored alert_flag with the push's popupFlag.
            DbKeyStore.putKey(app, "alert_flag", "Y");
            push(app, PUSH + ",\"popupFlag\":\"Y\",\"notiImg\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/p.png\"}");

            // Awaited rather than checked at once, since the notification follows the picture
            // download.
            waitFor(() -> !posted(app).isEmpty(), 10000);
            assertNotNull(shadowOf(posted(app).get(0)).getBigPicture());
            Intent popup = shadowOf(app).getNextStartedActivity();
            assertEquals(PushPopupActivity.class.getName(), popup.getComponent().getClassName());
            // Starting the popup from that intent shows the push's notiMsg as the dialog message.
            Robolectric.buildActivity(PushPopupActivity.class, popup).setup();
            assertEquals("Half price today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // Stops the server even when an assertion fails.
            http.stop(0);
        }
    }
}
