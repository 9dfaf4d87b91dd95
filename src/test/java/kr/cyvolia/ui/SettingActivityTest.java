/*
 * Checks the push switch on SettingActivity. It opens showing the stored PUSH_CHK consent, and a
 * tap turns it off, stores N and sends setConfig with notiFlag and mktFlag both N. The back button
 * then finishes the screen.
 */
package kr.cyvolia.ui;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.cyvolia.Prefs;
import kr.cyvolia.R;
import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;
import kr.cyvolia.ui.common.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingActivityTest extends ServerTest {

    @Test
    public void switchShowsStoredConsentAndATapTurnsPushOff() throws Exception {
        Prefs.setString("PUSH_CHK", "Y");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchButton pushSwitch = activity.findViewById(R.id.sb_setting_push_notification);
        assertTrue(pushSwitch.isChecked());

        // The click updates the preference at once, but setConfig is sent in the background, which
        // is why the test waits for the server to record it.
        pushSwitch.performClick();
        assertFalse(pushSwitch.isChecked());
        assertEquals("N", Prefs.getString("PUSH_CHK"));
        waitFor(() -> !sent(server, "setConfig.m").isEmpty(), 10000);
        JSONObject config = sent(server, "setConfig.m").get(0);
        assertEquals("N", config.getString("notiFlag"));
        assertEquals("N", config.getString("mktFlag"));

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
