/*
 * Turns JSON text into model objects by creating an instance of the target class and passing each
 * top-level key, with its value as text, to ModelReflector.setProperty. bindModelList repeats that
 * for each array element. Parse and instantiation failures are logged through PushLog and return
 * null instead of throwing.
 */
package com.belvatro.jf.sdk.push.json;

import com.belvatro.jf.sdk.push.util.PushLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ObjectMapper {
	
	public static <T> T bindModel(String string, Class<T> clazz) {
		try {
			JSONObject mjson = new JSONObject(string);
			try {
				// newInstance needs an accessible no-argument constructor; without it the caught
				// exceptions make the method return null.
				T object = clazz.newInstance();
			
			Iterator it = mjson.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				ModelReflector.setProperty(object, key, mjson.get(key)
						.toString());
			}
			return object;
			} catch (IllegalAccessException e) {
				PushLog.exception(e.getMessage());
				return null;
			} catch (InstantiationException e) {
				PushLog.exception(e.getMessage());
				return null;
			}
		} catch (JSONException e) {
			PushLog.exception(e.getMessage());
			return null;
		}
	}

	public static <T> List<T> bindModelList(String string, Class<T> clazz) {
		try {
			JSONArray jsonArray = new JSONArray(string);
			List<T> models = new ArrayList<T>();
			for(int i=0;i<jsonArray.length();i++){
				Object object = jsonArray.get(i);
				T newModel = ObjectMapper.bindModel(object.toString(), clazz);
				// Elements that fail to bind are dropped, so the list can be shorter than the
				// array; only an unparsable array gives null.
				if(newModel!=null)
				models.add(newModel);
			}
			return models;
		} catch (JSONException e) {
			PushLog.exception(e.getMessage());
			return null;
		}
		
	}
	
	public static Map bindDataToMap(String json) {
		try {
			JSONObject mjson = new JSONObject(json);
			HashMap map = new HashMap();
			// code and data are required: a missing one throws JSONException and the whole result
			// becomes null.
			map.put("code", mjson.getString("code"));
			String msg="";
			try{
				msg = mjson.getString("msg");
			}catch (Exception e){
				
			}
			// Read after msg, so when both keys exist message wins; if neither exists the value
			// stays empty text.
			try{
				msg = mjson.getString("message");
			}catch (Exception e){
				
			}
			

			map.put("message", msg);
			map.put("data", mjson.getString("data"));
			
			return map;
		} catch (JSONException e) {
			PushLog.exception(e.getMessage());
			return null;
		}
	}

}
