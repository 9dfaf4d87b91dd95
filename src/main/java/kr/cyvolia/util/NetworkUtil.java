/*
 * Reports whether the device has an active network, read through App's static Context, so
 * App.onCreate must have run.
 */
package kr.cyvolia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.cyvolia.App;

public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                // True when the active network is connected, or when it is Wi-Fi even if not
                // connected; no ConnectivityManager or no active network gives false.
                return networkInfo.isConnected() || networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
