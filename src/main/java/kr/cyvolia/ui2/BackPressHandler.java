/*
 * Finishes an activity on a second back press within 2000 ms of the first; a press outside that
 * window shows a toast and restarts the window.
 */
package kr.cyvolia.ui2;

import android.app.Activity;
import android.widget.Toast;

import kr.cyvolia.App;
import kr.cyvolia.R;

public class BackPressHandler {
    private long lastBackPressTime = 0;
    private Activity activity;

    public BackPressHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleBackPress() {
        // Example: a toast at time t; a press at t+1500 finishes, one at t+2500 shows the toast
        // again and moves the window to start at t+2500.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(activity, App.getContext().getString(R.string.toast_finish), Toast.LENGTH_SHORT).show();
            return;
        }

        if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            activity.finish();
        }
    }

}
