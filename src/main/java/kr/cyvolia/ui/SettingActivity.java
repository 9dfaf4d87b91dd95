/*
 * Settings screen with one switch for push consent. The switch starts from the PUSH_CHK value
 * stored by MainActivity's consent popup. Each change writes Y or N back to PUSH_CHK and sends it
 * through the SDK config request, in the same shape that popup uses. The screen slides in from the
 * right when it opens and slides out when it closes.
 */
package kr.cyvolia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valtarel.sdk.request.SetConfigRequest;

import kr.cyvolia.App;
import kr.cyvolia.Prefs;
import kr.cyvolia.R;
import kr.cyvolia.ui.common.SwitchButton;

public class SettingActivity extends AppCompatActivity {
    private String pushConsent;
    private View.OnClickListener backClickListener = view -> onBackButtonClick(view);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the entry animation for this screen; the exit animation is set in finish.
        overridePendingTransition(R.anim.slide_right_in, 0);
        setContentView(R.layout.activity_setting);

        initViews();
    }

    private void initViews() {
        TextView title = findViewById(R.id.txt_title);
        title.setVisibility(View.VISIBLE);
        title.setText(App.getContext().getString(R.string.title_setting));

        findViewById(R.id.btn_back).setOnClickListener(backClickListener);

        SwitchButton pushSwitch = findViewById(R.id.sb_setting_push_notification);
        pushSwitch.setOnSwitchingListener((view, checked) -> onPushSwitchChanged(view, checked));

        pushConsent = Prefs.getString("PUSH_CHK");
        pushSwitch.setChecked(isConsentEnabled(pushConsent));
    }

    /**
     * The switch state is the only input. Each change saves and sends at once, with no check
     * against the previous value.
     */
    private void onPushSwitchChanged(View view, boolean checked) {
        if (checked) {
            pushConsent = "Y";
        } else {
            pushConsent = "N";
        }

        Prefs.setString("PUSH_CHK", pushConsent);

        SetConfigRequest setConfigRequest = new SetConfigRequest(App.getContext());
        setConfigRequest.requestSetConfig("Y", pushConsent, pushConsent, "2359", "0001", null);
    }

    private Boolean isConsentEnabled(String consent) {
        // Only an exact uppercase Y counts as enabled.
        return consent.equals("Y");
    }

    private void onBackButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This must run after super.finish so that it sets the animation for this close. Every
        // path that calls finish, including the back button, slides the screen out.
        overridePendingTransition(0, R.anim.slide_right_out);
    }
}
