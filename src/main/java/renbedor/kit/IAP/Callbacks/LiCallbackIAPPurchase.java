/*
 * Receives how a Play Store currency purchase started by IAP.buyVirtualCurrency ended, with its
 * pack.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualCurrency.VirtualCurrency;

public interface LiCallbackIAPPurchase {
    void postActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency virtualCurrency);

    void postActionFailed(IAP.LiIapAction action, VirtualCurrency virtualCurrency, LiErrorHandler error);
}
