/*
 * Builds the readable audience label for a broadcast from its "type": the whole school, a set of
 * grades, or a class name.
 */
package cn.com.ralveren.child.module.broadcast;

import cn.com.ralveren.child.JSONullableObject;

class BroadcastHelper {

	static String getScope(JSONullableObject object) {
		int type = object.getInt("type");
		String scope = null;
		switch (type) {
		case 0:
			scope = "全校广播";
			break;
		case 1:
			// "grade" is a bit mask: bit i set means grade i + 1
			StringBuilder sb = new StringBuilder();
			int grade= object.getInt("grade");
			for (int i=0;i<8;i++){
				if ((1<<i & grade) > 0){
					if (sb.length() > 0){
						sb.append("、");
					}
					sb.append(i+1);
				}
			}
			// For grade 5 (bits 0 and 2), the label is "1、3" followed by the grade suffix; any
			// other type leaves the scope null.
			scope = sb.toString() + "年级";
			break;
		case 2:
			scope = object.getString("classesName");
			break;
		}
		return scope;
	}
}
