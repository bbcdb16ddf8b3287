/*
 * Switches the keep-screen-on flag of an activity's window on or off. A context that is not an
 * activity only produces a warning and changes nothing.
 */
package com.belmevex.mobileinterface;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

public class KeepScreenAliveHelper {

    private static final String TAG = "KeepScreenAliveHelper";

    public static void keepScreenAlive(Context xContext, boolean xOnOff) {
        if(xContext instanceof Activity) {
            final Activity tActivity = (Activity) xContext;

            if(xOnOff) {
                Log.d(TAG, "Device keeps screen alive.");

                // The window flag is changed inside runOnUiThread, so callers may be on any
                // thread; the debug line above is logged before the change actually runs.
                tActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
            else {
                Log.d(TAG, "Device doesn't keep screen alive.");

                tActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing a flag that is not set leaves the window unchanged.
                        tActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }
        else {
            Log.w(TAG, "The context is not an activity!");
        }
    }
}
