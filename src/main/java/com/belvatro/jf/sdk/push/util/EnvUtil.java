/*
 * Holds one process-wide Context; getApplicationContext returns null until setApplicationContext
 * is called.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;

public class EnvUtil {
	private static Context mContext;
	
	public static void setApplicationContext(Context ctx) {
		mContext = ctx;
	}
	
	public static Context getApplicationContext() {
		return mContext;
	}
}
