/*
 * Reaches classes and methods by name in three steps (load, look up, invoke), where each step
 * accepts the previous step's null and passes null on.
 */
package com.galnovik.android.melridex.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reflection helpers; each returns null when the class, method or call fails.
 */
public class ClazzLoaderUtils {

	public static Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			// Only public methods are found, inherited ones included.
			return clazz.getMethod(name, parameterTypes);
		} catch (Exception e) {
			return null;
		}
	}

	/** with no args the method is called as static; otherwise args[0] is the target */
	public static Object invoke(Method method, Object... args) {
		if (method == null) return null;
		try {
			if (args == null || args.length == 0) {
				return method.invoke(null);
			}
			// For example invoke(m, obj, "a", 1) calls obj.m("a", 1); a null return can mean a
			// failure or a method that returned null.
			return method.invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
		} catch (Exception e) {
			return null;
		}
	}
}
