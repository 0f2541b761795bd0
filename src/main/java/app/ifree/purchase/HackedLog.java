/*
 * Wraps android.util.Log so that debug, info, warning and error messages are written only when
 * BuildConfig.DEBUG is true, and are dropped otherwise.
 */
package app.ifree.purchase;

import android.util.Log;

/**
 * The application log: writes through android.util.Log while BuildConfig.DEBUG is true
 */
public class HackedLog {

	public static void d(String tag, String msg){
		if (BuildConfig.DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg){
		if (BuildConfig.DEBUG) Log.i(tag, msg);
	}

	public static void w(String tag, String msg){
		if (BuildConfig.DEBUG) Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr){
		if (BuildConfig.DEBUG) Log.e(tag, msg, tr);
	}
}
