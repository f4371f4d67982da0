package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

/**
 * A pack of virtual currency sold on the Play Store.
 */
public class VirtualCurrency {

    public String VirtualCurrencyID;
    public String VirtualCurrencyName;
    public boolean VirtualCurrencyIsDeal;
    public String VirtualCurrencyGoogleIdentifier;
    public float VirtualCurrencyPrice;
    public int VirtualCurrencyCredit;
    public IAP.LiCurrency VirtualCurrencyKind = IAP.LiCurrency.MainCurrency;
    private LiJSONObject json = new LiJSONObject();

    public VirtualCurrency() {
    }

    /**
     * Reads the pack from its stored row; unreadable data gives an empty pack.
     */
    public VirtualCurrency(Cursor cursor) {
        this(LiCoreDBmanager.rowData(cursor));
    }

    public VirtualCurrency(LiJSONObject json) {
        this.json = json;
        VirtualCurrencyID = json.optString(Field.VirtualCurrencyID);
        VirtualCurrencyName = json.optString(Field.VirtualCurrencyName);
        VirtualCurrencyIsDeal = json.optBoolean(Field.VirtualCurrencyIsDeal);
        VirtualCurrencyGoogleIdentifier = json.optString(Field.VirtualCurrencyGoogleIdentifier);
        VirtualCurrencyPrice = (float) json.optDouble(Field.VirtualCurrencyPrice);
        VirtualCurrencyCredit = json.optInt(Field.VirtualCurrencyCredit);
        if (json.has(Field.VirtualCurrencyKind)) {
            VirtualCurrencyKind = IAP.LiCurrency.valueOf(json.optString(Field.VirtualCurrencyKind));
        }
    }

    private enum Field {
        VirtualCurrencyID,
        VirtualCurrencyName,
        VirtualCurrencyIsDeal,
        VirtualCurrencyGoogleIdentifier,
        VirtualCurrencyPrice,
        VirtualCurrencyCredit,
        VirtualCurrencyKind
    }

    /**
     * @param toServer unused: a pack has one form, the one its row keeps and hashes
     * @return the pack's data
     */
    public LiJSONObject dictionaryRepresentation(boolean toServer) throws LiErrorHandler {
        return json;
    }
}
