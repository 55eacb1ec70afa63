// Stand-in for com.crashlytics.android.Crashlytics (Fabric's Crashlytics SDK, not served here):
// only what MusicFragment calls. Where the real SDK sends a non-fatal report to Crashlytics, this
// writes it to the log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Records handled exceptions as non-fatal reports.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Logs the exception with its stack trace under the tag "Crashlytics". A null throwable is
     * ignored, as the real SDK does.
     */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e(TAG, "non-fatal: " + throwable, throwable);
    }
}
