/*
 * Gates Android logcat output behind the static enabled flag, which is false until something sets
 * it; while it is off, every method returns without logging. The untagged methods use a fixed tag
 * and prefix the message with the calling class and method, found from the stack. The WithTag
 * variants pass the caller's tag and message through unchanged.
 */
package app.share;

import android.util.Log;

public abstract class DebugLog {
    protected static boolean enabled;

    private static final String TAG = "Super Share";

    protected static String buildMessage(String msg) {
        Throwable throwable = new Throwable().fillInStackTrace();
        // Index 0 is buildMessage itself and index 1 is the log method that called it, so index 2
        // is that method's caller; calling buildMessage from any other depth would name the wrong
        // frame.
        StackTraceElement caller = throwable.getStackTrace()[2];
        String clazz = caller.getClassName();
        String method = caller.getMethodName();

        return clazz + "." + method + "(): " + msg;
    }

    public static void logLong(String message) {
        if (enabled) {
            String longMsg = buildMessage(message);
            // Splits the message into 1000-character chunks, each logged as its own entry; a
            // 2500-character message gives loop 2 and chunks 0–1000, 1000–2000 and 2000–2500.
            int loop = longMsg.length() / 1000;

            for (int i = 0; i <= loop; i++) {
                int start = i * 1000;
                int end = (i + 1) * 1000;
                if (end > longMsg.length()) {
                    end = longMsg.length();
                }
                Log.d(TAG, longMsg.substring(start, end));
            }
        }
    }

    public static void logWithTag(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String message) {
        if (enabled) {
            Log.e(TAG, buildMessage(message));
        }
    }

    public static void logErrorWithTag(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void logInfo(String message) {
        if (enabled) {
            Log.i(TAG, buildMessage(message));
        }
    }

    public static void logVerbose(String message) {
        if (enabled) {
            Log.v(TAG, buildMessage(message));
        }
    }

    public static void logWarning(String message) {
        if (enabled) {
            Log.w(TAG, buildMessage(message));
        }
    }
}
