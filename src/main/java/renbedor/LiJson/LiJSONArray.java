/*
 * Wraps org.json's JSONArray, turning its unchecked-style JSONException into the checked
 * LiJSONException and unwrapping LiJSONObject values so the inner array holds only org.json types.
 */
package renbedor.LiJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A thin layer over {@link JSONArray} that hands out {@link LiJSONObject} elements.
 */
public class LiJSONArray {

    final JSONArray array;

    public LiJSONArray() {
        array = new JSONArray();
    }

    public LiJSONArray(String source) throws LiJSONException {
        try {
            array = new JSONArray(source);
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    /**
     * Shares the given array without copying, so changes through this wrapper show in the object
     * it came from.
     */
    LiJSONArray(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    /**
     * The element is wrapped around the same JSONObject, not a copy.
     */
    public LiJSONObject getJSONObject(int index) throws LiJSONException {
        try {
            return new LiJSONObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    /**
     * An entry that isn't a number raises LiJSONException.
     */
    public double getDouble(int index) throws LiJSONException {
        try {
            return array.getDouble(index);
        } catch (JSONException e) {
            throw new LiJSONException(e.getMessage());
        }
    }

    public LiJSONArray put(Object value) {
        array.put(value instanceof LiJSONObject ? ((LiJSONObject) value).json : value);
        return this;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
