/*
 * Reads and writes boolean and string settings in the private SharedPreferences file "SETTING"
 * through App's static Context, so it works only after App.onCreate.
 */
package kr.cyvolia;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static void setBoolean(String key, Boolean value) {
        // apply writes to disk in the background while later reads in this process see the value
        // at once; a null value throws NullPointerException when unboxed.
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static Boolean getBoolean(String key) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        // Missing keys read as false here and as an empty string in getString.
        return prefs.getBoolean(key, false);
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

}
