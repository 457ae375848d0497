/*
 * Writes debug messages to the Android log under the client's tag, and logging starts out enabled.
 */
package common;

import android.util.Log;

public class StickLog {
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(StickClientConstants.TAG, message);
        }
    }
}
