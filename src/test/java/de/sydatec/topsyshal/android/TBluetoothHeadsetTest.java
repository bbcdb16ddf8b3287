/*
 * Drives the TBluetoothHeadset singleton through Bluetooth headset-profile and SCO audio state
 * broadcasts under Robolectric, in the order setDeviceMacAddress, init, start, then state changes,
 * stop and release. Results are read from three places: the AudioManager mode, messages logged
 * under the "TBluetoothHeadset" tag and counted exactly, and the audio chunks collected by
 * ShadowTBluetoothHeadset. Each helper that sends a broadcast idles the main looper before
 * returning, so every assertion sees the receiver's reaction. setUp clears the static instance so
 * each test starts from a new headset.
 */
package de.sydatec.topsyshal.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.sydatec.topsyshal.nativehost.NativeHost.ShadowTBluetoothHeadset;

@RunWith(RobolectricTestRunner.class)
public class TBluetoothHeadsetTest {

	/**
	 * Used both as the configured headset address and as the remote device the proxy reports
	 * connected, so the two match.
	 */
	private static final String MAC = "00:11:22:AA:BB:CC";

	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.MODIFY_AUDIO_SETTINGS);
		// Without this, getInstance would return the headset left over from an earlier test, along
		// with its state.
		ReflectionHelpers.setStaticField(TBluetoothHeadset.class, "s_instance", null);
	}

	@Test
	public void scoAudioReachesTheNativeSideAndReconnects() throws Exception {
		// the microphone: 8 kHz, 16 bit mono, paced like a real one
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				return sizeInBytes;
			}
		});

		// the configured headset is connected in headset mode when the proxy arrives
		BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice headsetDevice = adapter.getRemoteDevice(MAC);
		// Shadow.newInstanceOf builds a BluetoothHeadset without its constructor; once set as the
		// adapter's HEADSET proxy, it reports headsetDevice as connected.
		BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(proxy).addConnectedDevice(headsetDevice);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);

		TBluetoothHeadset headset = TBluetoothHeadset.getInstance();
		headset.setDeviceMacAddress(MAC);
		headset.init(application);
		headset.start();
		AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
		assertEquals(1, count("The configured headset is connected in headset mode"));
		// Nothing is delivered before SCO audio is connected.
		assertTrue(ShadowTBluetoothHeadset.audioChunks.isEmpty());

		// SCO connecting: retried after 2 s, unless it connected meanwhile
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
		// Idling 1999 ms and then 1 ms shows the retry fires at 2000 ms exactly, not earlier.
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertEquals(0, count("retry starting bluetooth sco"));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(1, count("retry starting bluetooth sco"));

		// CONNECTED arriving right after CONNECTING means the pending retry must not run, so the
		// count stays at 1 after a further 2 s.
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, count("retry starting bluetooth sco"));

		// connected: the microphone's audio reaches the native side in chunks, until stop
		int chunkSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Chunks of chunkSize bytes arrive from a separate thread in real time, not via the
		// looper, so this polls the wall clock for up to 5 s until three have arrived.
		long deadline = System.currentTimeMillis() + 5000;
		while (ShadowTBluetoothHeadset.audioChunks.size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(ShadowTBluetoothHeadset.audioChunks.size() >= 3);
		byte[] expected = new byte[chunkSize];
		Arrays.fill(expected, (byte) 7);
		assertArrayEquals(expected, ShadowTBluetoothHeadset.audioChunks.get(0));

		// The thread is kept so the test can wait up to 2 s for it to end after stop and then
		// check it is no longer alive.
		Thread delivery = ReflectionHelpers.getField(headset, "m_deliveryThread");
		headset.stop();
		delivery.join(2000);
		assertFalse(delivery.isAlive());
		assertEquals(1, count("stoppin actual audio stream"));

		// SCO lost while the headset profile stays connected: reconnect
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// SCO lost while the headset profile is still connected leads to a reconnect, not a close.
		assertEquals(1, count("Bluetooth connection not lost, trying to reconnect"));

		// headset profile lost, then SCO lost: close the channel
		headsetProfileState(BluetoothProfile.STATE_DISCONNECTED, headsetDevice);
		// After the profile-disconnected broadcast, the same SCO loss closes the channel instead.
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		assertEquals(1, count("Bluetooth connection lost, closing SCO channel"));

		// the headset-profile broadcast for the configured device connects it again
		headsetProfileState(BluetoothProfile.STATE_CONNECTED, headsetDevice);
		// The CONNECTED broadcast for the configured device re-establishes the profile, so the
		// next SCO loss reconnects again and the count reaches 2.
		assertEquals(1, count("HeadsetProfile connection established"));
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		assertEquals(2, count("Bluetooth connection not lost, trying to reconnect"));

		// release puts the audio mode back from MODE_IN_CALL to MODE_NORMAL.
		headset.release();
		assertEquals(1, count("releasing Bluetooth Headset"));
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

		// the SCO channel closes after release: the stopped stream is not stopped again
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// After release, a later SCO loss does not stop the stream a second time.
		assertEquals(1, count("stoppin actual audio stream"));
	}

	@Test
	public void releaseBeforeAnyStreamPutsTheModeBack() {
		// No proxy or microphone source is set up here, so release runs before any stream exists
		// and must still restore MODE_NORMAL.
		TBluetoothHeadset headset = TBluetoothHeadset.getInstance();
		headset.setDeviceMacAddress(MAC);
		headset.init(application);
		headset.start();

		headset.release();
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	private void scoState(int state) {
		// Carries the new SCO state in EXTRA_SCO_AUDIO_STATE, the way the system reports it.
		application.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	private void headsetProfileState(int state, BluetoothDevice device) {
		// The device extra lets the receiver compare the sender with the configured address.
		application.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	private static int count(String message) {
		int count = 0;
		// Only exact matches are counted, so a message that merely contains the text is not
		// counted.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBluetoothHeadset")) {
			if (item.msg.equals(message)) {
				count++;
			}
		}
		return count;
	}
}
