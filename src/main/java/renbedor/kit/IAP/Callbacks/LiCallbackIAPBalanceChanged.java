package renbedor.kit.IAP.Callbacks;

import renbedor.kit.IAP.IAP;

public interface LiCallbackIAPBalanceChanged {
    /**
     * @param balance the currency's new balance
     */
    void postPurchaseFinisedSuccessfully(IAP.LiCurrency currency, int balance);
}
