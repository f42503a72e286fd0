package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: no analytics service runs here, so events and errors are
 * written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void logError(Context context, String error) {
        Log.e(TAG, error);
    }
}
