/*
 * Keeps the application Context in a static field from onCreate onward so helpers without a
 * Context, such as Prefs, can reach it; it is null before that.
 */
package kr.cyvolia;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
