/*
 * Drives the app through its first screens the way a device would. It starts the ApiServer,
 * launches IntroActivity from the package's launch intent, runs the services the intro queued,
 * then builds MainActivity and SettingActivity from the intents each screen fired. After each
 * screen, show prints the title and any open dialog's message, and renders the window into a PNG
 * under target with the dialog centred on top. The server is stopped in finally, so a timeout or
 * failed step still frees its port.
 */
package kr.cyvolia;

import static kr.cyvolia.TestEnv.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import com.valtarel.sdk.push.mqtt.MQTTService;

import kr.cyvolia.ui.IntroActivity;
import kr.cyvolia.ui.MainActivity;
import kr.cyvolia.ui.SettingActivity;
import kr.cyvolia.ui.common.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

/**
 * The start: launches the app under Robolectric as Android would, with the stand-in API server
 * and the MQTT broker, prints what each screen shows and writes target/screen-*.png. Not a test:
 * run it by name (see README), it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = TestEnv.startServer();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("kr.cyvolia");
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
            // The intro either finishes after starting the next screen or stops on a dialog.
            // waitFor keeps the main looper running so its background work and delayed posts
            // complete, and it throws after 30 s if neither happens.
            waitFor(() -> intro.isFinishing() || ShadowDialog.getLatestDialog() != null, 30000);
            show("intro", intro);
            // Services are drained only after the intro has run, since the intro's startup is what
            // queues them, so MQTTService is running before main opens.
            startServices();

            // A null next intent means the intro stayed on its dialog without opening main, as in
            // the rooted-device case of IntroActivityTest, and the run ends there.
            Intent next = shadowOf(intro).getNextStartedActivity();
            if (next == null) {
                return;
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The condition is already true, so this idles the main looper once for 10 ms so that
            // work posted during setup runs before the URL is read. The 100 ms limit is never
            // reached.
            waitFor(() -> true, 100);
            System.out.println("WebView URL: " + shadowOf((android.webkit.WebView) main.findViewById(R.id.wv_contents)).getLastLoadedUrl());
            show("main", main);
            // This assumes main shows a dialog when it opens; it is dismissed so it does not stay
            // on top of later steps.
            ShadowDialog.getLatestDialog().dismiss();

            // The setting item does not load a page; it fires an intent for SettingActivity, and
            // the next line builds the screen from that intent.
            main.findViewById(R.id.item_setting).performClick();
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            SwitchButton push = setting.findViewById(R.id.sb_setting_push_notification);
            System.out.println("Push switch: " + (push.isChecked() ? "on" : "off"));
            show("setting", setting);
        } finally {
            server.stop();
        }
    }

    /** Runs the services the app asked for, as Android would; MQTTService connects to the broker. */
    private static void startServices() {
        ServiceController<MQTTService> mqtt = null;
        // Each call pops one queued service start, so the loop ends once every start queued so far
        // has been handled.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("Service started: " + service.getComponent().getClassName());
            if (service.getComponent().getClassName().equals(MQTTService.class.getName())) {
                // A repeat MQTTService start reuses the one created controller with the new
                // intent, as Android delivers repeat starts to the running instance. Flags 0 and
                // startId 1 are passed each time.
                mqtt = mqtt == null ? Robolectric.buildService(MQTTService.class, service).create() : mqtt.withIntent(service);
                mqtt.startCommand(0, 1);
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        TextView title = activity.findViewById(R.id.txt_title);
        if (title != null) {
            System.out.println("Title: " + title.getText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so this needs the window measured by
        // setup. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message != null ? message.getText() : ""));
            View dialogRoot = dialog.getWindow().getDecorView();
            // This centres the dialog's decor on the activity canvas. For example, a 1080x1920
            // window and a 900x400 dialog translate by (90, 760).
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // PNG is lossless, so quality 100 has no effect. The target directory must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
