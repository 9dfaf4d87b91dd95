/*
 * Drives PushPopupActivity's dialog as a user would. The positive button finishes the activity,
 * records the push's message id, reports it read to the test server and starts IntroActivity with
 * the push's title. The negative button only finishes the activity. ServerTest supplies the server
 * whose received requests are inspected.
 */
package com.valtarel.sdk.push;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valtarel.sdk.core.DbKeyStore;

import kr.cyvolia.ServerTest;
import kr.cyvolia.ui.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClickPushReceiverTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** PushPopupActivity as PushReceiver starts it for a push; its dialog. */
    private PushPopupActivity popup() {
        // Extras i, notiTitle and notiMsg carry the message id, title and text the popup works
        // with.
        Intent push = new Intent(app, PushPopupActivity.class)
                .putExtra("i", "m7").putExtra("notiTitle", "Sale").putExtra("notiMsg", "Half price");
        return Robolectric.buildActivity(PushPopupActivity.class, push).setup().get();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupOkStoresMessageIdAndReachesNotiReceiver() throws Exception {
        PushPopupActivity activity = popup();
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals("m7", DbKeyStore.getKey(app, "push_msg_id"));
        // NotiReceiver, the configured noti_receiver_class, reports the read and opens the app.
        waitFor(() -> !sent(server, "readMsg.m").isEmpty(), 10000);
        // The read report is awaited for up to ten seconds before its first reads entry is checked
        // for m7.
        assertEquals("m7", sent(server, "readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sale", started.getStringExtra("notiTitle"));
    }

    @Test
    public void popupCancelOnlyCloses() {
        PushPopupActivity activity = popup();
        press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // No broadcast at all goes out, so nothing reaches a receiver.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
