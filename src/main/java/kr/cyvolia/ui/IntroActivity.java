/*
 * Start-up screen that registers the device with the push SDK and refuses to run on a device it
 * judges rooted. Otherwise it checks a remote inspection notice before moving on. onResume runs
 * the root check; if that passes, a background thread fetches the notice page and reports back
 * only by posting to messageHandler. Message 0 shows the notice in a dialog whose OK closes the
 * app; message 1 waits two seconds and opens MainActivity. inspectionMessage is written on the
 * worker thread before message 0 is posted, and read on the main thread when it is handled.
 */
package kr.cyvolia.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.valtarel.sdk.ApmsClient;
import com.valtarel.sdk.request.DeviceCertRequest;
import com.valtarel.sdk.request.LogoutRequest;
import com.valtarel.sdk.request.SetConfigRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.cyvolia.App;
import kr.cyvolia.Prefs;
import kr.cyvolia.R;

import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {
    /**
     * Notice text taken from the second part of the fetched page. An empty value is replaced by
     * the popup_contents_inspection text when shown.
     */
    private String inspectionMessage;
    /**
     * Lives only in this instance and is not saved in the instance state, so a recreated screen
     * runs the check again.
     */
    private boolean inspectionStarted;

    /**
     * A Handler built without a looper binds to the thread that creates the activity, the main
     * thread, so both cases can show dialogs and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showInspectionDialog(inspectionMessage);
                    break;
                case 1:
                    scheduleMainStart();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        initSdk();
    }

    /**
     * Each start-up call runs on every creation of this screen. The logout and first config
     * request repeat until APP_FIRST is stored, which happens only when that config call returns
     * code 000, so a failed registration is tried again on the next launch.
     */
    private void initSdk() {
        ApmsClient.getInstance(App.getContext());

        DeviceCertRequest deviceCert = new DeviceCertRequest(App.getContext());
        // The null arguments pass no callbacks, so the certificate result is not waited for.
        deviceCert.requestDeviceCert(null, null);

        if (!Prefs.getBoolean("APP_FIRST")) {
            LogoutRequest logoutRequest = new LogoutRequest(App.getContext());
            logoutRequest.requestLogout(null);

            SetConfigRequest setConfigRequest = new SetConfigRequest(App.getContext());
            // Values are passed as given. The callback below is the only place where APP_FIRST
            // becomes true.
            setConfigRequest.requestSetConfig("Y", "N", "N", "2359", "0001",
                    (resultCode, packet) -> onFirstRegisterResult(resultCode, packet));
        }
    }

    /**
     * Being static, it is called from a lambda that captures no activity instance; it only touches
     * Prefs. isEmpty also covers a null code, and the code match ignores case.
     */
    private static void onFirstRegisterResult(String resultCode, JSONObject packet) {
        if (!TextUtils.isEmpty(resultCode) && resultCode.equalsIgnoreCase("000")) {
            Prefs.setBoolean("APP_FIRST", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check rooting device
        if (isDeviceRooted()) {
            // The dialog cannot be cancelled, so OK, which finishes the activity, is its only way
            // out, and the inspection check never starts. Because onResume runs again on every
            // return, a new dialog is built each time the screen resumes on such a device.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.popup_title);
            builder.setMessage(R.string.popup_contents_rooting_device);
            builder.setNegativeButton(R.string.ok, (dialog, which) -> onRootedExit(dialog, which));
            builder.show();
        } else if (!inspectionStarted) {
            // Once per screen: a return to it must not open the main screen a second time.
            inspectionStarted = true;
            startInspectionCheck();
        }
    }

    private void onRootedExit(DialogInterface dialog, int which) {
        finish();
    }

    private void scheduleMainStart() {
        // This is called from messageHandler on the main thread, so the new Handler posts
        // openMainActivity there after 2000 ms.
        new Handler().postDelayed(() -> openMainActivity(), 2000);
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the intro from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    /**
     * Returns true at the first check that hits, in this order: su can be started, the build tags
     * contain test-keys, the system app file checked below exists, or a debugger is attached. It
     * returns false only when all four fail.
     */
    private boolean isDeviceRooted() {
        try {
            // exec throws when no su binary can be run, and the code falls through to the next
            // check. If su does start, the process is destroyed at once and the device counts as
            // rooted.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        if (Debug.isDebuggerConnected()) {
            return true;
        }

        return false;
    }

    private void startInspectionCheck() {
        // Network I/O may not run on the main thread, so the fetch runs on a plain thread. Its
        // only way back is messageHandler.
        new Thread(() -> fetchInspectionMessage()).start();
    }

    /**
     * Reads the page line by line and adds a newline after each line, then splits the text on the
     * literal double line-break marker. A notice is shown only when there are exactly two parts
     * and the first, trimmed, equals the key_inspection string, ignoring case. For example, the
     * key text, then the marker, then "Closed today" gives the message "Closed today" plus a
     * newline. An empty body, any other shape, or any exception posts message 1 instead, so the
     * app goes on to the main screen.
     */
    private void fetchInspectionMessage() {
        StringBuilder sb = new StringBuilder();
        InputStreamReader is;
        BufferedReader br;
        boolean isFail = false;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://www.site.example//Inspect.html").openConnection();

            if (conn != null) {
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                // For any status other than 200 the body stays empty, and the check below treats
                // that as a failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    br = new BufferedReader(is);

                    for (; ; ) {
                        String str = br.readLine();
                        if (str != null) {
                            sb.append(str);
                            sb.append("\n");
                        } else {
                            break;
                        }
                    }
                    br.close();
                }

                conn.disconnect();
            }

            String inspect = sb.toString();
            String[] inspectArray;

            if (!TextUtils.isEmpty(inspect)) {
                inspectArray = inspect.split("<br /><br />");
                // A second marker gives three or more parts, which also counts as a failure.
                if (inspectArray.length == 2) {
                    String key = App.getContext().getString(R.string.key_inspection);
                    if (!TextUtils.isEmpty(inspectArray[0]) && inspectArray[0].trim().equalsIgnoreCase(key)) {
                        // The second part keeps its trailing newline and is shown as is.
                        inspectionMessage = inspectArray[1];
                        messageHandler.sendEmptyMessage(0);
                    } else {
                        isFail = true;
                    }
                } else {
                    isFail = true;
                }
            } else {
                isFail = true;
            }

            if (isFail)
                messageHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            messageHandler.sendEmptyMessage(1);
        }
    }

    private void showInspectionDialog(String msg) {
        // The dialog shows the field, not the parameter, so the fallback text is written into
        // inspectionMessage.
        if (TextUtils.isEmpty(msg))
            inspectionMessage = App.getContext().getString(R.string.popup_contents_inspection);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.popup_title);
        builder.setMessage(inspectionMessage);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onInspectionConfirmed(dialog, which));
        builder.show();
    }

    private void onInspectionConfirmed(DialogInterface dialog, int which) {
        // Confirming closes the start-up screen, so while a notice is active the main screen is
        // never opened.
        finish();
        dialog.dismiss();
    }
}
