/*
 * Records audio from a configured Bluetooth headset microphone over SCO and hands each chunk to
 * native code. The shared instance is first given a MAC address, then init registers for ACL,
 * headset-profile and SCO-state broadcasts, requests the headset profile proxy, switches audio to
 * in-call mode and creates the recorder. Recording is gated by two flags: start sets the wish to
 * record, and the SCO-connected broadcast marks the Bluetooth link as up. The stream and its
 * delivery thread begin when both hold, whichever happens second. An SCO disconnect stops the
 * stream and reconnects SCO while the headset profile is still connected.
 */
package de.sydatec.topsyshal.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.CountDownTimer;

public class TBluetoothHeadset implements BluetoothProfile.ServiceListener
{
	/**
	 * Assigned both here and by the private constructor, so getInstance hands out one object.
	 */
	private static TBluetoothHeadset s_instance = null;

	private AudioManager m_audioManager = null;
	private BluetoothManager m_bluetoothManager = null;
	private BluetoothAdapter m_bluetoothAdapter = null;
	private BluetoothDevice m_headsetDevice = null;
	private BluetoothHeadset m_bluetoothHeadset = null;
	/**
	 * Set when the configured device's headset profile is connected; on SCO disconnect it decides
	 * between reconnecting and closing SCO.
	 */
	private boolean m_HeadsetProfileConnectionEstablished = false;
	private CountDownTimer m_timer = null;

	private AudioRecord m_audioRecorder = null;
	private DeliveryThread m_deliveryThread = null;

	private Context m_appContext = null;
	/**
	 * Set by start and cleared by stop; it remembers the wish to record even before SCO is up.
	 */
	private boolean m_audioStreamShouldRun = false;
	/**
	 * True between startAudioStream and stopAudioStream, so stopAudioStream only stops a recorder
	 * that was started.
	 */
	private boolean m_audioStreamRunning = false;
	/**
	 * Mirrors the SCO audio state from broadcasts: start records only while it is true, and the
	 * retry timer restarts SCO only while it is false.
	 */
	private boolean m_bluetoothStreamRunning = false;
	private String m_headsetMacAdress;
	private Logger logger = null;
	/**
	 * Milliseconds the CONNECTING branch waits before retrying SCO if no connection arrived.
	 */
	private final int RETRY_SCO_CONNECTION_TIMEOUT = 2000;

	private final int SAMPLE_RATE = 8000;
	private final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Bytes per read in the delivery thread: the platform minimum for 8 kHz mono 16-bit audio. The
	 * recorder is built with 20 times that, so a minimum of 640 would give 640-byte chunks against
	 * a 12800-byte recorder buffer.
	 */
	private final int RECOGNIZER_CHUNK_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING);

	public static TBluetoothHeadset getInstance() {
		if (s_instance == null) {
			s_instance = new TBluetoothHeadset();
		}

		return s_instance;
	}

	private TBluetoothHeadset() {
		//default constructor
		s_instance = this;
		logger = new Logger("TBluetoothHeadset");
	}

	/**
	 * Expects init to have set m_audioManager; stops recording, drops SCO, restores MODE_NORMAL
	 * and frees the recorder.
	 */
	public void release() {

		logger.special("releasing Bluetooth Headset");

		stop();
		m_audioManager.stopBluetoothSco();
		m_audioManager.setMode(AudioManager.MODE_NORMAL);
		if (m_audioRecorder != null) {
			m_audioRecorder.release();
		}
	}

	/**
	 * Must run before init, which resolves the headset device from this address.
	 */
	public void setDeviceMacAddress(String macAddress) {

		logger.debug("my object is: " + this.toString());

		// copy the mac address
		m_headsetMacAdress = new String(macAddress);
		logger.debug("Set mac address to " + m_headsetMacAdress);
	}

	/**
	 * Receivers are registered first, and m_audioManager is assigned before the proxy request
	 * whose callback calls startBluetoothSco.
	 */
	public void init(Context applicationContext) {

		//subscribe to bluetooth events
		logger.debug("my object is: " + this.toString());


		m_appContext = applicationContext;
		m_appContext.registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
		m_appContext.registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
		m_appContext.registerReceiver(bluetoothReceiver,
				new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
		m_appContext.registerReceiver(bluetoothReceiver,
				new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));

		m_bluetoothManager = (BluetoothManager)this.m_appContext.getSystemService(Context.BLUETOOTH_SERVICE);

		// Returning here leaves the audio manager and recorder null.
		if (m_bluetoothManager == null) {
			logger.error("bt not started");
			return;
		}
		// The configured address is resolved just below; an address that is not a valid Bluetooth
		// address makes getRemoteDevice throw.
		m_bluetoothAdapter = m_bluetoothManager.getAdapter();
		logger.debug("local mac: " + m_bluetoothAdapter.getAddress());
		logger.debug("configured mac: " + m_headsetMacAdress);
		// get the headset device
		m_headsetDevice = m_bluetoothAdapter.getRemoteDevice(m_headsetMacAdress);
		logger.debug("headset device in bond state " + m_headsetDevice.getBondState());

		m_audioManager = (AudioManager)m_appContext.getSystemService(Context.AUDIO_SERVICE);

		// request the headset profile proxy, delivered via onServiceConnected
		m_bluetoothAdapter.getProfileProxy(m_appContext, this,  BluetoothProfile.HEADSET);


		if (m_audioManager.isBluetoothScoAvailableOffCall()) {
			logger.debug("SCO audio available");
		} else {
			logger.debug("SCO audio not available");
		}

		// In-call mode, which release reverts to MODE_NORMAL.
		m_audioManager.setMode(AudioManager.MODE_IN_CALL);

		// The buffer is 20 times the minimum, leaving room beyond the chunk each read takes.
		m_audioRecorder = new AudioRecord(
				MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE,
				CHANNELS,
				ENCODING,
				20*AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING)
				);
	}


	/**
	 * If SCO is not connected yet, the SCO-connected broadcast starts the stream later because the
	 * wish flag is now set.
	 */
	public void start() {
		logger.debug("wish to start");
		// only attempt to start recording if we know the bluetooth
		// microphone has been started
		m_audioStreamShouldRun = true;

		if (m_bluetoothStreamRunning) {
			startAudioStream();
		}
	}

	/**
	 * Clearing the wish keeps a later SCO-connected broadcast from restarting recording.
	 */
	public void stop() {

		m_audioStreamShouldRun = false;
		stopAudioStream();
	}

	/**
	 * The recorder starts before the thread, so the thread's first read has a running source.
	 */
	private void startAudioStream() {
		logger.debug("starting actual audio stream");
		m_audioRecorder.startRecording();
		m_deliveryThread = new DeliveryThread();
		m_deliveryThread.start();
		m_audioStreamRunning = true;
	}


	/**
	 * interrupt sets the flag the delivery loop checks before each read.
	 */
	private void stopAudioStream() {
		if (m_audioStreamRunning) {
			logger.debug("stoppin actual audio stream");
			m_deliveryThread.interrupt();
			m_audioRecorder.stop();
			m_audioStreamRunning = false;
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		logger.debug("service connected for profile " + profile);
		m_bluetoothHeadset = (BluetoothHeadset)proxy;
		if (m_bluetoothHeadset.getConnectionState(m_headsetDevice) == BluetoothProfile.STATE_CONNECTED) {
			logger.debug("The configured headset is connected in headset mode");
			m_HeadsetProfileConnectionEstablished = true;
			m_audioManager.startBluetoothSco();
		}
	}

	@Override
	public  void onServiceDisconnected(int profile) {
		logger.debug("service disconnected for profile " + profile);
	}


	/**
	 * Drives the connection state from the four registered actions. Only events for
	 * m_headsetDevice change state, and ACL events are only logged.
	 */
	final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// A Bluetooth connection was established
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.equals(m_headsetDevice) ) {
					logger.debug("Bluetooth connection to configured device "+ m_headsetMacAdress +" established");
				}

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// A Bluetooth connection was disconnected

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.equals(m_headsetDevice)) {
					logger.debug("Bluetooth connection to configured device "+ m_headsetMacAdress +" lost");

				}

			}  else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {

				// Headset Profile connection state change event
				Object connectionState = intent.getExtras().get(BluetoothProfile.EXTRA_STATE);

				if (connectionState.equals(BluetoothProfile.STATE_CONNECTED)) {

					// test if it is ours which has been connected
					Object device = intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);

					// startBluetoothSco is skipped when SCO is already on, so no second request is
					// made.
					if (device.equals(m_headsetDevice)) {
						logger.debug("HeadsetProfile connection established");
						m_HeadsetProfileConnectionEstablished = true;
						// link the headset to the audio manager
						if (!m_audioManager.isBluetoothScoOn()) m_audioManager.startBluetoothSco();
					}

				} else if (connectionState.equals(BluetoothProfile.STATE_DISCONNECTED)) {
					// test if it is ours which has been disconnected
					Object device = intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
					if (device.equals(m_headsetDevice)) {
						m_HeadsetProfileConnectionEstablished = false;
						m_audioManager.stopBluetoothSco();
						logger.debug("HeadsetProfile connection lost");
					}
				}

			} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {

				// Audio Sco event
				Object audioConnectionState = intent.getExtras().get(AudioManager.EXTRA_SCO_AUDIO_STATE);

				// One-shot timer: after 2000 ms it restarts SCO unless the CONNECTED broadcast has
				// set m_bluetoothStreamRunning in the meantime.
				if (audioConnectionState.equals(AudioManager.SCO_AUDIO_STATE_CONNECTING)) {

					logger.debug("Audio SCO connecting");
					// setup a delay to check if the connection has been established in a certain time
					new CountDownTimer (RETRY_SCO_CONNECTION_TIMEOUT, RETRY_SCO_CONNECTION_TIMEOUT) {
						@Override
						public void onTick (long ms) {
							// not in use
						}

						@Override
						public void onFinish () {
							if (!m_bluetoothStreamRunning) {
								logger.debug("retry starting bluetooth sco");
								m_audioManager.startBluetoothSco();
							}
						}
					}.start();
				} else if (audioConnectionState.equals(AudioManager.SCO_AUDIO_STATE_CONNECTED)) {

					logger.debug("Audio SCO connected");
					// Second gate for recording: the stream starts here when start was called
					// before SCO came up.
					m_bluetoothStreamRunning = true;
					// if we wish to record, start the audio stream now
					if (m_audioStreamShouldRun) {
						startAudioStream();
					}

				} else if (audioConnectionState.equals(AudioManager.SCO_AUDIO_STATE_ERROR)) {

					logger.debug("Audio SCO error");

				} else if (audioConnectionState.equals(AudioManager.SCO_AUDIO_STATE_DISCONNECTED)) {

					logger.debug("Audio SCO disconnected");
					// Cleared so that start waits for the next SCO connection.
					m_bluetoothStreamRunning = false;

					if (m_audioStreamRunning) {
						stopAudioStream();
					}


					// If the profile is still up, only the audio link dropped, so SCO is requested
					// again; otherwise SCO is closed.
					if (m_HeadsetProfileConnectionEstablished) {
						logger.debug("Bluetooth connection not lost, trying to reconnect");
						if (m_audioManager != null) {
							m_audioManager.startBluetoothSco();
						}
					} else {
						logger.debug("Bluetooth connection lost, closing SCO channel");
						if (m_audioManager != null) {
							m_audioManager.stopBluetoothSco();
						}
					}

				}
			}
		}
	};


	/**
	 * Native sink for each chunk read by the delivery thread.
	 */
	private static native void audioData(byte[] buffer);

	/**
	 * Reads fixed-size chunks from the recorder in a loop at maximum priority. Each read gets a
	 * fresh array, so no buffer handed to audioData is reused by later reads.
	 */
	private class DeliveryThread extends Thread {

		public DeliveryThread() {
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			while(!isInterrupted()) {
				byte[] buffer = new byte[RECOGNIZER_CHUNK_SIZE];

				// do the actual read
				if (m_audioRecorder.read(buffer, 0, RECOGNIZER_CHUNK_SIZE) > 0) {
					audioData(buffer);
				}
			}
		}
	}
}
