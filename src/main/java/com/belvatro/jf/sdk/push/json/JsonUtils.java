/*
 * Thin static front over ObjectMapper for binding JSON text to models, lists or a
 * code/message/data map, plus a lookup of one top-level value by case-insensitive key.
 */
package com.belvatro.jf.sdk.push.json;

import com.belvatro.jf.sdk.push.util.PushLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JsonUtils {

	/**
	 * 数据绑定模型
	 */
	public static <T> T bindData(Object object, Class<T> clazz) {
		// The argument is turned into text with toString, so a JSONObject or a JSON string both
		// work; a null argument throws.
		return ObjectMapper.bindModel(object.toString(), clazz);
	}

	/**
	 * 数据绑定模型列表
	 */
	public static <T> List<T> bindDataList(Object object, Class<T> clazz) {
		return ObjectMapper.bindModelList(object.toString(), clazz);
	}

	public static Map bindDataToModel(String string) {
		return ObjectMapper.bindDataToMap(string);
	}

	public static String getValue(String json, String key) {
		if(json==null||key==null){
			return null;
		}
		String result = null;
		// Text not wrapped in braces skips parsing and returns null, as does a missing key; the
		// first key matching regardless of case wins, and nested values come back as their JSON
		// text.
		if (json.startsWith("{") && json.endsWith("}")) {
			try {
				JSONObject mjson = new JSONObject(json);
				Iterator it = mjson.keys();
				while (it.hasNext()) {
					String tkey = it.next().toString();
					if (tkey.equalsIgnoreCase(key)) {
						result = mjson.get(tkey).toString();
						
						break;
					}
				}
			} catch (JSONException e) {
				PushLog.exception(e.getMessage());
				return null;
			}
		}
		return result;
	}
}
