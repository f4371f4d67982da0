/*
 * A store category built either from a stored database row, which LiCoreDBmanager.rowData turns
 * into JSON, or straight from JSON; both paths end in the JSON constructor. VirtualGood builds its
 * main category this way, passing an empty object when its JSON holds none.
 */
package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONObject;

/**
 * A category of the store's virtual goods.
 */
public class VirtualGoodCategory {

    public String VirtualGoodCategoryID;
    public String VirtualGoodCategoryName;

    public VirtualGoodCategory(Cursor cursor) {
        this(LiCoreDBmanager.rowData(cursor));
    }

    public VirtualGoodCategory(LiJSONObject json) {
        VirtualGoodCategoryID = json.optString(Field.VirtualGoodCategoryID);
        VirtualGoodCategoryName = json.optString(Field.VirtualGoodCategoryName);
    }

    private enum Field {
        VirtualGoodCategoryID,
        VirtualGoodCategoryName
    }
}
