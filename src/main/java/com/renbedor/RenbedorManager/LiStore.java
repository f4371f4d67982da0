package com.renbedor.RenbedorManager;

import renbedor.kit.IAP.LiIAPmanager;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

/**
 * The app's access to the store's Play Store purchases.
 */
public class LiStore {

    public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener listener) {
        LiIAPmanager.consumeAsync(purchase, listener);
    }
}
