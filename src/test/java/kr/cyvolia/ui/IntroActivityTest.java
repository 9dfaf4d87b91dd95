/*
 * Exercises IntroActivity's start-up against the ApiServer. A first run certifies the device,
 * stores its keys, sends the first-run logout and setConfig requests and moves on to MainActivity.
 * A run with APP_FIRST already set skips those two requests. A device whose build tags read
 * test-keys gets a dialog whose button closes the app without opening main.
 */
package kr.cyvolia.ui;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DbKeyStore;

import java.time.Duration;

import kr.cyvolia.Prefs;
import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class IntroActivityTest extends ServerTest {

    @Test
    public void launchCertifiesSendsFirstRunRequestsAndOpensMain() throws Exception {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity activity = controller.get();

        // APP_FIRST turning true marks the first-run work as done, so the key and request checks
        // below run only after it.
        waitFor(() -> Prefs.getBoolean("APP_FIRST"), 10000);
        assertEquals("Y", DbKeyStore.getKey(activity, "ring_flag"));
        assertFalse(AppConfig.getAppUserId(activity).isEmpty());
        // The stored encryption key must be exactly 16 characters long.
        assertEquals(16, AppConfig.getEncKey(activity).length());
        assertEquals(1, sent(server, "logout.m").size());
        assertEquals("2359", sent(server, "setConfig.m").get(0).getString("etqStart"));

        // Finishing can come well after APP_FIRST, so a second, longer wait covers the rest of the
        // intro.
        waitFor(activity::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondLaunchSendsNoFirstRunRequests() throws Exception {
        Prefs.setBoolean("APP_FIRST", true);
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

        waitFor(activity::isFinishing, 20000);
        // deviceCert.m is sent on this launch too; only logout.m and setConfig.m are tied to the
        // first run.
        assertFalse(sent(server, "deviceCert.m").isEmpty());
        assertTrue(sent(server, "logout.m").isEmpty());
        assertTrue(sent(server, "setConfig.m").isEmpty());
    }

    @Test
    public void rootedDeviceShowsDialogAndOkFinishes() throws Exception {
        ShadowBuild.setTags("test-keys");
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's closing action is on its negative button. The looper is then run for 3
        // seconds of clock so that a delayed finish can take place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        // No started activity shows the intro stopped without opening main.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
