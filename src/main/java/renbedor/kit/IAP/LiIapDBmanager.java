package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualGood.VirtualGood;

/**
 * The store's rows: the catalogue, the kept actions and the payloads of running purchases.
 */
public class LiIapDBmanager extends LiCoreManager {

    private static final String TAG = "LiIapDBmanager";

    /**
     * Marks the kept actions no request carries yet with this request's id.
     *
     * @return the actions that the request carries, oldest first
     */
    Cursor getIapActions(String requestId) {
        SQLiteDatabase db = LiCoreDBmanager.getDatabase();
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_REQUEST_ID, requestId);
        db.update(LiCoreDBBuilder.TABLE_IAP_ACTION, values, LiCoreDBBuilder.COL_REQUEST_ID + " IS NULL", null);
        return db.query(LiCoreDBBuilder.TABLE_IAP_ACTION, null, LiCoreDBBuilder.COL_REQUEST_ID + " = ?", new String[]{requestId},
                null, null, "rowid");
    }

    /**
     * Frees the actions of a request that didn't reach the server, for the next request.
     */
    public static void releaseIapActions(String requestId) {
        ContentValues values = new ContentValues();
        values.putNull(LiCoreDBBuilder.COL_REQUEST_ID);
        LiCoreDBmanager.getDatabase().update(LiCoreDBBuilder.TABLE_IAP_ACTION, values, LiCoreDBBuilder.COL_REQUEST_ID + " = ?", new String[]{requestId});
    }

    /**
     * Deletes the actions of a request the server answered.
     */
    public static void deleteIapActions(String requestId) {
        LiCoreDBmanager.getDatabase().delete(LiCoreDBBuilder.TABLE_IAP_ACTION, LiCoreDBBuilder.COL_REQUEST_ID + " = ?", new String[]{requestId});
    }

    public static boolean hasKeptActions() {
        return DatabaseUtils.queryNumEntries(LiCoreDBmanager.getDatabase(), LiCoreDBBuilder.TABLE_IAP_ACTION) > 0;
    }

    Cursor getVirtualCurrency() {
        return datasourceReader.getRows("VirtualCurrency");
    }

    Cursor getVirtualGood() {
        return datasourceReader.getRows("VirtualGood");
    }

    Cursor getVirtualGoodCategory() {
        return datasourceReader.getRows("VirtualGoodCategory");
    }

    void delete(String table, String id) {
        datasourceWriter.delete(table, id);
    }

    void addPayLoad(String productId, String payload, String time, String hash) {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_PayLoad, payload);
        values.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, productId);
        values.put(LiCoreDBBuilder.COL_PayLoadTime, time);
        values.put(LiCoreDBBuilder.COL_PayLoadHASH, hash);
        LiCoreDBmanager.getDatabase().insertWithOnConflict(LiCoreDBBuilder.TABLE_PAYLOAD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    Cursor getPayLoad(String payload) {
        return LiCoreDBmanager.getDatabase().query(LiCoreDBBuilder.TABLE_PAYLOAD, null, LiCoreDBBuilder.COL_PayLoad + " = ?",
                new String[]{payload}, null, null, null);
    }

    void deletePayLoad(String payload) {
        LiCoreDBmanager.getDatabase().delete(LiCoreDBBuilder.TABLE_PAYLOAD, LiCoreDBBuilder.COL_PayLoad + " = ?", new String[]{payload});
    }

    /**
     * Sets every good's inventory to its count (0 when absent), in its row with a new hash and in
     * the loaded list. A row that fails its hash keeps it, to be dropped at the next load.
     *
     * @return the number of goods set
     */
    public static int setVirtualGoodInventory(LiJSONObject counts) throws LiJSONException, LiErrorHandler {
        int goods = 0;
        Cursor cursor = datasourceReader.getRows("VirtualGood");
        try {
            while (cursor.moveToNext()) {
                VirtualGood good = new VirtualGood(cursor);
                if (!LiCoreDBmanager.hash(good.dictionaryRepresentation(false)).equals(
                        cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH)))) {
                    continue;
                }
                good.VirtualGoodUserInventory = counts.has(good.VirtualGoodID) ? counts.getInt(good.VirtualGoodID) : 0;
                datasourceWriter.writeRow("VirtualGood", good.VirtualGoodID, good.dictionaryRepresentation(false));
                goods++;
            }
        } finally {
            cursor.close();
        }
        if (LiIAPmanager.virtualGoodList != null) {
            for (VirtualGood good : LiIAPmanager.virtualGoodList) {
                good.VirtualGoodUserInventory = counts.has(good.VirtualGoodID) ? counts.getInt(good.VirtualGoodID) : 0;
            }
        }
        return goods;
    }

    static int resetVirtualGoodInventory() {
        try {
            return setVirtualGoodInventory(new LiJSONObject());
        } catch (LiJSONException | LiErrorHandler e) {
            LiLogger.logError(TAG, "Failed resetting the inventory " + e.getMessage());
            return 0;
        }
    }
}
