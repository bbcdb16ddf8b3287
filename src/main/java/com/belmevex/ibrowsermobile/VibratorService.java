/*
 * Vibrates the device for the given number of milliseconds when the vibrator service is available
 * and the hardware has a vibrator; otherwise it only logs that none exists. Nothing is returned,
 * so callers cannot tell which case happened.
 */
package com.belmevex.ibrowsermobile;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibratorService {

    private static final String TAG = "VibratorService";

    public static void vibrate(Context xContext, long xMilliseconds) {
        Vibrator tVibrator = (Vibrator) xContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (tVibrator != null && tVibrator.hasVibrator()) {
            Log.d(TAG, "Vibrating for " + xMilliseconds + " milliseconds.");
            tVibrator.vibrate(xMilliseconds);
        }
        else {
            Log.d(TAG, "Device hasn't a vibrator!");
        }
    }
}
