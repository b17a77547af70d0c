/*
 * Sets a String field by name through reflection. It searches the object's class first and then
 * each superclass. A missing field is ignored, and any other failure is logged.
 */
package com.belvatro.jf.sdk.push.json;

import com.belvatro.jf.sdk.push.util.PushLog;

import java.lang.reflect.Field;

/**
 * 按属性名为模型赋值
 */
public class ModelReflector {

	/**
	 * 为模型（含父类）中同名的字符串属性赋值；没有该属性时不赋值
	 */
	public static void setProperty(Object object, String key, String value) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredField sees private fields but only those declared by c itself, which
				// is why the loop climbs to the superclasses.
				Field field = c.getDeclaredField(key);
				field.setAccessible(true);
				field.set(object, value);
				return;
			} catch (NoSuchFieldException e) {
				// 到父类中查找
			} catch (Exception e) {
				PushLog.exception("setProperty " + key + ": " + e);
				return;
			}
		}
	}
}
