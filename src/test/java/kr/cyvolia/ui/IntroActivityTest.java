package kr.cyvolia.ui;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DbKeyStore;

import kr.cyvolia.Prefs;
import kr.cyvolia.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchCertifiesSendsFirstRunRequestsAndOpensMain() throws Exception {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity activity = controller.get();

        waitFor(() -> Prefs.getBoolean("APP_FIRST"), 10000);
        assertEquals("Y", DbKeyStore.getKey(activity, "ring_flag"));
        assertFalse(AppConfig.getAppUserId(activity).isEmpty());
        assertEquals(16, AppConfig.getEncKey(activity).length());
        assertEquals(1, sent(server, "logout.m").size());
        assertEquals("2359", sent(server, "setConfig.m").get(0).getString("etqStart"));

        waitFor(activity::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
