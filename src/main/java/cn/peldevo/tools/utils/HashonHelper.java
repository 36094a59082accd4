package cn.peldevo.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Converts between maps and JSON text with the org.json of the Android SDK. Nested maps and lists
 * become JSON objects and arrays, and back again as HashMap and ArrayList.
 */
public class HashonHelper {

    public static String fromHashMap(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public static <T> T fromJson(String json, Class<T> type) throws JSONException {
        return type.cast(toMap(new JSONObject(json)));
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
