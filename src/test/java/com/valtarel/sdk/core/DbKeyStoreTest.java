/*
 * Checks the database-backed key store and the preferences wrapper: a key reads back as the last
 * value written, and asset properties and preferences fall back to fixed defaults.
 */
package com.valtarel.sdk.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valtarel.sdk.db.PmsDatabase;

import kr.cyvolia.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbKeyStoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keepsUpdatesAndReadsBackKeys() {
        // A key never written reads as the empty string.
        assertEquals("", DbKeyStore.getKey(app, "sender_time"));
        DbKeyStore.putKey(app, "sender_time", "60");
        DbKeyStore.putKey(app, "sender_time", "30");
        assertEquals("30", DbKeyStore.getKey(app, "sender_time"));
        // The second put replaced the first row instead of adding one.
        assertEquals(1, PmsDatabase.getInstance(app).countDataByKey("sender_time"));
        // A missing or empty asset property reads "", never null.
        assertEquals("", AssetConfig.getValue(app, "mqtt_server_url_ssl"));
        assertEquals("", AssetConfig.getValue(app, "no_such_key"));
    }

    @Test
    public void prefsDoubleIsZeroWhenMissingAndMinusOneWhenUnparseable() {
        PrefsStore prefs = new PrefsStore(app);
        assertEquals(0.0, prefs.getDouble("lat"), 0);
        prefs.saveDouble("lat", 37.5);
        // A fresh PrefsStore reads the value, so it was stored and not only held by the first
        // instance.
        assertEquals(37.5, new PrefsStore(app).getDouble("lat"), 0);
        prefs.saveString("lat", "north");
        // Stored text that is not a number reads as -1, unlike a missing key's 0.
        assertEquals(-1, prefs.getDouble("lat"), 0);
    }
}
