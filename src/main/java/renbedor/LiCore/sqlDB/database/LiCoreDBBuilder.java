/*
 * Lays out the SDK's database, renbedor.db, for SQLiteOpenHelper, which calls onCreate only when
 * the file doesn't exist yet. The five item tables share one layout of id, JSON data and hash;
 * IapAction adds the request id that groups actions sent together; PayLoad is keyed by the
 * purchase payload itself.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite tables. The item tables keep each item's JSON and its hash; Gets keeps the
 * last answer of each GET request under its class name.
 */
public class LiCoreDBBuilder extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "renbedor.db";
    /**
     * SQLiteOpenHelper compares this with the version kept in the file to choose between onCreate
     * and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String COL_ID = "_id";
    public static final String COL_DATA = "Data";
    public static final String COL_IAP_HASH = "Hash";
    public static final String COL_REQUEST_ID = "RequestID";
    public static final String COL_PayLoad = "PayLoad";
    public static final String COL_PayLoadAppStoreItem = "AppStoreItem";
    public static final String COL_PayLoadHASH = "PayLoadHash";
    public static final String COL_PayLoadTime = "PayLoadTime";

    public static final String TABLE_PAYLOAD = "PayLoad";
    public static final String TABLE_IAP_ACTION = "IapAction";
    /**
     * Gets shares the item layout, so the GET cache uses the same row reads and writes as the
     * catalogue.
     */
    private static final String[] ITEM_TABLES = {"User", "VirtualCurrency", "VirtualGood", "VirtualGoodCategory", "Gets"};

    public LiCoreDBBuilder(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : ITEM_TABLES) {
            // The text id is the primary key, so each id has one row; writeRow relies on this by
            // updating first and inserting only when nothing matched.
            db.execSQL("CREATE TABLE " + table + " (" + COL_ID + " TEXT PRIMARY KEY, " + COL_DATA + " TEXT, " + COL_IAP_HASH + " TEXT)");
        }
        // RequestID starts NULL and is set only when a request takes the action.
        db.execSQL("CREATE TABLE " + TABLE_IAP_ACTION + " (" + COL_ID + " TEXT PRIMARY KEY, " + COL_DATA + " TEXT, "
                + COL_IAP_HASH + " TEXT, " + COL_REQUEST_ID + " TEXT)");
        // Keying by payload lets a CONFLICT_REPLACE insert overwrite the row of the same payload.
        db.execSQL("CREATE TABLE " + TABLE_PAYLOAD + " (" + COL_PayLoad + " TEXT PRIMARY KEY, " + COL_PayLoadAppStoreItem + " TEXT, "
                + COL_PayLoadHASH + " TEXT, " + COL_PayLoadTime + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
