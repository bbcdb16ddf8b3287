/*
 * Returns an identifier for the device: the ID reported by the telephony service, or the hardware
 * serial from Build when that ID is null. The chosen value is logged at debug level before it is
 * returned.
 */
package com.belmevex.ibrowsermobile;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceId {

    private static final String TAG = "DeviceId";

    public static String getDeviceId(Context xContext) {
        TelephonyManager tManager = (TelephonyManager) xContext.getSystemService(Context.TELEPHONY_SERVICE);

        String tDeviceId = tManager.getDeviceId();

        if(tDeviceId != null) {
            Log.d(TAG, "Device id: " + tDeviceId);
        }
        else {
            Log.d(TAG, "Device id: " + Build.SERIAL);

            tDeviceId = Build.SERIAL;
        }

        return tDeviceId;
    }
}
