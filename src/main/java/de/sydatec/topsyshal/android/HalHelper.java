/*
 * Reads the net.hostname system property by loading android.os.SystemProperties through reflection
 * and calling its static get(String); on any exception it returns "Exception: " plus the exception
 * message instead.
 */
package de.sydatec.topsyshal.android;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;

public class HalHelper
{
	static String getHostname(Activity act) {
		String strHostName = "";
		try {
			Context applicationContext = act.getApplicationContext();
			ClassLoader cl = applicationContext.getClassLoader();
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");

			Method get = SystemProperties.getMethod("get", String.class);

			strHostName = (String)get.invoke(SystemProperties, "net.hostname");
		} catch (Exception ex) {
			strHostName = "Exception: "+ex.getMessage();
		}
		return strHostName;
	}
}
