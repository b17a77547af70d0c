/*
 * Stores push settings in the SharedPreferences file named by PUSH_SETTING. Click records go in
 * caller-named files, where each key maps to a comma-joined string. Storing a click starts the
 * periodic message-clicked broadcast through BroadcastUtil, and clearing a file stops it. Every
 * read and write opens preferences by name in MODE_PRIVATE, and every write uses commit.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.ClickMsgModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据存取类
 *
 */
public class PreferenceInfo {
	/**
	 * Keys within PUSH_SETTING. App id and area id are stored as ints and the rest as strings, so
	 * each key must be read with its matching getter; reading a key as the wrong type throws
	 * ClassCastException.
	 */
	private static String appId = "_appId_";
	private static String appKey = "_appKey_";
	private static String areaId = "_areaId_";
	private static String userId = "_userId_"; 
	private static String roleName = "_roleName_";
	private static String extInfo = "_extInfo_";
	private static String servers = "_servers_";
	
	/**
	 * Preference file names passed to Context.getSharedPreferences.
	 */
	public static String PUSH_SETTING = "push_sdk";
	public static String MSG_R_SETTING = "msg_r_sdk";
	public static String MSG_C_SETTING = "msg_c_sdk";

	private static void setStringValue(String setting,String preferencekey,String value,Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(setting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferencekey, value);
		// commit writes synchronously and blocks the caller until the disk write ends.
		editor.commit();
	}

	private static String getStringValue(String setting,String preferencekey,String defaultvalue,Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(setting, Context.MODE_PRIVATE);
		return settings.getString(preferencekey, defaultvalue);
	}

	private static void setIntValue(String setting,String preferencekey,int value,Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(setting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(preferencekey, value);
		editor.commit();
	}
	
	private static int getIntValue(String setting,String preferencekey,int defaultvalue,Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(setting,Context.MODE_PRIVATE);
		return settings.getInt(preferencekey, defaultvalue);
	}
	
	public static int getAppIdValue(Context ctx) {
		// A key that was never set reads as 0 for int values and as "" for string values.
		return getIntValue(PUSH_SETTING,appId,0,ctx);
	}

	public static void setAppIdValue(Context ctx,int value) {
		setIntValue(PUSH_SETTING,appId,value,ctx);
	}

	public static String getAppKeyValue(Context ctx) {
		return getStringValue(PUSH_SETTING,appKey,"",ctx);
	}

	public static void setAppKeyValue(Context ctx,String value) {
		setStringValue(PUSH_SETTING,appKey,value,ctx);
	}
	
	public static int getAreaIdValue(Context ctx) {
		return getIntValue(PUSH_SETTING,areaId,0,ctx);
	}

	public static void setAreaIdValue(Context ctx,int value) {
		setIntValue(PUSH_SETTING,areaId,value,ctx);
	}
	
	public static String getUserIdValue(Context ctx) {
		return getStringValue(PUSH_SETTING,userId,"",ctx);
	}

	public static void setUserIdValue(Context ctx,String value) {
		setStringValue(PUSH_SETTING,userId,value,ctx);
	}
	
	public static String getRoleNameValue(Context ctx) {
		return getStringValue(PUSH_SETTING,roleName,"",ctx);
	}

	public static void setRoleNameValue(Context ctx,String value) {
		setStringValue(PUSH_SETTING,roleName,value,ctx);
	}
	
	public static String getExtInfoValue(Context ctx) {
		return getStringValue(PUSH_SETTING,extInfo,"",ctx);
	}

	public static void setExtInfoValue(Context ctx,String value) {
		setStringValue(PUSH_SETTING,extInfo,value,ctx);
	}
	
	public static String getServersValue(Context ctx) {
		return getStringValue(PUSH_SETTING,servers,"",ctx);
	}

	public static void setServersValue(Context ctx,String value) {
		setStringValue(PUSH_SETTING,servers,value,ctx);
	}
	
	
	/**
	 * 获取所有键值点击信息
	 * @param setting
	 * @return
	 */
	public static List<ClickMsgModel> getAllMsgs(String setting, Context ctx){
		List<ClickMsgModel> list = new ArrayList<ClickMsgModel>();
		SharedPreferences settings = ctx.getSharedPreferences(setting, Context.MODE_PRIVATE);
		Map<String, ?> allContent = settings.getAll();
		for(Map.Entry<String, ?> entry : allContent.entrySet()) {
			// Each key in the file becomes one model holding the raw stored string, commas
			// included, in the map's unordered iteration order.
			ClickMsgModel model = new ClickMsgModel(entry.getKey(), entry.getValue().toString());
			list.add(model);
		}
		return list;
	}
	
	/**
	 * 根据键名获取相关点击信息
	 * @param setting
	 * @param key
	 * @param ctx
	 * @return
	 */
	public static String getMsgsValue(String setting,String key, Context ctx) {
		return getStringValue(setting,key,"",ctx);
	}

	/**
	 * 追加点击信息，已有值时以逗号分隔
	 * @param setting
	 * @param key
	 * @param ctx
	 * @param value
	 */
	public static void setMsgsValue(String setting,String key, Context ctx, String value) {
		String oldValue = getMsgsValue(setting,key,ctx);
		// Appends to the stored value: an existing "a" plus "b" stores "a,b", and an empty old
		// value stores "b" alone; commas inside a value are not escaped.
		if(!StringUtils.isEmpty(oldValue)) {
			oldValue += ",";
		}
		// String concatenation turns a null value into the text "null".
		setStringValue(setting,key,oldValue + value,ctx);
		// Every append schedules another periodic task on BroadcastUtil's shared timer, using
		// Config.intervalMillis as both delay and period.
		BroadcastUtil.sendMsgLog(ctx,Config.intervalMillis);
	}
	
	/**
	 * 清空所有点击信息
	 * @param ctx
	 */
	public static void clearMsgs(String setting, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(setting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        Map<String, ?> allContent = settings.getAll();
        for(Map.Entry<String, ?> entry : allContent.entrySet()) {  
        	// Commits after each removal, and removes every key in the file.
        	editor.remove(entry.getKey());
        	editor.commit();
        }  
        // Cancelling the shared timer stops every scheduled message-clicked broadcast, including
        // those started by appends to other setting files.
        BroadcastUtil.cancelLogTimer(); 
	}
	
}
