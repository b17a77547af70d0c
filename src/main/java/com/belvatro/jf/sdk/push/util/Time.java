/*
 * Formats a date as a 14-digit local-time stamp from year to second, and the US locale keeps the
 * digits ASCII.
 */
package com.belvatro.jf.sdk.push.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式类
 */
public class Time {

	/**
	 * 24小时制时间，只含数字，如 20261216230501
	 */
	public static String dateToStrDateTime24(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
	}
}
