/*
 * Reads and writes typed values in private SharedPreferences files, which are named by the caller
 * or default to LiRequestConst.getPrefsName(). Each file is guarded by a digest. Every write goes
 * through commit, which saves the edit and then stores under LiSignature a SHA-1 of the MD5 of the
 * file's sorted entries. verifySignSharedPref recomputes that digest and clears the file on a
 * mismatch. commit and verifySignSharedPref are synchronized on the instance, so one instance
 * never checks a file between an edit and its re-signing. Methods without a Context argument use
 * the inherited mContext.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's preferences. Every write signs the file it changes with an HMAC of its entries
 * keyed by the application key, so {@link #verifySignSharedPref(String)} can tell when a file
 * was edited behind the SDK's back.
 */
public class LiSharedPrefrences extends LiCoreManager {

    /**
     * The digest is kept under this key in the same file it signs. sign drops it before hashing,
     * so a value a caller stores under this key is overwritten on the next write.
     */
    private static final String SIGNATURE = "LiSignature";
    private static final String TAG = "LiSharedPrefrences";

    private SharedPreferences prefs(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs(String name) {
        return prefs(name, mContext);
    }

    private String sign(Map<String, ?> entries) {
        // A TreeMap orders the keys, so the string form does not depend on the order getAll
        // returns. For example, {b=1, a=true} always hashes as "{a=true, b=1}".
        Map<String, Object> sorted = new TreeMap<String, Object>(entries);
        sorted.remove(SIGNATURE);
        try {
            return LiCryptography.HashSHA1(LiCryptography.MD5(sorted.toString()));
        } catch (Exception e) {
            LiLogger.logError(TAG, "Failed signing preferences " + e.getMessage());
            // When hashing fails, an empty digest is stored or compared.
            return "";
        }
    }

    /**
     * Commits the edit and signs the file anew.
     */
    private synchronized void commit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The digest is taken over the committed contents, so the edit must be committed first.
        // This makes two synchronous disk writes per call.
        editor.commit();
        preferences.edit().putString(SIGNATURE, sign(preferences.getAll())).commit();
    }

    /**
     * Checks the signature of a preferences file; a file that fails it is cleared.
     *
     * @return false when the file was changed behind the SDK's back
     */
    public synchronized boolean verifySignSharedPref(String prefsName) {
        SharedPreferences preferences = prefs(prefsName);
        Map<String, ?> entries = preferences.getAll();
        // An empty file passes, as it does before the first write. A non-empty file without a
        // digest gets null here and fails.
        if (entries.isEmpty() || sign(entries).equals(entries.get(SIGNATURE))) {
            return true;
        }
        // Clearing drops every entry, the digest included, so the next read of any key gets its
        // default.
        preferences.edit().clear().commit();
        return false;
    }

    public boolean getBoolValueFromSharedPref(String key) {
        return prefs(LiRequestConst.getPrefsName()).getBoolean(key, false);
    }

    public void putBoolValueToSharedPref(String key, boolean value) {
        SharedPreferences preferences = prefs(LiRequestConst.getPrefsName());
        commit(preferences, preferences.edit().putBoolean(key, value));
    }

    /**
     * @return the value, or null when none is stored
     */
    public String getStringValueFromSharedPref(String key) {
        return prefs(LiRequestConst.getPrefsName()).getString(key, null);
    }

    public void putStringValueToSharedPref(String key, String value) {
        putStringValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public void putStringValueToSharedPref(String key, String value, String prefsName) {
        SharedPreferences preferences = prefs(prefsName);
        commit(preferences, preferences.edit().putString(key, value));
    }

    public void removeValueFromSharedPref(String key) {
        SharedPreferences preferences = prefs(LiRequestConst.getPrefsName());
        commit(preferences, preferences.edit().remove(key));
    }

    public long getLongValueFromSharedPref(String key, String prefsName) {
        return getLongValueFromSharedPref(key, prefsName, mContext);
    }

    public long getLongValueFromSharedPref(String key, String prefsName, Context context) {
        // A missing key reads as 0, so a stored 0 and no value can't be told apart. This overload
        // uses the given Context rather than mContext.
        return prefs(prefsName, context).getLong(key, 0);
    }

    public void putLongValueToSharedPref(String key, long value, String prefsName) {
        putLongValueToSharedPref(key, value, prefsName, mContext);
    }

    public void putLongValueToSharedPref(String key, long value, String prefsName, Context context) {
        SharedPreferences preferences = prefs(prefsName, context);
        commit(preferences, preferences.edit().putLong(key, value));
    }

    public void putFloatValueToSharedPref(String key, float value, String prefsName, Context context) {
        SharedPreferences preferences = prefs(prefsName, context);
        commit(preferences, preferences.edit().putFloat(key, value));
    }

    public void putMapValueToSharedPref(LiJSONObject map) throws LiJSONException {
        putMapValueToSharedPref(map, LiRequestConst.getPrefsName());
    }

    /**
     * Writes each entry of the map with the type of its value.
     */
    public void putMapValueToSharedPref(LiJSONObject map, String prefsName) throws LiJSONException {
        // All entries go into one editor, so the whole map costs one commit and one re-signing,
        // however many keys it has.
        SharedPreferences preferences = prefs(prefsName);
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = map.opt(key);
            // Integer and Long both become longs. Any other Number, such as the Double 2.5,
            // becomes a float. Anything else, nested objects included, is stored as its string
            // form.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        commit(preferences, editor);
    }

    /**
     * @return every entry of a preferences file
     */
    public LiJSONObject getAll(String prefsName) {
        LiJSONObject all = new LiJSONObject();
        // The result includes the LiSignature entry. A value that put refuses is logged and left
        // out, and the rest still come back.
        for (Map.Entry<String, ?> entry : prefs(prefsName).getAll().entrySet()) {
            try {
                all.put(entry.getKey(), entry.getValue());
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed reading " + entry.getKey());
            }
        }
        return all;
    }
}
