package com.valtarel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valtarel.sdk.core.DbKeyStore;

import kr.cyvolia.TestEnv;
import kr.cyvolia.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ClickPushReceiverTest {

    @Test
    public void clickStoresMessageIdAndReachesNotiReceiver() throws Exception {
        ApiServer server = TestEnv.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(app, ClickPushReceiver.class).putExtra("i", "m7").putExtra("notiTitle", "Sale"));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("m7", DbKeyStore.getKey(app, "push_msg_id"));
            // NotiReceiver, the configured noti_receiver_class, opens the app with the push.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("Sale", started.getStringExtra("notiTitle"));
        } finally {
            server.stop();
        }
    }
}
