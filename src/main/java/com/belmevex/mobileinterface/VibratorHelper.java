/*
 * Vibrates for the given number of milliseconds when a vibrator service exists and reports
 * hardware; otherwise it only logs a warning.
 */
package com.belmevex.mobileinterface;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibratorHelper {

    private static final String TAG = "VibratorHelper";

    public static void vibrate(Context xContext, long xMilliseconds) {
        Vibrator tVibrator = (Vibrator) xContext.getSystemService(Context.VIBRATOR_SERVICE);

        // The null check covers a context that returns no vibrator service.
        if (tVibrator != null && tVibrator.hasVibrator()) {
            Log.d(TAG, "Vibrating for " + xMilliseconds + " milliseconds.");

            tVibrator.vibrate(xMilliseconds);
        }
        else {
            Log.w(TAG, "Device doesn't have a vibrator!");
        }
    }
}
