package com.belmevex.eupandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsEUPActivityWhichListensWhileResumed() throws Exception {
        Application tApplication = RuntimeEnvironment.getApplication();
        Intent tLaunchIntent = tApplication.getPackageManager().getLaunchIntentForPackage(tApplication.getPackageName());

        ActivityController<Activity> tController = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(tLaunchIntent.getComponent().getClassName()), tLaunchIntent);
        Activity tActivity = tController.setup().get();

        assertTrue(tActivity instanceof EUPActivity);
        assertEquals("iBrowser Mobile", tActivity.getTitle().toString());

        sendBroadcast(tActivity, wedgeBroadcast("com.belmevex.intentwedge.scan_output", "\u0002AB12\u0003"));

        Intent tStarted = shadowOf(tActivity).getNextStartedActivity();
        assertEquals(EUPActivity.class.getName(), tStarted.getComponent().getClassName());
        assertEquals("\u0002AB12\u0003", tStarted.getStringExtra("com.belmevex.intentwedge.scan_output"));

        tController.pause();
        sendBroadcast(tActivity, wedgeBroadcast("com.belmevex.intentwedge.scan_output", "\u0002AB12\u0003"));

        assertNull(shadowOf(tActivity).getNextStartedActivity());
    }

    static Intent wedgeBroadcast(String xKey, String xScanOutput) {
        Intent tIntent = new Intent("com.belmevex.intentwedge.action");
        tIntent.addCategory("com.belmevex.intentwedge.category");
        tIntent.putExtra(xKey, xScanOutput);

        return tIntent;
    }

    // Android hands a receiver the context that registered it, here the Activity; Robolectric would
    // hand it the sender's ContextImpl. So the broadcast goes to each matching registered receiver as
    // Android delivers it.
    static void sendBroadcast(Activity xActivity, Intent xIntent) {
        for(ShadowApplication.Wrapper tWrapper : shadowOf(xActivity.getApplication()).getRegisteredReceivers()) {
            if(tWrapper.intentFilter.match(xActivity.getContentResolver(), xIntent, false, "AppStartTest") >= 0) {
                tWrapper.broadcastReceiver.onReceive(xActivity, xIntent);
            }
        }
    }
}
