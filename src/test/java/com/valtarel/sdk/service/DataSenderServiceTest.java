/*
 * Tests DataSenderService, which is started and stopped through static helpers and uploads the
 * visit, cart and purchase tables when its alarm fires. Rows reach the test server and leave the
 * tables, except when the answers are refusals. The service arms a one-shot alarm about a minute
 * ahead, and stopping uploads today's logs before the service stops itself.
 */
package com.valtarel.sdk.service;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.valtarel.sdk.ApmsClient;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.model.LogEntry;
import com.valtarel.sdk.request.DeviceCertRequest;

import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class DataSenderServiceTest extends ServerTest {
    private static final String[] TABLES = {"TBL_VISIT", "TBL_CART", "TBL_PURCHASE"};
    private Application app;
    private PmsDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApmsClient.getInstance(app);
        db = PmsDatabase.getInstance(app);
    }

    /**
     * Puts one row with KEY item1 in each table, starts the service through startSender, and fires
     * its alarm by hand.
     */
    private void startWithRows() throws Exception {
        for (String table : TABLES) {
            ContentValues row = new ContentValues();
            row.put("KEY", "item1");
            db.insertValuesInto(row, table);
        }
        DataSenderService.startSender(app);
        // Built from the intent startSender issued, so the service runs as the app starts it.
        Robolectric.buildService(DataSenderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // About 60000 ms after now, with 2000 ms of slack for test timing.
        assertEquals(60000, alarm.triggerAtTime - System.currentTimeMillis(), 2000);
        // Fires the alarm's PendingIntent directly.
        alarm.operation.send();
    }

    private int rows() {
        return db.countRows("TBL_VISIT") + db.countRows("TBL_CART") + db.countRows("TBL_PURCHASE");
    }

    @Test
    public void alarmSendsStoredRowsAndEmptiesTables() throws Exception {
        startWithRows();
        // Waits until every table is empty, then reads each request's JSON body.
        waitFor(() -> rows() == 0, 10000);
        // Each table goes to its own endpoint as a JSON array of its rows, with column KEY sent as
        // key.
        assertEquals("item1", sent(server, "visit.m").get(0).getJSONArray("visits").getJSONObject(0).getString("key"));
        assertEquals(1, sent(server, "cart.m").get(0).getJSONArray("carts").length());
        assertEquals(1, sent(server, "purchase.m").get(0).getJSONArray("purchases").length());
        // AlarmManager.set fires once, so the service arms the next one.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void systemRestartWithoutIntentArmsTheAlarm() {
        // A null intent, as when the system restarts the service, still arms the next alarm.
        Robolectric.buildService(DataSenderService.class).create().get().onStartCommand(null, 0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(60000, alarm.triggerAtTime - System.currentTimeMillis(), 2000);
    }

    @Test
    public void refusedUploadKeepsRows() throws Exception {
        AppConfig.setAppUserId(app, "U99");
        // Stored user id, encryption key and completed certification status, with API logging on
        // so each answer leaves a log row.
        AppConfig.setEncKey(app, "0123456789abcdef");
        AppConfig.setDeviceCertStatus(app, "devicecert_complete");
        DbKeyStore.putKey(app, "api_log_flag", "Y");
        startWithRows();
        // Each answer leaves an API log row before the request's own step runs.
        waitFor(() -> db.countRows("TBL_LOGS") == 3, 10000);
        // All three rows stay after the uploads are answered.
        assertEquals(3, rows());
    }

    @Test
    public void stopUploadsTodaysLogsAndStopsItself() throws Exception {
        boolean[] certified = {false};
        // Runs device certification against the test server first and waits for its callback.
        new DeviceCertRequest(app).requestDeviceCert(null, (code, json) -> certified[0] = true);
        waitFor(() -> certified[0], 10000);
        AppConfig.setAppTrackFlag(app, "Y");
        for (String type : new String[] {"A", "P"}) {
            LogEntry log = new LogEntry();
            log.date = DateUtil.getCurrentDate();
            log.logTypeFlag = type;
            log.privateLog = "p1";
            db.insertLog(log);
        }
        // An older P log that the stop must neither send nor delete.
        LogEntry old = new LogEntry();
        old.date = "20200101";
        old.logTypeFlag = "P";
        db.insertLog(old);

        // Drops the start intents queued so far, so the next one is the stop's.
        shadowOf(app).clearStartedServices();
        DataSenderService.stopSender(app);
        DataSenderService service = Robolectric.buildService(DataSenderService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000);
        JSONObject params = sent(server, "collectLog.m").get(0);
        // One of today's A logs under apiLogs, and today's P log under privateLogs.
        assertEquals(1, params.getJSONArray("apiLogs").length());
        assertEquals("p1", params.getJSONArray("privateLogs").getJSONObject(0).getString("privatelog"));
        // Today's two logs are removed once sent, and only the older log stays.
        assertEquals(1, db.countRows("TBL_LOGS"));
    }
}
