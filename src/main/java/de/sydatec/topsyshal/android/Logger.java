/*
 * Wraps a native logging facility. The tag constructor registers the tag natively and keeps the
 * returned handle. Each level method then passes that handle, a fixed level code and the message
 * to the native log call. The no-argument constructor leaves the handle at 0.
 */
package de.sydatec.topsyshal.android;

public class Logger {
	private String m_tag;
	private int m_logHandle;
	private final int k_fatalLevel = 0;
	private final int k_errorLevel = 1;
	private final int k_warnLevel = 2;
	/**
	 * The codes double from warn upward (2, 4, 8 up to 128), while fatal is 0.
	 */
	private final int k_actionLevel = 4;
	private final int k_valueLevel = 8;
	private final int k_value2Level = 16;
	private final int k_debugLevel = 32;
	private final int k_testLevel = 64;
	private final int k_specialLevel = 128;

	public Logger() {

	}

	public Logger(String logTag) {
		m_logHandle = logRegister(logTag);
	}

	public void fatal(String message) {
		log(m_logHandle, k_fatalLevel, message);
	}

	public void error(String message) {
		log(m_logHandle, k_errorLevel, message);
	}

	public void warn(String message) {
		log(m_logHandle, k_warnLevel, message);
	}

	public void action(String message) {
		log(m_logHandle, k_actionLevel, message);
	}

	public void value(String message) {
		log(m_logHandle, k_valueLevel, message);
	}

	public void debug(String message) {
		log(m_logHandle, k_debugLevel, message);
	}

	public void special(String message) {
		log(m_logHandle, k_specialLevel, message);
	}

	private static native int logRegister(String tag);
	private static native void log(int descriptor, int logLevel, String message);
}
