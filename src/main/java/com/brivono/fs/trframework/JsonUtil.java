package com.brivono.fs.trframework;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON helpers. The getters return null (or the given default) for a missing or null key and
 * never throw; put ignores errors.
 */
final class JsonUtil {

    private JsonUtil() {
    }

    private static Object get(JSONObject json, String key) {
        Object value = (json != null && key != null) ? json.opt(key) : null;
        return value == JSONObject.NULL ? null : value;
    }

    static Object safeGet(Class<?> type, JSONObject json, String key) {
        Object value = get(json, key);
        return type.isInstance(value) ? value : null;
    }

    static String getString(JSONObject json, String key) {
        Object value = get(json, key);
        return value != null ? value.toString() : null;
    }

    static Long getLong(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    static Integer safeGetInt(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    static Double safeGetDouble(JSONObject json, String key, Double defaultValue) {
        Object value = get(json, key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    static Boolean safeGetBoolean(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Boolean value = safeGetBoolean(json, key);
        return value != null ? value : defaultValue;
    }

    static JSONObject getJsonObject(JSONObject json, String key) {
        return (JSONObject) safeGet(JSONObject.class, json, key);
    }

    static JSONArray getJsonArray(JSONObject json, String key) {
        return (JSONArray) safeGet(JSONArray.class, json, key);
    }

    /**
     * The Base64 bytes under the key, or null.
     */
    static byte[] getBytes(JSONObject json, String key) {
        String value = getString(json, key);
        return value != null ? Base64.decode(value, Base64.DEFAULT) : null;
    }

    /**
     * The server date under the key as epoch milliseconds, or 0.
     */
    static long getTimestamp(JSONObject json, String key) {
        Long value = toTimestamp(getString(json, key));
        return value != null ? value : 0L;
    }

    /**
     * A server date, UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as epoch milliseconds, or null.
     */
    static Long toTimestamp(String date) {
        Date parsed = date != null ? DateTimeUtil.parseUtcIso(DateTimeUtil.sanitizeServerDate(date)) : null;
        return parsed != null ? parsed.getTime() : null;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.log(JsonUtil.class, "put", e);
        }
    }

    /**
     * The object in the text, or null if it is not a JSON object.
     */
    static JSONObject parse(String text) {
        Object value = parseObject(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The JSON object or array in the text, or null.
     */
    static Object parseObject(String text) {
        Object value = parseValue(text);
        return (value instanceof JSONObject || value instanceof JSONArray) ? value : null;
    }

    /**
     * Any JSON value in the text (object, array, string, number, boolean), or null.
     */
    static Object parseValue(String text) {
        try {
            return text != null ? new JSONTokener(text).nextValue() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * One entity per object of the array, read with readFromJson; null for a null array.
     */
    static <T> ArrayList<T> parseList(Context context, Class<T> type, JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            try {
                T entity = type.getDeclaredConstructor().newInstance();
                ((TrDatabaseEntityBase) entity).readFromJson(context, json);
                list.add(entity);
            } catch (Exception e) {
                Logger.log(JsonUtil.class, "parseList", e);
            }
        }
        return list;
    }

    static String toJson(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    static JSONObject toJsonObject(HashMap<String, String> map) {
        return new JSONObject(map);
    }

    static HashMap<String, String> toStringMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getString(json, key));
        }
        return map;
    }
}
