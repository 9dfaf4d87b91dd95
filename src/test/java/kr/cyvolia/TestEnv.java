package kr.cyvolia;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.valtarel.sdk.ApmsClient;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.db.TasDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;

/**
 * What the tests share: a fresh SDK state per test, the stand-in API server on the port that
 * api_server_url names, and a wait that runs the main looper.
 */
public final class TestEnv {

    private TestEnv() {
    }

    /**
     * Drops the SDK's singletons, which would still point at the previous test's files, and gives
     * the device the ANDROID_ID a real one has.
     */
    public static void reset() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "2f6c1d0e9a7b3c45");
        for (Class<?> type : new Class<?>[] {PmsDatabase.class, TasDatabase.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(ApmsClient.class, "instanceApms", null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ApiServer startServer() throws Exception {
        reset();
        return new ApiServer(Uri.parse(AppConfig.getApiServerUrl(RuntimeEnvironment.getApplication())).getPort());
    }

    /** Runs the main looper, its clock keeping pace, until condition holds; fails after ms. */
    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The params of each request the server kept for api, in order. */
    public static List<JSONObject> sent(ApiServer server, String api) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (server.received) {
            for (JSONObject r : server.received) {
                if (api.equals(r.optString("api"))) {
                    out.add(r.optJSONObject("params"));
                }
            }
        }
        return out;
    }
}
