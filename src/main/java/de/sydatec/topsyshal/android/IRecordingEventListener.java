/*
 * Callback contract for listeners that receive one recorded byte buffer per call.
 */
package de.sydatec.topsyshal.android;

import java.util.EventListener;

public interface IRecordingEventListener extends EventListener
{
	void onDataRecorded(byte[] buffer);
}
