/*
 * Logs and returns Build.VERSION.SDK_INT, the platform API level that callers compare against
 * version codes.
 */
package com.belmevex.mobileinterface;

import android.os.Build;
import android.util.Log;

public class APIVersionHelper {

    private static final String TAG = "APIVersionHelper";

    public static int getAPIVersion() {
        Log.d(TAG, "API Version: " + Build.VERSION.SDK_INT);

        return Build.VERSION.SDK_INT;
    }
}
