/*
 * Receives how a virtual good purchase, use or gift ended, with the action and the good.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualGood.VirtualGood;

public interface LiCallbackVirtualGoodRequest {
    void postActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood virtualGood);

    void postActionFailed(IAP.LiIapAction action, VirtualGood virtualGood, LiErrorHandler error);
}
