package cn.peldevo.verify;

import android.util.Log;

/**
 * The library's own diagnostics, written to android.util.Log under one tag.
 */
public class ReportLogger {

    private static final String TAG = "PeldevoLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
