package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * A virtual good of the store, its prices in either currency and the user's inventory of it.
 */
public class VirtualGood {

    public String VirtualGoodID;
    public String VirtualGoodName;
    public boolean VirtualGoodIsDeal;
    public int VirtualGoodMainCurrencyPrice;
    public int VirtualGoodSecondaryCurrencyPrice;
    public int VirtualGoodUserInventory;
    public VirtualGoodCategory VirtualGoodMainCategory;
    private final LiJSONObject json;

    /**
     * Reads the good from its stored row; unreadable data gives an empty good.
     */
    public VirtualGood(Cursor cursor) {
        this(LiCoreDBmanager.rowData(cursor));
    }

    public VirtualGood(LiJSONObject json) {
        this.json = json;
        VirtualGoodID = json.optString(Field.VirtualGoodID);
        VirtualGoodName = json.optString(Field.VirtualGoodName);
        VirtualGoodIsDeal = json.optBoolean(Field.VirtualGoodIsDeal);
        VirtualGoodMainCurrencyPrice = json.optInt(Field.VirtualGoodMainCurrencyPrice);
        VirtualGoodSecondaryCurrencyPrice = json.optInt(Field.VirtualGoodSecondaryCurrencyPrice);
        VirtualGoodUserInventory = json.optInt(Field.VirtualGoodUserInventory);
        LiJSONObject category;
        try {
            category = json.getJSONObject(Field.VirtualGoodMainCategory.name());
        } catch (LiJSONException e) {
            category = new LiJSONObject();
        }
        VirtualGoodMainCategory = new VirtualGoodCategory(category);
    }

    private enum Field {
        VirtualGoodID,
        VirtualGoodName,
        VirtualGoodIsDeal,
        VirtualGoodMainCurrencyPrice,
        VirtualGoodSecondaryCurrencyPrice,
        VirtualGoodUserInventory,
        VirtualGoodMainCategory
    }

    /**
     * @param toServer unused: a good has one form, the one its row keeps and hashes
     * @return the good's data with the user's inventory
     */
    public LiJSONObject dictionaryRepresentation(boolean toServer) throws LiErrorHandler {
        try {
            return json.put(Field.VirtualGoodUserInventory, VirtualGoodUserInventory);
        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
        }
    }
}
