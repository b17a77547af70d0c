/*
 * Reads the device's ANDROID_ID secure setting and uses it as the device id.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息类
 */
public class AndroidInfo {

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
