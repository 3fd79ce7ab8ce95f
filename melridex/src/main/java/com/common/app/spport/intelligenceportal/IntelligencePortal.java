/*
 * Bridges to a class that may be absent at runtime, loaded by name through reflection and held as
 * a singleton. init() loads the class named by ipclazzStr and stores the result of its
 * getInstance() in obj. addActivity and removeActivity then forward an Activity to that object's
 * methods of the same name. While obj is null, both do nothing. A separate back flag is stored for
 * callers to set and read.
 */
package com.common.app.spport.intelligenceportal;

import android.app.Activity;

import com.galnovik.android.melridex.util.ClazzLoaderUtils;

import java.lang.reflect.Method;

public class IntelligencePortal {
	public static final String ipclazzStr = "com.hoperun.intelligenceportal.IpApplication";
	public static final String gridclazzStr = "com.hoperun.intelligenceportal.utils.gird.GridInputActivity";
	public static final String packageStr = "com.hoperun.intelligenceportal";
	private Class clazz = null;
	private boolean isBack = false;
	private Object obj = null;

	public Object getObj() {
		return obj;
	}

	private static IntelligencePortal instance = new IntelligencePortal();

	public static IntelligencePortal getInstance() {
		return instance;
	}

	private IntelligencePortal() {

	}

	/**
	 * Must run before addActivity or removeActivity; until it does, obj is null and both calls are
	 * no-ops.
	 */
	public void init() {
		clazz = ClazzLoaderUtils.loadClass(ipclazzStr);
		if (clazz != null) {

			Method method = ClazzLoaderUtils.getMethod(clazz, "getInstance");

			obj = ClazzLoaderUtils.invoke(method);

		}
	}

	public void addActivity(Activity activity) {
		if (obj != null) {
			// The method is looked up again on every call rather than cached, and the call is
			// skipped if the lookup returns null.
			Method method = ClazzLoaderUtils.getMethod(clazz, "addActivity",
					Activity.class);
			if (method != null)
				ClazzLoaderUtils.invoke(method, obj, activity);
		}
	}

	public void removeActivity(Activity activity) {
		if (obj != null) {

			Method method = ClazzLoaderUtils.getMethod(clazz, "removeActivity",
					Activity.class);
			if (method != null)
				ClazzLoaderUtils.invoke(method, obj, activity);
		}
	}

	public void setIsBack(Boolean isBack) {
		this.isBack = isBack;
	}

	public Boolean isBack() {
		return isBack;
	}
}
