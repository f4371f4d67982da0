/*
 * Wraps org.json's JSONObject so callers can use String or enum keys and catch a checked
 * LiJSONException. Enum keys are turned into their toString() and passed to the String methods,
 * the wrappers of nested values are unwrapped on put, and nested objects and arrays are handed out
 * as wrappers sharing the same data.
 */
package renbedor.LiJson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A thin layer over {@link JSONObject} that takes String or enum keys and throws
 * {@link LiJSONException}.
 */
public class LiJSONObject {

    final JSONObject json;

    public LiJSONObject() {
        json = new JSONObject();
    }

    public LiJSONObject(String source) throws LiJSONException {
        try {
            json = new JSONObject(source);
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    /**
     * Shares the given object without copying; getJSONObject on either wrapper class builds one
     * this way.
     */
    LiJSONObject(JSONObject json) {
        this.json = json;
    }

    public LiJSONObject put(String key, Object value) throws LiJSONException {
        try {
            // Both wrapper types are replaced by the org.json value they hold, so the inner object
            // only ever stores org.json types and serializes them as JSON.
            if (value instanceof LiJSONObject) {
                value = ((LiJSONObject) value).json;
            } else if (value instanceof LiJSONArray) {
                value = ((LiJSONArray) value).array;
            }
            json.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    public LiJSONObject put(Enum<?> key, Object value) throws LiJSONException {
        // toString() of these enums is the constant name, so enum and String keys reach the same
        // entry.
        return put(key.toString(), value);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean has(Enum<?> key) {
        return has(key.toString());
    }

    public Object remove(String key) {
        return json.remove(key);
    }

    public Object remove(Enum<?> key) {
        return remove(key.toString());
    }

    public int getInt(String key) throws LiJSONException {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    public int getInt(Enum<?> key) throws LiJSONException {
        return getInt(key.toString());
    }

    public String getString(String key) throws LiJSONException {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    /**
     * Changes made through the returned wrapper show in this object, since no copy is made.
     */
    public LiJSONObject getJSONObject(String key) throws LiJSONException {
        try {
            return new LiJSONObject(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    public LiJSONArray getJSONArray(String key) throws LiJSONException {
        try {
            return new LiJSONArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    public Object opt(String key) {
        return json.opt(key);
    }

    /**
     * Missing keys give "" for strings, 0 for numbers and false for booleans.
     */
    public String optString(Enum<?> key) {
        return json.optString(key.toString());
    }

    public int optInt(Enum<?> key) {
        return json.optInt(key.toString());
    }

    public long optLong(Enum<?> key) {
        return json.optLong(key.toString());
    }

    public double optDouble(Enum<?> key) {
        // 0 is passed as the default because org.json would otherwise give NaN for a missing key.
        return json.optDouble(key.toString(), 0);
    }

    public boolean optBoolean(Enum<?> key) {
        return json.optBoolean(key.toString());
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
