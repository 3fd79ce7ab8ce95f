/*
 * Wraps an org.json JSONObject so reading server replies never throws. An unparsable source leaves
 * the wrapper empty, and missing keys, JSON nulls or values of the wrong type come back as null,
 * false or 0. Nested objects and arrays are wrapped the same way, so a chain of lookups stays
 * exception-free.
 */
package cn.com.ralveren.child;

import cn.com.ralveren.child.util.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class JSONullableObject {

	private JSONObject object;

	/**
	 * Null or unparsable text leaves object null; isNull() reports that, and every getter then
	 * returns its default.
	 */
	public JSONullableObject(String data) {
		try {
			this.object = new JSONObject(data);
		} catch (Exception ex) {
		}
	}

	public JSONullableObject(JSONObject object) {
		this.object = object;
	}

	public boolean isNull() {
		return this.object == null;
	}

	public String getString(String key) {
		String result = null;
		try {
			// JSONObject.isNull is true both for a missing key and for JSON null, so both give the
			// default; conversion errors are swallowed and also give the default.
			if (this.object == null || this.object.isNull(key)) {
				return result;
			}
			result = this.object.getString(key);
		} catch (Exception ex) {
		}
		return result;
	}

	public boolean getBoolean(String key) {
		boolean result = false;
		try {
			if (this.object == null || this.object.isNull(key)) {
				return result;
			}
			result = this.object.getBoolean(key);
		} catch (Exception ex) {
		}
		return result;
	}

	public int getInt(String key) {
		int result = 0;
		try {
			if (this.object == null || this.object.isNull(key)) {
				return result;
			}
			// org.json converts numeric strings such as "12" and truncates doubles; any other
			// value falls back to 0.
			result = this.object.getInt(key);
		} catch (Exception ex) {
		}
		return result;
	}

	public long getLong(String key) {
		long result = 0L;
		try {
			if (this.object == null || this.object.isNull(key)) {
				return result;
			}
			result = this.object.getLong(key);
		} catch (Exception ex) {
		}
		return result;
	}

	public Date getDate(String key) {
		Date result = null;
		if (this.object != null && !this.object.isNull(key)) {
			String value = getString(key);
			try {
				// Reads text in yyyy-MM-dd form in the default time zone; parse reads from the
				// start, so trailing text such as a time is ignored, and anything else gives null.
				result = new SimpleDateFormat("yyyy-MM-dd").parse(value);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	public Date getTimestamp(String key) {
		Date result;
		if (this.object == null || this.object.isNull(key)) {
			result = null;
		} else {
			// The value is milliseconds since the epoch; a present but non-numeric value makes
			// getLong return 0, so the result is the epoch itself rather than null.
			long timestamp = getLong(key);
			result = new Date(timestamp);
		}
		return result;
	}

	public JSONullableObject getObject(String key) {
		JSONullableObject result = null;
		try {
			// A value that is not an object makes getJSONObject throw, so the result is null.
			result = this.object == null || this.object.isNull(key) ? null : 
				new JSONullableObject(this.object.getJSONObject(key));
		} catch (Exception ex) {
		}
		return result;
	}

	public List<JSONullableObject> getList(String key) {
		List<JSONullableObject> result = null;
		try {
			if (this.object == null || this.object.isNull(key)) {
				return result;
			}
			// A value that is not an array gives null; elements are converted by
			// JSONUtils.nullableList.
			result = JSONUtils.nullableList(this.object.getJSONArray(key));
		} catch (Exception ex) {
		}
		return result;
	}
	
	public String toString() {
		// Returns null when nothing was parsed, instead of the string "null".
		if (this.object == null || this.object == null) {
			return null;
		}
		return this.object.toString();
	}
}
