package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Iterator;

/**
 * A connection to the SDK's database and the reads and writes of its rows.
 */
public class LiCoreDBmanager extends LiCoreManager {

    public enum ProfileType {
        PROFILE_USAGE,
        PROFILE_SPENT
    }

    private static final String TAG = "LiCoreDBmanager";
    /**
     * The connection last opened for writing.
     */
    private static SQLiteDatabase database;

    private final LiCoreDBBuilder builder;
    private SQLiteDatabase db;

    public LiCoreDBmanager(Context context) {
        builder = new LiCoreDBBuilder(context);
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public void openWritable() {
        db = builder.getWritableDatabase();
        database = db;
    }

    public void openReadable() {
        db = builder.getReadableDatabase();
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void close() {
        builder.close();
    }

    /**
     * @return the hash a row keeps of its data, the one {@code LiIAPmanager.verifyItem} checks
     */
    public static String hash(LiJSONObject data) throws LiErrorHandler {
        try {
            return LiCryptography.HashSHA1(LiCryptography.MD5(data.toString()));
        } catch (LiErrorHandler e) {
            throw e;
        } catch (Exception e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, e.getMessage(), e);
        }
    }

    /**
     * @return the data of the cursor's row, or an empty object when it is unreadable
     */
    public static LiJSONObject rowData(Cursor cursor) {
        try {
            return new LiJSONObject(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_DATA)));
        } catch (LiJSONException e) {
            return new LiJSONObject();
        }
    }

    /**
     * Writes a row with its data and the data's hash.
     */
    public synchronized void writeRow(String table, String id, LiJSONObject data) throws LiErrorHandler {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_ID, id);
        values.put(LiCoreDBBuilder.COL_DATA, data.toString());
        values.put(LiCoreDBBuilder.COL_IAP_HASH, hash(data));
        // an update keeps the row's place among the others
        if (db.update(table, values, LiCoreDBBuilder.COL_ID + " = ?", new String[]{id}) == 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * Merges the values into the data of an existing row.
     *
     * @param hash the row's new hash, or null to hash the merged data
     */
    public synchronized void updateIfExist(String table, String id, LiJSONObject values, String hash) throws LiErrorHandler {
        LiJSONObject row = getRow(table, id);
        if (row == null) {
            return;
        }
        try {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, values.opt(key));
            }
        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
        }
        ContentValues update = new ContentValues();
        update.put(LiCoreDBBuilder.COL_DATA, row.toString());
        update.put(LiCoreDBBuilder.COL_IAP_HASH, hash != null ? hash : hash(row));
        db.update(table, update, LiCoreDBBuilder.COL_ID + " = ?", new String[]{id});
    }

    /**
     * @return the data of a row, or null when there is none
     */
    public LiJSONObject getRow(String table, String id) {
        Cursor cursor = db.query(table, new String[]{LiCoreDBBuilder.COL_DATA}, LiCoreDBBuilder.COL_ID + " = ?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? new LiJSONObject(cursor.getString(0)) : null;
        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "Unreadable row " + table + " " + id);
            return null;
        } finally {
            cursor.close();
        }
    }

    public Cursor getRows(String table) {
        return db.query(table, null, null, null, null, null, null);
    }

    public void delete(String table, String id) {
        db.delete(table, LiCoreDBBuilder.COL_ID + " = ?", new String[]{id});
    }

    /**
     * Keeps the answer of a GET request under its class name.
     */
    public void putGet(String className, LiJSONObject data) throws LiErrorHandler {
        writeRow("Gets", className, data);
    }

    public LiJSONObject getGet(String className) {
        return getRow("Gets", className);
    }

    /**
     * Drops the kept answer of a GET request.
     */
    public void deleteGetsTable(String className) {
        delete("Gets", className);
    }

    /**
     * Keeps the user's profile figures in the user-profile preferences.
     */
    public void updateProfile(ProfileType type) throws LiJSONException {
        LiLogger.logDebug(TAG, "update profile " + type);
        sharedPrefrences.putMapValueToSharedPref(userProfileData.dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
    }
}
