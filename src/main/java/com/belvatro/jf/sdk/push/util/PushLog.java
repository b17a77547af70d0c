/*
 * Wraps android.util.Log and System.out so that output appears only when Config.showDebugLog is
 * true; every method drops a null message silently.
 */
package com.belvatro.jf.sdk.push.util;

import android.util.Log;

import com.belvatro.jf.sdk.push.config.Config;

/**
 * 打印日志类
 *
 */
public class PushLog {

	
	public static void debug(String tag,String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				Log.d(tag, msg);
			}
		}
	}
	
	public static void error(String tag,String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				Log.e(tag, msg);
			}
		}
	}
	
	public static void info(String tag,String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				Log.i(tag, msg);
			}
		}
	}
	
	public static void warn(String tag,String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				Log.w(tag, msg);
			}
		}
	}
	
	public static void println(String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				System.out.println(msg);
			}
		}
	}
	
	/**
	 * Both exception forms print to standard output rather than Log; the two-argument form also
	 * prints e's stack trace, but only when msg is non-null.
	 */
	public static void exception(String msg) {
		if(Config.showDebugLog) {
			if(msg != null) {
				System.out.println(msg);
			}
		}
	}
	
	public static void exception(String msg,Exception e) {
		if(Config.showDebugLog) {
			if(msg != null) {
				System.out.println(msg);
				e.printStackTrace();
			}
		}
	}
}
