/*
 * Maps result codes to Chinese messages: 0 for success, and a negative code for each failing stage
 * of setup, such as parameters, server address, socket, handshake, user info and MId.
 */
package com.belvatro.jf.sdk.push.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回码与相关信息Map
 *
 */
@SuppressLint("UseSparseArrays")
public class ResultMsgMap {

	/**
	 * 返回码与返回信息映射Map
	 */
	public static final Map<Integer, String> RESULT_MAP = new HashMap<Integer, String>();
	
	
	static {
		RESULT_MAP.put(0, "成功");
		RESULT_MAP.put(-1, "传入参数不合法"); 
		RESULT_MAP.put(-2, "获取服务端地址失败");
		RESULT_MAP.put(-3, "建立socket失败");
		RESULT_MAP.put(-4, "握手失败");
		RESULT_MAP.put(-5, "设置用户信息失败");
		RESULT_MAP.put(-6, "获取MId失败");
	}
	
	
	/**
	 * 根据返回码获取返回信息字符串
	 * @param resultCode 返回码
	 * @return 返回信息
	 */
	public static String getMsg(int resultCode) {
		// Codes without an entry return null.
		return RESULT_MAP.get(resultCode);
	}
}
