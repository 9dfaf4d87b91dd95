// Stand-in for the push platform's API server, which can't be had here: a small HTTP server on
// 127.0.0.1, written from the SDK's calls. It takes the POST field d, decrypts it as ApiRequester
// encrypts it, keeps what each API sends (received) and answers {"code":"000","msg":...} plus its
// data, encrypted as ApiRequester decrypts it. It sets no licence flag.
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtarel.sdk.core.crypto.Decryptor;
import com.valtarel.sdk.core.crypto.Encryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApiServer {
    /** The key of deviceCert.m and of the outer layer of every other request. */
    public static final String CERT_KEY = "REPLACE_WITH_KEY";
    private static final String[] CONFIG_KEYS = {"msgFlag", "notiFlag", "mktFlag", "etqStart", "etqEnd"};

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> userByDevice = new HashMap<>();
    /** Every request that decrypted: {"api", "appUserId", "params"}, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring(1);
        String answer;
        try {
            answer = answer(api, formField(readAll(exchange.getRequestBody()), "d"));
        } catch (Exception e) {
            answer = error("802", "bad request");
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String api, String d) throws Exception {
        String outer = Decryptor.decrypt(d, CERT_KEY);
        if (api.equals("deviceCert.m")) {
            JSONObject params = new JSONObject(outer);
            String appUserId = userByDevice.get(params.getString("uuid"));
            if (appUserId == null) {
                appUserId = "U" + (users.size() + 1);
                users.put(appUserId, new JSONObject().put("encKey", randomKey()));
                userByDevice.put(params.getString("uuid"), appUserId);
            }
            keep(api, appUserId, params);
            JSONObject reply = ok().put("appUserId", appUserId).put("encKey", users.get(appUserId).getString("encKey"));
            return Encryptor.encrypt(reply.toString(), CERT_KEY);
        }

        JSONObject wrapper = new JSONObject(outer);
        String appUserId = wrapper.getString("id");
        JSONObject user = users.get(appUserId);
        if (user == null) {
            return error("801", "unknown user");
        }
        String encKey = user.getString("encKey");
        JSONObject params = new JSONObject(Decryptor.decrypt(wrapper.getString("data"), encKey));
        JSONObject reply = ok();
        switch (api) {
            case "setConfig.m":
                for (String key : CONFIG_KEYS) {
                    user.put(key, params.optString(key));
                }
                // falls through: the answer is the stored settings
            case "getConfig.m":
                for (String key : CONFIG_KEYS) {
                    reply.put(key, user.optString(key));
                }
                break;
            case "login.m":
                user.put("custId", params.getString("custId"));
                break;
            case "logout.m":
                user.remove("custId");
                break;
            case "readMsg.m":
            case "visit.m":
            case "cart.m":
            case "purchase.m":
            case "collectLog.m":
                break;
            default:
                return error("803", "unknown api");
        }
        keep(api, appUserId, params);
        return Encryptor.encrypt(reply.toString(), encKey);
    }

    private void keep(String api, String appUserId, JSONObject params) throws Exception {
        received.add(new JSONObject().put("api", api).put("appUserId", appUserId).put("params", params));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", "000").put("msg", "success");
    }

    private static String error(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    private String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        throw new IOException("no field " + name);
    }
}
