/*
 * Robolectric tests for three parts of the topsy HAL's Android layer: Logger's level-to-priority
 * mapping, the HAL broadcast receivers' hand-off to jniOnReceive, and HalHelper's hostname lookup.
 * Logger output is read back from ShadowLog, and the receivers' hand-offs from the
 * ShadowHalReceiver that Shadow.extract returns for each one.
 */
package de.sydatec.topsyshal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import de.sydatec.topsyshal.nativehost.NativeHost.ShadowHalReceiver;

@RunWith(RobolectricTestRunner.class)
public class HalTest {

	@Test
	public void loggerWritesEachLevelUnderItsTag() {
		// Each Logger method ends in the shadowed log call, which writes through android.util.Log
		// under the tag registered here, so ShadowLog captures the lines in call order.
		Logger logger = new Logger("HalTest");
		logger.fatal("f");
		logger.error("e");
		logger.warn("w");
		logger.action("a");
		logger.value("v");
		logger.debug("d");
		logger.special("s");

		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HalTest")) {
			logged.add(item.type + ":" + item.msg);
		}
		// Both value and debug are expected at DEBUG, and both action and special at INFO.
		assertEquals("[" + Log.ASSERT + ":f, " + Log.ERROR + ":e, " + Log.WARN + ":w, " + Log.INFO + ":a, "
				+ Log.DEBUG + ":v, " + Log.DEBUG + ":d, " + Log.INFO + ":s]", logged.toString());
	}

	@Test
	public void halReceiversHandOnOnlyOnceQtObjectIsSet() {
		Application application = RuntimeEnvironment.getApplication();
		BroadcastReceiver[] receivers = {new HalBTBroadcastReceiver(), new HalDeviceBroadcastReceiver(), new HalWifiBroadcastReceiver()};

		for (BroadcastReceiver receiver : receivers) {
			// All three receivers listen for the same private action, so one broadcast reaches
			// each.
			application.registerReceiver(receiver, new IntentFilter("de.sydatec.topsyshal.test.EVENT"));
		}
		application.sendBroadcast(new Intent("de.sydatec.topsyshal.test.EVENT"));
		// Broadcasts are delivered on the main looper, so it is idled before anything is checked.
		ShadowLooper.idleMainLooper();

		for (int i = 0; i < receivers.length; i++) {
			ShadowHalReceiver shadow = Shadow.extract(receivers[i]);
			// While qtObject is unset, the receiver forwards nothing to jniOnReceive.
			assertTrue(shadow.intents.isEmpty());

			// Distinct values 4711, 4712 and 4713 let each recorded descriptor be matched to its
			// own receiver.
			ReflectionHelpers.setField(receivers[i], "qtObject", 4711L + i);
		}
		application.sendBroadcast(new Intent("de.sydatec.topsyshal.test.EVENT"));
		ShadowLooper.idleMainLooper();

		for (int i = 0; i < receivers.length; i++) {
			ShadowHalReceiver shadow = Shadow.extract(receivers[i]);
			assertEquals(1, shadow.intents.size());
			assertEquals(Long.valueOf(4711L + i), shadow.descriptors.get(0));
			assertEquals("de.sydatec.topsyshal.test.EVENT", shadow.intents.get(0).getAction());
		}
	}

	@Test
	public void hostnameIsNetHostnameOrAnException() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no net.hostname property set, an empty string is expected.
		assertEquals("", HalHelper.getHostname(activity));

		ShadowSystemProperties.override("net.hostname", "topsys-scanner-07");
		assertEquals("topsys-scanner-07", HalHelper.getHostname(activity));

		// A null activity yields a string starting "Exception: " instead of a thrown exception.
		assertTrue(HalHelper.getHostname(null).startsWith("Exception: "));
	}
}
