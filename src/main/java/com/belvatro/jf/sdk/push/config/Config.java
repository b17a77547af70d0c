/*
 * Holds the push SDK's shared settings as static members read elsewhere: debug and environment
 * flags, intent action and extra names, message type codes and external storage folders. Two
 * helpers answer narrow questions. One tests whether a package name is the caller's own. The other
 * tests whether a given service class from a given package is among the running services.
 * displayMessage wraps a MessageModel in a broadcast for the UI. The mutable flags are plain
 * static fields, so a change is seen by every later reader in the same process.
 */
package com.belvatro.jf.sdk.push.config;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.util.PushLog;

import java.io.File;
import java.util.List;

public class Config {
	
	public static boolean showDebugLog = false;
	/**
	 * 是否使用正式环境
	 */
	public static boolean isformal = true;
	
	/**
	 * Two minutes: 1000 ms × 60 × 2 = 120000 ms.
	 */
	public static long intervalMillis = 1000 * 60 * 2;

	public static final String SERVICE = "com.belvatro.jf.sdk.push.PushService";

	public static final String POWER_ON_ACTION = "android.intent.action.BOOT_COMPLETED";
	/**
	 * 触发Push服务的目标应用程序包名
	 */
	public static final String PUSH_TARGET_PACKAGE = "PUSH_TARGET_PACKAGE";
	
	/**
	 * 点击通知，传递消息带过去的消息
	 */
	public static final String PUSH_EXTRA_MESSAGE="PUSH_MESSAGE";
	public static final String PUSH_EXTRA_NEED_DELETE="PUSH_NEED_DELETE";

	/**
	 * 启动Push服务
	 */
	public static final String PUSH_ACTION_START = "com.belvatro.jf.sdk.push.intent.action.PUSH_START";
	public static final String PUSH_ACTION_START2 = "com.belvatro.jf.sdk.push.intent.action.PUSH_START_TWO";
	public static final String PUSH_ACTION_QUICK_START = "com.belvatro.jf.sdk.push.intent.action.PUSH_QUICK_START";
	/**
	 * 停止Push服务
	 */
	public static final String PUSH_ACTION_STOP = "com.belvatro.jf.sdk.push.intent.action.PUSH_STOP";
	/**
	 * Push服务外发通知
	 */
	public static final String PUSH_ACTION_SHOW_NOTIFICATION = "com.belvatro.jf.sdk.push.intent.action.PUSH_SHOW_NOTIFICATION";
	/**
	 * Push服务执行控制命令
	 */
	public static final String PUSH_ACTION_DO_COMMAND = "com.belvatro.jf.sdk.push.intent.action.PUSH_DO_COMMAND";
	/**
	 * 清理资源
	 */
	public static final String PUSH_ACTION_CLEAR ="com.belvatro.jf.sdk.push.intent.action.PUSH_CLEAR";
	
	/**
	 * 消息被点
	 */
	public static final String PUSH_ACTION_MSG_CLICKED ="com.belvatro.jf.sdk.push.intent.action.PUSH_MSG_CLICKED";
	
	/**
	 * 消息ping
	 */
	public static final String PUSH_ACTION_PING ="com.belvatro.jf.sdk.push.intent.action.PUSH_PING";
	


	/**
	 * Push服务状态
	 */
	public static final int PUSH_SERVICE_STOP = 0;
	/**
	 * checkServiceState returns only this or PUSH_SERVICE_STOP.
	 */
	public static final int PUSH_SERVICE_START = 1;

	/**
	 * 类型1: 普通文本消息 类型2 浏览网址 类型3 打开引入程序 类型4、5 弹窗
	 */
	public static final String PUSH_MSG_TYPE_RTF = "1";
	public static final String PUSH_MSG_TYPE_URL = "2";
	public static final String PUSH_MSG_TYPE_GAME = "3";
	public static final String PUSH_MSG_TYPE_POPWINDOW = "4";
	public static final String PUSH_MSG_TYPE_POPWINDOW2 = "5";

	public static final String RTF_MESSAGE_SEPARATOR = "\t\n";
	
	/**
	 * 判断包名是否为当前应用的包名
	 */
	public static boolean isSamePackageName(Context ctx, String pkname) {
		// A null context or name yields false rather than an exception; otherwise the result is an
		// exact, case-sensitive match against the context's own package name.
		if(ctx==null||pkname==null){
			return false;
		}
		
		if(pkname.equals(ctx.getPackageName())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 检测service是否启动
	 */
	public static int checkServiceState(Context ctx,String className,String pkname) {
		if(ctx==null||className==null||pkname==null){
			return PUSH_SERVICE_STOP;
		}
		
		ActivityManager myManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so no running service is cut off by the
		// limit.
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
			PushLog.debug("ss",serviceInfo.service.getPackageName());
			// Both the class name and the package must match, so the same class running under
			// another package counts as stopped; the first full match returns at once.
			if (serviceInfo.service.getClassName().equals(className)) {
				if(serviceInfo.service.getPackageName().equals(pkname)){
					return PUSH_SERVICE_START;
				}
			}
		}

		return PUSH_SERVICE_STOP;
	}
	
	
	/**
	 * These paths are computed once when Config is first loaded: push, push/pushfiles, and its
	 * content and url subfolders under the external storage root; nothing here creates the
	 * directories.
	 */
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, "push");
	
	public static final File FILE_PUSH = new File(FILE_LOCAL, "pushfiles");
	public static final File FILE_PUSH_CONTENT = new File(FILE_PUSH, "content");
	public static final File FILE_PUSH_URL = new File(FILE_PUSH, "url");
	
	
	public static final String DISPLAY_MESSAGE_ACTION =
	        "com.belvatro.android.gt.sdk.push.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";
	
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, MessageModel message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // MessageModel implements Serializable, so this picks the Serializable overload of
        // putExtra; receivers must register for DISPLAY_MESSAGE_ACTION, whose prefix differs from
        // the PUSH_ACTION_ names.
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
