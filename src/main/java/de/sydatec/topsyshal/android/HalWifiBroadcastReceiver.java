/*
 * Passes each received broadcast to native code together with the qtObject handle, inside the
 * receiver's lock; broadcasts are ignored while the handle is 0.
 */
package de.sydatec.topsyshal.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HalWifiBroadcastReceiver extends BroadcastReceiver
{
	long qtObject = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized(this) {
			if(qtObject != 0) {
				jniOnReceive(qtObject, context, intent);
			}
		}
	}
	public native void jniOnReceive(long descriptor, Context context, Intent intent);
}
