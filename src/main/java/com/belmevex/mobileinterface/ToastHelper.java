/*
 * Shows a toast with the given message and duration on the UI thread of the given activity.
 */
package com.belmevex.mobileinterface;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastHelper {

    private static final String TAG = "ToastHelper";

    public static void makeText(Context xContext, String xMessage, int xLength) {
        Log.d(TAG, "Toast sent with the message: " + xMessage);

        // Only an Activity provides runOnUiThread here; for any other context the message is
        // logged but no toast appears.
        if(xContext instanceof Activity) {
            final Activity tActivity = (Activity) xContext;

            tActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // xLength is passed straight to Toast, for example Toast.LENGTH_SHORT or
                    // Toast.LENGTH_LONG.
                    Toast tToast = Toast.makeText(xContext, xMessage, xLength);

                    tToast.show();
                }
            });
        }
    }
}
