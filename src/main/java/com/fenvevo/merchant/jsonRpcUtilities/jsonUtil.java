/*
 * Reads and writes org.json objects by dotted paths such as "a.b.c", where every segment but the
 * last names a nested object. Getters walk the path with optJSONObject and fall back to a default
 * when a level or the value is missing. The default's type also chooses how the value is coerced.
 * Setters share setValue, which walks the same way but never creates missing levels. Also converts
 * between JSONArray and ArrayList and computes SHA-256 hex digests.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonUtil {

	/**
	 * String.split takes a regex, so the backslash makes the dot literal.
	 */
	private final static String PATH_DELIMITER = "\\.";

	/**
	 * Returns 64 lowercase hex characters, two per digest byte, e.g. byte -1 formats as "ff". Any
	 * failure, including a null input, yields an empty string.
	 */
	public static String sha256(String in) {
		String pwdSHA256 = "";
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(in.getBytes("UTF-8"));
			byte byteData[] = sha256.digest();
			for (byte aByteData : byteData)
				pwdSHA256 += String.format("%02x", aByteData);
		} catch (Exception ex) {
		}
		return pwdSHA256;
	}

	/**
	 * Returns null when the text does not parse as a JSON object.
	 */
	public static JSONObject getObjectFrom(String from) {
		JSONObject ret = null;
		try {
			ret = new JSONObject(from);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Returns null for an index outside 0..length-1 instead of throwing.
	 */
	public static Object getObjectFrom(JSONArray from, int index) {
		Object ret = null;
		if (index >= 0 && from.length() > index) {
			ret = from.opt(index);
			return ret;
		}
		return ret;
	}

	public static <T> JSONArray arrayList2jsonArray(ArrayList<T> from) {
		JSONArray ret = new JSONArray();
		for (T str : from) {
			ret.put(str);
		}
		return ret;
	}

	public static <T extends ArrayList> T jsonAnyArray2arrayList(JSONArray from, T toInsert) {
		for (int i = 0; i < from.length(); i++)
			toInsert.add(from.opt(i));
		return toInsert;
	}

	public static <T extends ArrayList> T jsonArray2arrayList(JSONArray from, T toInsert) {
		for (int i = 0; i < from.length(); i++)
			toInsert.add(getObjectFrom(from, i));
		return toInsert;
	}

	/**
	 * A non-null String default makes getObject use optString, so numbers and booleans come back
	 * as text. With a null default the raw value is converted by toString, and JSON null gives the
	 * default.
	 */
	public static String getString(JSONObject jo, String key, String defaultValue) {
		Object ret = getObject(jo, key, defaultValue);
		if (ret != null && JSONObject.NULL != ret)
			return ret.toString();
		else
			return defaultValue;
	}

	public static String getString(JSONObject jo, String key) {
		return getString(jo, key, null);
	}

	public static Object getObject(JSONObject jo, String key) {
		return getObject(jo, key, null);
	}

	public static Object getRawObject(JSONObject jo, String key) {
		return getObject(jo, key, null);
	}

	public static Double getDouble(JSONObject jo, String key, Double defaultValue) {
		return (Double) getObject(jo, key, defaultValue);
	}

	public static Long getLong(JSONObject jo, String key, Long defaultValue) {
		return (Long) getObject(jo, key, defaultValue);
	}

	public static Integer getInt(JSONObject jo, String key, Integer defaultValue) {
		return (Integer) getObject(jo, key, defaultValue);
	}

	public static Integer getInt(JSONObject jo, String key) {
		return getInt(jo, key, 0);
	}

	public static Boolean getBool(JSONObject jo, String key, Boolean defaultValue) {
		return (Boolean) getObject(jo, key, defaultValue);
	}

	public static Boolean getBool(JSONObject jo, String key) {
		return getBool(jo, key, false);
	}

	public static void setString(JSONObject jo, String key, String value) {
		setValue(jo, key, value);
	}

	public static void setObject(JSONObject jo, String key, JSONObject value) {
		setValue(jo, key, value);
	}

	public static void setObject(JSONObject jo, String key, Object value) {
		setValue(jo, key, value);
	}

	public static void setObject(JSONObject jo, String key, JSONArray value) {
		setValue(jo, key, value);
	}

	public static void setDouble(JSONObject jo, String key, Double value) {
		setValue(jo, key, value);
	}

	public static void setLong(JSONObject jo, String key, Long value) {
		setValue(jo, key, value);
	}

	public static void setInt(JSONObject jo, String key, Integer value) {
		setValue(jo, key, value);
	}

	public static void setBool(JSONObject jo, String key, Boolean value) {
		setValue(jo, key, value);
	}

	public static void setArrayObject(JSONObject jo, String key, JSONArray value) {
		setValue(jo, key, value);
	}

	/**
	 * The empty array returned for a missing path is new and not attached to jo, so adding to it
	 * leaves jo unchanged.
	 */
	public static JSONArray getArrayObject(JSONObject jo, String key) {
		JSONArray array = getArrayObjectOrNull(jo, key);
		if (array != null)
			return array;
		return new JSONArray();
	}

	public static JSONArray getArrayObjectOrNull(JSONObject jo, String key) {
		if (jo != null) {
			String[] result = key.split(PATH_DELIMITER);
			for (int i = 0; i < result.length - 1 && jo != null; i++)
				jo = jo.optJSONObject(result[i]);
			if (result.length > 0 && jo != null)
				return jo.optJSONArray(result[result.length - 1]);
		}
		return null;
	}
	/**
	 * Example: for {"a":{"b":{"c":5}}}, key "a.b.c" and default 0, the loop steps into a, then b.
	 * isNull("c") is false, so optInt returns 5. With "a.x.c", optJSONObject("x") is null and 0
	 * comes back. A missing or JSON-null last key also gives the default, and a null default makes
	 * the raw opt value come back.
	 */
	private static Object getObject(JSONObject jo, String key, Object defaultValue) {
		Object ret = null;
		if (jo != null) {
			String[] result = key.split(PATH_DELIMITER);

			for (int i = 0; i < result.length - 1 && jo != null; i++)
				jo = jo.optJSONObject(result[i]);

			if (result.length > 0 && jo != null) {
				key = result[result.length - 1];
				if (!jo.isNull(key))
					if (defaultValue instanceof String)
						ret = jo.optString(key);
					else if (defaultValue instanceof Double)
						ret = jo.optDouble(key);
					else if (defaultValue instanceof Long)
						ret = jo.optLong(key);
					else if (defaultValue instanceof Integer)
						ret = jo.optInt(key);
					else if (defaultValue instanceof Boolean)
						ret = jo.optBoolean(key);
					else
						ret = jo.opt(key);
			}
		}
		if (ret != null)
			return ret;
		return defaultValue;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		return getJSONObject(jo, key, null);
	}

	/**
	 * Unlike getObject, every segment, the last included, must name a nested object.
	 */
	public static JSONObject getJSONObject(JSONObject jo, String key, JSONObject defaultValue) {
		if (jo != null) {
			String[] result = key.split(PATH_DELIMITER);
			for (int i = 0; i < result.length && jo != null; i++)
				jo = jo.optJSONObject(result[i]);
		}
		if (jo != null)
			return jo;
		return defaultValue;
	}

	private static void setValue(JSONObject jo, String key, Object value) {
		try {
			String result[] = key.split(PATH_DELIMITER);
			if (result.length > 0) {
				for (int i = 0; i < result.length - 1 && jo != null; i++)
					jo = jo.optJSONObject(result[i]);
				if (jo != null) {
					key = result[result.length - 1];
					// Removing first lets the catch restore the old value; putOpt ignores a null
					// old value, so a key that had none stays absent.
					Object oldValue = jo.remove(key);
					try {
						jo.put(key, value);
					} catch (JSONException ex) {
						// A value JSON cannot hold, such as NaN, leaves the old one in place.
						jo.putOpt(key, oldValue);
					}
				}
			}
		} catch (JSONException ex) {
		}
	}

}
