/*
 * Feeds Firebase events to the two push services. A message from a sender other than the
 * configured one is dropped. The configured sender's message is forwarded to PushReceiver, which
 * sends an acknowledgment upstream. A token refresh stores the token as the registration id.
 */
package com.valtarel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.valtarel.sdk.core.AppConfig;

import java.util.List;

import kr.cyvolia.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCMPushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Messages sent upstream through the shared FirebaseMessaging instance, cleared before each
     * test so only that test's sends count.
     */
    private final List<RemoteMessage> upstream = FirebaseMessaging.getInstance().sent;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        upstream.clear();
    }

    private void deliver(String from) {
        // from names the sender, and google.message_id is the id the acknowledgment echoes back.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", from)
                .putExtra("google.message_id", "0:17").putExtra("i", "m1").putExtra("notiTitle", "Sale")
                .putExtra("notiMsg", "Half price today").putExtra("t", "T");
        Robolectric.buildService(FCMPushService.class, push).create().startCommand(0, 1);
        // Lets the broadcast the service sends reach PushReceiver before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageFromConfiguredSenderReachesPushReceiverOthersDropped() {
        deliver("200000000002");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        deliver("100000000001");
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PushReceiver.class.getName(), forwarded.getComponent().getClassName());
        // PushReceiver acknowledges the message upstream with the push's fields.
        assertEquals(1, upstream.size());
        // Addressed as the sender id plus @gcm.googleapis.com, and carrying the original message
        // id.
        assertEquals("100000000001@gcm.googleapis.com", upstream.get(0).getTo());
        assertEquals("0:17", upstream.get(0).getMessageId());
        assertTrue(upstream.get(0).getData().get("data").contains("\"notiTitle\":\"Sale\""));
    }

    @Test
    public void tokenRefreshStoresRegistrationId() {
        Robolectric.buildService(GetFCMInstanceID.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The token FirebaseInstanceId reports is what AppConfig then returns as the registration
        // id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppConfig.getRegistrationId(app));
    }
}
