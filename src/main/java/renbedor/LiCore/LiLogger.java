/*
 * Thin static wrappers that send a tagged message to the Android log, each at a fixed level.
 * String.valueOf turns a null message into the text "null" before it is logged.
 */
package renbedor.LiCore;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public final class LiLogger {

    private LiLogger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
