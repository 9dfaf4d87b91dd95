/*
 * Robolectric tests that drive ApiRequester against the ServerTest server or a local HttpServer.
 * They check the codes the callback gets, what the server received, and what lands in AppConfig,
 * DbKeyStore and the log table. Requests answer asynchronously, so each test waits with waitFor
 * until the shared callback has recorded enough answers.
 */
package com.valtarel.sdk.api;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.PrefsStore;
import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.request.SetConfigRequest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ApiRequesterTest extends ServerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> codes = new ArrayList<>();
    private final List<String> msgs = new ArrayList<>();
    /**
     * msg is recorded before code, so once waitFor counts a code its msg is already there; an
     * answer with null JSON records a null msg.
     */
    private final ApiRequester.ResponseCallback callback = (code, json) -> {
        msgs.add(json == null ? null : json.optString("msg"));
        codes.add(code);
    };

    /**
     * answers is the running total for the test, not the count for this call, so the third
     * getConfig in a test waits for 3.
     */
    private void getConfig(int answers) throws Exception {
        new ApiRequester(ctx).request("getConfig.m", new JSONObject(), callback);
        waitFor(() -> codes.size() == answers, 10000);
    }

    /**
     * With api_log_flag "Y", the first request certifies the device, so deviceCert.m reaches the
     * server before setConfig.m. Today's "A" rows then number two, the last for setConfig, with
     * RESULT holding JSON whose etqStart is 2200.
     */
    @Test
    public void firstRequestCertifiesThenSendsStoresAndLogs() throws Exception {
        DbKeyStore.putKey(ctx, "api_log_flag", "Y");
        new SetConfigRequest(ctx).requestSetConfig("Y", "Y", "N", "2200", "0700", callback);
        waitFor(() -> !codes.isEmpty(), 10000);

        assertEquals(Arrays.asList("000"), codes);
        assertEquals("deviceCert.m", server.received.get(0).getString("api"));
        assertEquals("2200", sent(server, "setConfig.m").get(0).getString("etqStart"));
        assertEquals("devicecert_complete", AppConfig.getDeviceCertStatus(ctx));
        assertEquals("N", DbKeyStore.getKey(ctx, "mkt_flag"));
        assertEquals("0700", DbKeyStore.getKey(ctx, "etq_end"));
        try (Cursor logs = PmsDatabase.getInstance(ctx).getLogs("A", DateUtil.getCurrentDate())) {
            assertEquals(2, logs.getCount());
            logs.moveToLast();
            assertEquals("setConfig", PmsDatabase.getColumnString(logs, "API"));
            assertEquals("2200", new JSONObject(PmsDatabase.getColumnString(logs, "RESULT")).getString("etqStart"));
        }
    }

    /**
     * License flag "E" gives 907 and "P" gives 906 with nothing sent, while "Y" lets getConfig
     * through with "000". With app_deny_flag "Y", getConfig gets 908 but setConfig is still sent
     * and answered, so the server sees one of each.
     */
    @Test
    public void licenceAndDenyFlagsBlockBeforeSending() throws Exception {
        DbKeyStore.putKey(ctx, "license_flag", "E");
        getConfig(1);
        DbKeyStore.putKey(ctx, "license_flag", "P");
        getConfig(2);
        DbKeyStore.putKey(ctx, "license_flag", "Y");
        getConfig(3);
        DbKeyStore.putKey(ctx, "app_deny_flag", "Y");
        DbKeyStore.putKey(ctx, "noti_flag", "N");
        getConfig(4);
        new SetConfigRequest(ctx).requestSetConfig("Y", "N", "N", "2200", "0700", callback);
        waitFor(() -> codes.size() == 5, 10000);

        assertEquals(Arrays.asList("907", "906", "000", "908", "000"), codes);
        assertEquals(1, sent(server, "getConfig.m").size());
        assertEquals(1, sent(server, "setConfig.m").size());
    }

    /**
     * Moving pref_last_api_time back 31 * 60000 = 1860000 ms expires the session. Both answers are
     * still "000", yet the server sees deviceCert.m twice and getConfig.m three times.
     * api_log_flag is not set here, and no "A" rows are kept.
     */
    @Test
    public void expiredSessionRecertifiesAndRetries() throws Exception {
        getConfig(1);
        new PrefsStore(ctx).saveString("pref_last_api_time", "" + (System.currentTimeMillis() - 31 * 60000));
        getConfig(2);

        assertEquals(Arrays.asList("000", "000"), codes);
        assertEquals(2, sent(server, "deviceCert.m").size());
        assertEquals(3, sent(server, "getConfig.m").size());
        assertEquals(0, PmsDatabase.getInstance(ctx).getLogs("A", DateUtil.getCurrentDate()).getCount());
    }

    /**
     * After expiry, two requests share one ApiRequester, giving three answers counting the first
     * getConfig. Every login.m the server got, resends included, still carries custId C1, not the
     * other request's params.
     */
    @Test
    public void twoExpiredRequestsOnOneInstanceEachResendTheirOwnParams() throws Exception {
        getConfig(1);
        new PrefsStore(ctx).saveString("pref_last_api_time", "" + (System.currentTimeMillis() - 31 * 60000));
        ApiRequester requester = new ApiRequester(ctx);
        requester.request("login.m", new JSONObject().put("custId", "C1"), callback);
        requester.request("getConfig.m", new JSONObject().put("n", "2"), callback);
        waitFor(() -> codes.size() == 3, 10000);

        assertEquals(Arrays.asList("000", "000", "000"), codes);
        for (JSONObject params : sent(server, "login.m")) {
            assertEquals("C1", params.getString("custId"));
        }
    }

    /**
     * The session is made current by hand (user id, a 16-character encKey, complete status, last
     * call now), so no recertification runs until the time is moved back.
     */
    @Test
    public void failuresReachTheCallbackWithTheirCode() throws Exception {
        AppConfig.setAppUserId(ctx, "U1");
        AppConfig.setEncKey(ctx, "0123456789abcdef");
        AppConfig.setDeviceCertStatus(ctx, "devicecert_complete");
        new PrefsStore(ctx).saveString("pref_last_api_time", "" + System.currentTimeMillis());
        Map<String, String> answers = new HashMap<>();
        // Port 0 lets the system pick a free port; the handler answers each path, minus its
        // leading slash, with the body stored in answers.
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            byte[] body = answers.get(ex.getRequestURI().getPath().substring(1)).getBytes("UTF-8");
            // Length -1 tells HttpServer to send no body at all.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fixed.start();
        // These two keys point the requests at the fixed server.
        DbKeyStore.putKey(ctx, "api_server_check", "Y");
        DbKeyStore.putKey(ctx, "server_url", "http://127.0.0.1:" + fixed.getAddress().getPort() + "/");
        try {
            // An empty answer is expected to give 903, and a body that is not JSON 902.
            answers.put("getConfig.m", "");
            getConfig(1);
            answers.put("getConfig.m", "not json");
            getConfig(2);
            // An expired session whose re-certification fails.
            answers.put("getConfig.m", "{\"code\":\"000\",\"msg\":\"ok\"}");
            answers.put("deviceCert.m", "{\"code\":\"801\",\"msg\":\"refused\"}");
            // Expired again, with deviceCert.m answering 801: the callback gets that 801 instead
            // of a getConfig answer.
            new PrefsStore(ctx).saveString("pref_last_api_time", "" + (System.currentTimeMillis() - 31 * 60000));
            getConfig(3);
        } finally {
            fixed.stop(0);
        }
        // A device without a mobile radio, its wifi off.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        getConfig(4);

        assertEquals(Arrays.asList("903", "902", "801", "902"), codes);
        assertEquals("network not available", msgs.get(3));
    }

    @Test
    public void getToClosedPortIsRetriedTwiceThenAnswers902() throws Exception {
        String url;
        // The socket only reserves a free port and is closed at once, so the URL points at a port
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/getConfig.m";
        }
        int[] attempts = {0};
        // Counts every finished Volley request whose URL starts with url, retries included.
        com.android.volley.RequestQueue.RequestFinishedListener<Object> counter = r -> {
            if (r.getUrl().startsWith(url)) {
                attempts[0]++;
            }
        };
        RequestQueue.getInstance().getQueue().addRequestFinishedListener(counter);
        try {
            // Twice: the second call is retried as often, so the count was reset after the 902.
            for (int round = 1; round <= 2; round++) {
                // n is a fixed copy of round for the lambda. Each round expects 3 more attempts
                // (one send and two retries) and one more 902: 3 and 1 after round 1, then 6 and 2
                // after round 2.
                int n = round;
                new ApiRequester(ctx).requestWithRetry(url, new JSONObject().put("a", "1"), callback);
                waitFor(() -> attempts[0] == 3 * n && codes.size() == n, 10000);
            }
        } finally {
            RequestQueue.getInstance().getQueue().removeRequestFinishedListener(counter);
        }
        assertEquals(Arrays.asList("902", "902"), codes);

        // Two at once on one requester: each retry keeps its own params.
        List<String> urls = new ArrayList<>();
        com.android.volley.RequestQueue.RequestFinishedListener<Object> keeper = r -> urls.add(r.getUrl());
        RequestQueue.getInstance().getQueue().addRequestFinishedListener(keeper);
        try {
            ApiRequester requester = new ApiRequester(ctx);
            // Both requests run at once on one requester. Each finished URL for A must be url +
            // "A?a=1" and each for B url + "B?b=2", so the params travel in the query string and
            // every retry keeps its own.
            requester.requestWithRetry(url + "A", new JSONObject().put("a", "1"), callback);
            requester.requestWithRetry(url + "B", new JSONObject().put("b", "2"), callback);
            waitFor(() -> codes.size() == 4, 10000);
        } finally {
            RequestQueue.getInstance().getQueue().removeRequestFinishedListener(keeper);
        }
        for (String u : urls) {
            assertEquals(u, u.startsWith(url + "A") ? url + "A?a=1" : url + "B?b=2", u);
        }
    }
}
