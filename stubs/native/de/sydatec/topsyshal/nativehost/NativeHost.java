// Stand-in for the native Qt/C++ side of the topsys HAL (the app's JNI library), which is not
// here and can't be had. It serves the package's `native` methods as Robolectric shadows,
// registered in src/test/resources/robolectric.properties: Logger's logRegister and log,
// jniOnReceive of the three HAL receivers and TBluetoothHeadset's audioData.
package de.sydatec.topsyshal.nativehost;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydatec.topsyshal.android.HalBTBroadcastReceiver;
import de.sydatec.topsyshal.android.HalDeviceBroadcastReceiver;
import de.sydatec.topsyshal.android.HalWifiBroadcastReceiver;
import de.sydatec.topsyshal.android.Logger;
import de.sydatec.topsyshal.android.TBluetoothHeadset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class NativeHost {

	/** Logger: a descriptor for each tag, messages to android.util.Log under that tag. */
	@Implements(Logger.class)
	public static class ShadowLogger {
		private static final List<String> s_tags = new ArrayList<String>();

		@Implementation
		protected static synchronized int logRegister(String tag) {
			if (!s_tags.contains(tag)) {
				s_tags.add(tag);
			}
			return s_tags.indexOf(tag);
		}

		@Implementation
		protected static synchronized void log(int descriptor, int logLevel, String message) {
			Log.println(priority(logLevel), s_tags.get(descriptor), message);
		}

		private static int priority(int logLevel) {
			switch (logLevel) {
			case 0: return Log.ASSERT;   // fatal
			case 1: return Log.ERROR;
			case 2: return Log.WARN;
			case 4: return Log.INFO;     // action
			case 64: return Log.VERBOSE; // test
			case 128: return Log.INFO;   // special
			default: return Log.DEBUG;   // value, value2, debug
			}
		}
	}

	/** A HAL receiver's jniOnReceive: keeps each intent with the descriptor it came for. Robolectric
	 *  applies only the @Implementation methods a shadow declares itself, so each receiver's shadow
	 *  below declares its own jniOnReceive. */
	public static class ShadowHalReceiver extends ShadowBroadcastReceiver {
		public final List<Long> descriptors = new ArrayList<Long>();
		public final List<Intent> intents = new ArrayList<Intent>();

		protected void received(long descriptor, Intent intent) {
			descriptors.add(descriptor);
			intents.add(intent);
		}
	}

	@Implements(HalBTBroadcastReceiver.class)
	public static class ShadowHalBTBroadcastReceiver extends ShadowHalReceiver {
		@Implementation
		protected void jniOnReceive(long descriptor, Context context, Intent intent) {
			received(descriptor, intent);
		}
	}

	@Implements(HalDeviceBroadcastReceiver.class)
	public static class ShadowHalDeviceBroadcastReceiver extends ShadowHalReceiver {
		@Implementation
		protected void jniOnReceive(long descriptor, Context context, Intent intent) {
			received(descriptor, intent);
		}
	}

	@Implements(HalWifiBroadcastReceiver.class)
	public static class ShadowHalWifiBroadcastReceiver extends ShadowHalReceiver {
		@Implementation
		protected void jniOnReceive(long descriptor, Context context, Intent intent) {
			received(descriptor, intent);
		}
	}

	/** TBluetoothHeadset's audioData: keeps each chunk of audio delivered. */
	@Implements(TBluetoothHeadset.class)
	public static class ShadowTBluetoothHeadset {
		public static final List<byte[]> audioChunks = Collections.synchronizedList(new ArrayList<byte[]>());

		@Implementation
		protected static void audioData(byte[] buffer) {
			audioChunks.add(buffer);
		}
	}
}
