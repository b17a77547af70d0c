/*
 * Keeps push bookkeeping in small files: the serialized message list under the MD5 of the package
 * name in Config.FILE_PUSH_URL, and per-message notification ids and counts under MD5-derived
 * names in Config.FILE_PUSH_CONTENT. Ids and counts are stored as decimal text and parsed back,
 * with a fixed default when the file is missing or not a number. A shared push_nid file holds a
 * running id that setPushMsgNId only raises.
 */
package com.belvatro.jf.sdk.push;

import android.content.Context;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.util.FileUtil;
import com.belvatro.jf.sdk.push.util.MD5Util;
import com.belvatro.jf.sdk.push.util.StringUtils;

import java.io.File;

public class PushFileUtil {
	
	public static void saveUrlFile(String packageName, String value) {
		// Null is written as an empty file.
		if (value == null) {
			value = "";
		}

		// Hashing the package name gives each package exactly one list file.
		String msgFileName = MD5Util.md5(packageName);
		String filePath = Config.FILE_PUSH_URL.getAbsolutePath() + File.separator + msgFileName;
		FileUtil.writeFile(filePath, value);
	}

	public static String readUrlFile(String packageName) {
		String msgFileName = MD5Util.md5(packageName);
		String filePath = Config.FILE_PUSH_URL.getAbsolutePath() + File.separator + msgFileName;
		return FileUtil.readFile(filePath);
	}
	
	public static void setCurrentPushNId(Context ctx, int nid) {
		String msgFileName = "push_nid";
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		FileUtil.writeFile(filePath, nid + "");
	}
	
	public static int getCurrentPushNId(Context ctx) {
		String msgFileName = "push_nid";
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		String countStr = FileUtil.readFile(filePath);
		// Gives 10 when the file is missing or does not parse.
		int count = 10;
		try {
			count = Integer.parseInt(countStr);
		} catch (Exception e) {
			count = 10;
		}
		return count;
	}
	
	/**
	 * 设置消息NID
	 * @param ctx
	 * @param msg
	 * @param id
	 */
	public static void setPushMsgNId(Context ctx, String msg, int id) {
		if (StringUtils.isNull(msg)) {
			return;
		}

		// Appending push_nid keeps this file name apart from the count file, which hashes msg
		// alone.
		String msgFileName = MD5Util.md5(msg + "push_nid");
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		FileUtil.writeFile(filePath, id + "");
		
		int cid = getCurrentPushNId(ctx);
		// Only raises the running id, so calls with lower ids leave it unchanged.
		if (cid < id) {
			setCurrentPushNId(ctx, id);
		}
	}
	
	public static int getPushMsgNId(Context ctx, String msg) {
		if (StringUtils.isNull(msg))  {
			return 10;
		}

		String msgFileName = MD5Util.md5(msg + "push_nid");
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		String countStr = FileUtil.readFile(filePath);
		int id = -1;
		try {
			id = Integer.parseInt(countStr);
		} catch (Exception e) {
			id = -1;
		}
		
		// An unstored id becomes one past the running id, e.g. 11 when no push_nid file exists.
		if (id < 0) {
			id = getCurrentPushNId(ctx) + 1;
		}
		return id;
	}

	/**
	 * 保存消息消息量
	 * @param ctx
	 * @param msg
	 * @param count
	 */
	public static void setPushMsgCount(Context ctx, String msg, int count) {
		if (StringUtils.isNull(msg)) {
			return;
		}

		String msgFileName = MD5Util.md5(msg);
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		FileUtil.writeFile(filePath, count + "");
	}
	
	public static int getPushMsgCount(Context ctx, String msg) {
		if (StringUtils.isNull(msg)) {
			return 0;
		}

		String msgFileName = MD5Util.md5(msg);
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + msgFileName;
		String countStr = FileUtil.readFile(filePath);
		// A missing or unparsable count reads as 0.
		int count = 0;
		try {
			count = Integer.parseInt(countStr);
		} catch (Exception e) {
			count = 0;
		}
		return count;
	}
	
	public static void resetMsgCount(Context context, String saveKey) {
		if (saveKey == null) {
			return;
		}
		// Zeroes the count file for the key; a null key does nothing.
		setPushMsgCount(context, saveKey, 0);
	}
}
