/*
 * Helpers around org.json that catch parse and lookup errors and fall back to defaults or empty
 * results. They print stack traces only when ConfigKeys.DEBUG is set.
 */
package app.config;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.constants.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Returns an empty JSONObject instead of null when the text can't be parsed as an object, so
     * callers can call has or opt on the result directly. Input such as "[1]" or "abc" gives {}.
     */
    public static JSONObject parseObject(String jsonOptions) {
        JSONObject options = new JSONObject();
        try {
            options = new JSONObject(jsonOptions);
        } catch (Exception e) {
            if (ConfigKeys.DEBUG)
                e.printStackTrace();
        }
        return options;
    }

    /**
     * Returns defVal when the key is missing or not convertible, or when object is null, because
     * the resulting exception is caught. getInt accepts numeric strings such as "12" and truncates
     * fractions, so 3.7 gives 3.
     */
    public static int optInt(JSONObject object, String key, int defVal) {
        int value = defVal;
        try {
            value = object.getInt(key);
        } catch (Exception e) {
            if (ConfigKeys.DEBUG)
                e.printStackTrace();
        }
        return value;
    }

    public static long optLong(JSONObject object, String key, long defVal) {
        long value = defVal;
        try {
            value = object.getLong(key);
        } catch (Exception e) {
            if (ConfigKeys.DEBUG)
                e.printStackTrace();
        }
        return value;
    }

    public static boolean optBoolean(JSONObject object, String key, boolean defVal) {
        boolean value = defVal;
        try {
            value = object.getBoolean(key);
        } catch (Exception e) {
            if (ConfigKeys.DEBUG)
                e.printStackTrace();
        }
        return value;
    }

    /**
     * Wraps one pair in a new object. A null key or value leaves the object empty because putOpt
     * skips it.
     */
    public static JSONObject buildKeyValue(String key, String value) {
        JSONObject jso = new JSONObject();
        try {
            jso.putOpt(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jso;
    }

    @NonNull
    public static <T> List<T> parseList(JSONObject jsonObject, String key, Class<T> type) {
        return parseList(jsonObject != null ? jsonObject.optJSONArray(key) : null, type);
    }

    @NonNull
    public static <T> List<T> parseList(JSONArray jsonArray, Class<T> type) {
        if (jsonArray == null) {
            return new ArrayList<>(0);
        }
        List<T> list = new ArrayList<>(jsonArray.length());
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                T item = type.getConstructor(JSONObject.class).newInstance(jsonArray.optJSONObject(index));
                list.add(item);
            } catch (Exception ignore) {
                try { //If the element does not implement constructor from json object, do not try to instantiate this element. Add it as a raw object when it is of the type
                    if (type.isInstance(jsonArray.opt(index))) list.add(type.cast(jsonArray.opt(index)));
                } catch (Exception inner) {
                    //Unable to parse raw object. Nothing to do
                }
            }
        }
        return list;
    }
}
