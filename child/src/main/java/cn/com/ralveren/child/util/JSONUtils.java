/*
 * Wraps each element of a JSON array in a JSONullableObject. The string overload parses the text
 * first, and both overloads return null instead of throwing.
 */
package cn.com.ralveren.child.util;

import cn.com.ralveren.child.JSONullableObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSONUtils {
	public static List<JSONullableObject> nullableList(String data) {
		List<JSONullableObject> list = null;
		try {
			JSONArray array = new JSONArray(data);
			list = nullableList(array);
		} catch (Exception e) {
		}
		return list;
	}

	public static List<JSONullableObject> nullableList(JSONArray array) {
		List<JSONullableObject> list = null;
		try {
			list = new ArrayList<JSONullableObject>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws for an element that is not an object, and that turns the
				// whole result into null.
				JSONullableObject obj = new JSONullableObject(array.getJSONObject(i));
				list.add(obj);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}
}
