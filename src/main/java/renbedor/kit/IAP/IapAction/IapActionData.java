package renbedor.kit.IAP.IapAction;

/**
 * The keys of a store action's JSON.
 */
public class IapActionData {

    public enum LiFieldIapAction {
        IapActionID,
        IapActionType,
        IapActionItemID,
        IapActionQuantity,
        IapActionCurrency,
        IapActionCredit,
        /**
         * The signed purchase data of a Play Store purchase, sent for the server's verification.
         */
        IapActionData,
        IapActionSignature
    }
}
