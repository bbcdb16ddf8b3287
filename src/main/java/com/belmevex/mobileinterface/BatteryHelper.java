/*
 * Returns the battery charge as a whole percentage, or -1 when the level or the scale cannot be
 * read.
 */
package com.belmevex.mobileinterface;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryHelper {

    private static final String TAG = "BatteryHelper";

    public static int checkBatteryLevel(Context xContext) {
        IntentFilter tIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery-changed intent without
        // subscribing, so nothing has to be unregistered.
        Intent tIntent = xContext.registerReceiver(null, tIntentFilter);

        int tBatteryLevelCurrent = tIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int tBatteryLevelMax = tIntent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

        // Example: level 45 with scale 50 gives round(0.9 × 100) = 90. The float division runs
        // before the -1 check below, which then overwrites the result.
        int tBatteryLevelPercentage = Math.round((tBatteryLevelCurrent / (float) tBatteryLevelMax) * 100);

        if(tBatteryLevelCurrent == -1 || tBatteryLevelMax == -1) {
            Log.w(TAG, "Error reading battery level!");

            tBatteryLevelPercentage = -1;
        }

        Log.d(TAG, "Battery level: " + tBatteryLevelPercentage);

        return tBatteryLevelPercentage;
    }
}
