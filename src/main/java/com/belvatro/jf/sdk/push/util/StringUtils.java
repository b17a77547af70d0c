/*
 * Provides null-tolerant emptiness checks and a literal split. isNull also counts whitespace-only
 * text as empty, but isEmpty does not.
 */
package com.belvatro.jf.sdk.push.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * null、空串或只含空白时为true
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 按分隔符原样拆分字符串（分隔符不作正则解释）
	 */
	public static String[] splitString(String str, String separator) {
		// Pattern.quote makes "." split on dots only, and String.split drops trailing empty
		// pieces, so "a,b,," gives {"a", "b"}.
		return str.split(Pattern.quote(separator));
	}
}
