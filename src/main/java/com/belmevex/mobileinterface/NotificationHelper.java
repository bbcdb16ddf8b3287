/*
 * Posts a status-bar notification showing the given text. It uses this class's tag and a fixed id,
 * so each call replaces the previous notification instead of adding another.
 */
package com.belmevex.mobileinterface;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    public static void notify(Context xContext, String xNotification) {
        final int tNotificationId = 1337;
        Log.d(TAG, "Send notification '" + xNotification + "' with id: " + tNotificationId);

        // The text also serves as the ticker. The notification stays after being tapped, uses the
        // default sound, vibration and lights, and shows a built-in system icon.
        Notification tNotification = new Notification.Builder(xContext)
                .setContentTitle("NotificationHelper")
                .setContentText(xNotification)
                .setTicker(xNotification)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.ic_notification_overlay).build();

        NotificationManager tNotificationManager = (NotificationManager) xContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Below Lollipop, the earlier notification is cancelled first, so the new one is posted
        // fresh rather than updated in place.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tNotificationManager.cancel(TAG, tNotificationId);
        }

        tNotificationManager.notify(TAG, tNotificationId, tNotification);
    }
}
