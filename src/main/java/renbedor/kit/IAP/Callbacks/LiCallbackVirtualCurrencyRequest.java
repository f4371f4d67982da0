/*
 * Receives how a currency give or use ended, with the action, coin amount and currency.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

public interface LiCallbackVirtualCurrencyRequest {
    void postActionFinisedSuccessfully(IAP.LiIapAction action, int coins, IAP.LiCurrency currency);

    void postActionFailed(IAP.LiIapAction action, int coins, IAP.LiCurrency currency, LiErrorHandler error);
}
