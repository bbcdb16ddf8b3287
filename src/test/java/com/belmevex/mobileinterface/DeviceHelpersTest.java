/*
 * Robolectric tests for small device helpers: the SDK level, battery percentage, device id, the
 * keep-screen-on flag, notifications, toasts and vibration. Each test asks the shared Application,
 * set up fresh in setUp, and reads the result back through Robolectric shadows of the system
 * services. Where two helper classes from different packages do the same job (device id,
 * vibration), both are checked against the same expectation. Several tests also check that a
 * helper does nothing when handed a plain Application instead of an Activity.
 */
package com.belmevex.mobileinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import com.belmevex.eupandroid.EUPActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Both permissions are granted before every test, for the helpers that read the telephony
        // id and drive the vibrator.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
    }

    @Test
    public void apiVersionIsTheSdkLevel() {
        assertEquals(Build.VERSION.SDK_INT, APIVersionHelper.getAPIVersion());
    }

    @Test
    public void batteryLevelIsPercentOfScaleOrMinusOneWhenMissing() {
        // Sent as a sticky broadcast, which the system keeps after delivery so a later query of
        // the battery state gets it; level 45 of scale 50 gives 45 * 100 / 50 = 90 percent.
        Intent tBattery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        tBattery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        tBattery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        mApplication.sendStickyBroadcast(tBattery);
        assertEquals(90, BatteryHelper.checkBatteryLevel(mApplication));

        // With the scale extra gone and the level still present, -1 is expected.
        tBattery.removeExtra(BatteryManager.EXTRA_SCALE);
        mApplication.sendStickyBroadcast(tBattery);
        assertEquals(-1, BatteryHelper.checkBatteryLevel(mApplication));
    }

    @Test
    public void deviceIdIsTheTelephonyIdElseTheSerial() {
        // Build.SERIAL is a static final field, so it is set by reflection; with no telephony id
        // yet, both DeviceId classes fall back to this serial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER-0042");
        assertEquals("SER-0042", DeviceId.getDeviceId(mApplication));
        assertEquals("SER-0042", com.belmevex.ibrowsermobile.DeviceId.getDeviceId(mApplication));

        // Once the TelephonyManager reports an id, both classes prefer it over the serial set
        // above.
        shadowOf((TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceId.getDeviceId(mApplication));
        assertEquals("356938035643809", com.belmevex.ibrowsermobile.DeviceId.getDeviceId(mApplication));
    }

    @Test
    public void keepScreenAliveSetsAndClearsTheFlagOnAnActivityOnly() {
        Activity tActivity = Robolectric.buildActivity(EUPActivity.class).setup().get();

        KeepScreenAliveHelper.keepScreenAlive(tActivity, true);
        assertTrue((tActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Handed the Application rather than an Activity, the helper leaves the Activity's window
        // flag as it was.
        KeepScreenAliveHelper.keepScreenAlive(mApplication, false);
        assertTrue((tActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        KeepScreenAliveHelper.keepScreenAlive(tActivity, false);
        assertEquals(0, tActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void notificationCarriesTheTextUnderTagAndId() {
        NotificationHelper.notify(mApplication, "Scan finished");

        NotificationManager tManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under tag "NotificationHelper" and id 1337, and its text
        // is read from the "android.text" extra.
        assertEquals("Scan finished", shadowOf(tManager).getNotification("NotificationHelper", 1337).extras.getString("android.text"));
    }

    @Test
    public void toastIsShownOnAnActivityOnly() {
        ToastHelper.makeText(mApplication, "not shown", Toast.LENGTH_SHORT);
        // Idling the main looper first runs any posted work, so a toast queued there would be
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());

        ToastHelper.makeText(Robolectric.buildActivity(EUPActivity.class).setup().get(), "Saved", Toast.LENGTH_SHORT);
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrateRunsForTheGivenTimeWhenThereIsAVibrator() {
        // getMilliseconds holds the duration of the latest vibration, so each assertion below
        // checks only the call just before it.
        ShadowVibrator tVibrator = shadowOf((Vibrator) mApplication.getSystemService(Context.VIBRATOR_SERVICE));

        VibratorHelper.vibrate(mApplication, 250);
        assertEquals(250, tVibrator.getMilliseconds());
        com.belmevex.ibrowsermobile.VibratorService.vibrate(mApplication, 400);
        assertEquals(400, tVibrator.getMilliseconds());

        // reset clears what was recorded, so the 0 below shows that neither class vibrated once
        // hasVibrator is false.
        ShadowVibrator.reset();
        tVibrator.setHasVibrator(false);
        VibratorHelper.vibrate(mApplication, 250);
        com.belmevex.ibrowsermobile.VibratorService.vibrate(mApplication, 400);
        assertFalse(tVibrator.isVibrating());
        assertEquals(0, tVibrator.getMilliseconds());
    }
}
