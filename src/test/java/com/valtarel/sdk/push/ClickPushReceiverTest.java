package com.valtarel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valtarel.sdk.core.DbKeyStore;

import kr.cyvolia.ServerTest;
import kr.cyvolia.ui.IntroActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClickPushReceiverTest extends ServerTest {

    @Test
    public void clickStoresMessageIdAndReachesNotiReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, ClickPushReceiver.class).putExtra("i", "m7").putExtra("notiTitle", "Sale"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("m7", DbKeyStore.getKey(app, "push_msg_id"));
        // NotiReceiver, the configured noti_receiver_class, opens the app with the push.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sale", started.getStringExtra("notiTitle"));
    }
}
