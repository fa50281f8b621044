/*
 * Declares static native methods that return strings, backed by a library loaded once when the
 * class is first initialized.
 */
package solmelor.datagathering.jni;

public class SniffNative {
	
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	public static final long INVOCATION_INTERVAL = 1000 * 60 * 5;
	public static final String INVOCATIONTIME_KEY_PFX = "SniffNativeLastInvocationTime";
	
	static {
		System.loadLibrary("SolmeLor-native");
	}
	
	public static native String getAll();
	public static native String getCpu();
	public static native String getNet();
	public static native String getNetCon();
	public static native String getPstat();
	
}
