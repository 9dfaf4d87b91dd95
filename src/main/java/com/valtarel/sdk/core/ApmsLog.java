/*
 * Writes log lines to android.util.Log at four levels, each message prefixed with the caller's
 * file and line taken from the current thread's stack trace. The public methods pass a level code
 * from 0 to 3 to printLog or printLogWithTag. Those check the shared enabled flag and write under
 * the shared tag or a caller-given one. The flag and tag start as true and APMS and change only
 * when initDebugFlag and initDebugTag read them from asset config, so messages logged earlier use
 * the defaults.
 */
package com.valtarel.sdk.core;

import android.content.Context;
import android.util.Log;

public class ApmsLog {

    private static Boolean enabled = true;
    private static String tag = "APMS";
    public static final byte[] COMMA = { ',' };

    public static final byte[] CR = { '\r' };

    private static final ThreadLocal<Object> threadLocal = new ThreadLocal<Object>(){};

    public static void initDebugFlag(Context context) {
        // Only the exact value Y enables output; any other value, including blank, turns logging
        // off for all later calls.
        enabled = Boolean.valueOf(AssetConfig.getValue(context, "debug_flag").equals("Y"));
    }

    public static void initDebugTag(Context context) {
        String debugTag = AssetConfig.getValue(context, "debug_tag");
        // A blank configured tag becomes an empty tag rather than keeping the APMS default.
        tag = StringUtils.isEmpty(debugTag) ? "" : debugTag;
    }

    // type 0: debug, 1: info, 2: warn, 3: error
    private static void printLog(int type, String msg) {
        if (!enabled) {
            return;
        }

        // The switch always enters at case 0 and falls through every case, so each if is tested in
        // turn; only the one matching type logs, and a type outside 0 to 3 logs nothing.
        switch (0) {
            case 0: if (type == 0) { Log.d(tag, msg); }
            case 1: if (type == 1) { Log.i(tag, msg); }
            case 2: if (type == 2) { Log.w(tag, msg); }
            case 3: if (type == 3) { Log.e(tag, msg); }
        }
    }

    private static void printLogWithTag(String tag, int type, String msg) {
        if (!enabled) {
            return;
        }

        // Same fall-through dispatch as printLog, but with the tag passed by the caller instead of
        // the shared one.
        switch (0) {
            case 0: if (type == 0) { Log.d(tag, msg); }
            case 1: if (type == 1) { Log.i(tag, msg); }
            case 2: if (type == 2) { Log.w(tag, msg); }
            case 3: if (type == 3) { Log.e(tag, msg); }
        }
    }

    private static final String getCallerFileName(int depth ) {
        try {
            // An index past the end of the stack throws and is caught, giving the FFF placeholder
            // instead of a file name.
            return Thread.currentThread().getStackTrace()[depth].getFileName();
        } catch ( Throwable throwable ) {
            return "FFF";
        }
    }

    private static final String getCallerLineNumber(int depth) {
        try {
            return String.valueOf(Thread.currentThread().getStackTrace()[depth].getLineNumber());
        } catch ( Throwable throwable ) {
            return "LLL";
        }
    }

    private static final String getCallerLocation(int depth) {
        // Adds one for this method's own frame, so both helpers, called from here at the same
        // stack height, read the same frame.
        int d = depth + 1;
        return getCallerFileName(d) + ":" + getCallerLineNumber(d);
    }

    public static final void debug(String msg) {
        printLog(0, getCallerLocation(4) + "> " + msg);
    }

    public static final void info(String msg) {
        printLog(1, getCallerLocation(4) + "> " + msg);
    }

    public static final void warn(String msg) {
        printLog(2, getCallerLocation(4) + "> " + msg);
    }

    public static final void error(String msg) {
        printLog(3, getCallerLocation(4) + "> " + msg);
    }

    public static final void debug(String p_tag, String msg){
        printLogWithTag(p_tag, 0, getCallerLocation(4) + "> " + msg);
    }

    public static final void error(String p_tag, String msg){
        printLogWithTag(p_tag, 3, getCallerLocation(4) + "> " + msg);
    }
}
