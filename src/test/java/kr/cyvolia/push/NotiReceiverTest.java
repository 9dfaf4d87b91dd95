/*
 * Checks what happens when the app broadcasts its notification-click action with message id extra
 * i and link extra d. The app must report the read to the server and open IntroActivity in a new
 * task that carries both extras.
 */
package kr.cyvolia.push;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;
import kr.cyvolia.ui.IntroActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotiReceiverTest extends ServerTest {

    @Test
    public void clickSendsReadLogAndStartsIntroWithTheExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("kr.cyvolia.notification").setPackage(app.getPackageName())
                .putExtra("i", "M42").putExtra("d", "https://www.site.example/ev"));

        // The read log goes out on a background request, so the test waits for the server to
        // record it before checking the msgId.
        waitFor(() -> !sent(server, "readMsg.m").isEmpty(), 10000);
        assertEquals("M42", sent(server, "readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("M42", started.getStringExtra("i"));
        assertEquals("https://www.site.example/ev", started.getStringExtra("d"));
        // NEW_TASK is needed because the start comes from the application context rather than from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
