/*
 * Applies store operations to the local balances and inventories, and keeps each one as an action
 * record for the server. Each method checks a balance or inventory where it has a rule, updates
 * currency through LiIAPmanager or a good through setInventory, and builds an action JSON with
 * action. keepAndSend then stores that JSON as an IapAction row and asks
 * LiIAPmanager.sendActions(false). A failed send is only logged, so the local change stands.
 * PurchaseVirtualCurrency differs: it stores the row with the signed purchase data itself, sends
 * with sendActions(true), and credits the balance only after an OK response.
 */
package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IapAction.IapActionData;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.UUID;

/**
 * The store's actions: each checks its rule, changes the balances and inventories here, and is
 * kept as an action row that goes to the server (at once when online, else when the connection
 * comes back).
 */
class LiIapDoActions extends LiCoreManager {

    private static final String TAG = "LiIapDoActions";

    /**
     * An inventory below quantity throws before anything changes; for example, 3 held and 5 asked
     * leaves 3 and writes no row, while 5 asked of 5 leaves 0.
     */
    static boolean UseVirtualGood(VirtualGood good, int quantity) throws LiErrorHandler {
        if (good.VirtualGoodUserInventory < quantity) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Not enough " + good.VirtualGoodID + " in the inventory");
        }
        setInventory(good, good.VirtualGoodUserInventory - quantity);
        // The action carries no currency and zero credit, since only the good's count moved.
        keepAndSend(action(IAP.LiIapAction.USE_VIRTUAL_GOOD, good.VirtualGoodID, quantity, null, 0));
        return true;
    }

    /**
     * The price is quantity times the unit price in the chosen currency; for example, 4 goods at
     * 25 cost 100, and a balance of 99 throws with nothing written.
     */
    static boolean PurchaseProduct(VirtualGood good, int quantity, IAP.LiCurrency currency) throws LiErrorHandler {
        int price = quantity * (currency == IAP.LiCurrency.MainCurrency ? good.VirtualGoodMainCurrencyPrice : good.VirtualGoodSecondaryCurrencyPrice);
        int balance = LiIAPmanager.getUserCurrencyBalance(currency);
        if (balance < price) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Not enough " + currency + " to buy " + good.VirtualGoodID);
        }
        // The writes happen in order (balance, then the good's row, then the action row), and each
        // is separate, so an exception from a later one leaves the earlier ones in place.
        LiIAPmanager.updateUserBalance(balance - price, currency);
        setInventory(good, good.VirtualGoodUserInventory + quantity);
        keepAndSend(action(IAP.LiIapAction.BUY_VIRTUAL_GOOD, good.VirtualGoodID, quantity, currency, 0));
        return true;
    }

    /**
     * Adds quantity with no check and no charge.
     */
    static boolean GiveProduct(VirtualGood good, int quantity) throws LiErrorHandler {
        setInventory(good, good.VirtualGoodUserInventory + quantity);
        keepAndSend(action(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, good.VirtualGoodID, quantity, null, 0));
        return true;
    }

    /**
     * The action records quantity 1 and the pack's credit, the same amount added to that currency
     * kind here.
     */
    static boolean GiveVirtualCurrency(VirtualCurrency currency) throws LiErrorHandler {
        int balance = LiIAPmanager.getUserCurrencyBalance(currency.VirtualCurrencyKind);
        LiIAPmanager.updateUserBalance(balance + currency.VirtualCurrencyCredit, currency.VirtualCurrencyKind);
        keepAndSend(action(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, currency.VirtualCurrencyID, 1, currency.VirtualCurrencyKind, currency.VirtualCurrencyCredit));
        return true;
    }

    /**
     * For example, a balance of 50 against a credit of 80 throws and leaves 50.
     */
    static boolean UseVirtualCurrency(VirtualCurrency currency) throws LiErrorHandler {
        int balance = LiIAPmanager.getUserCurrencyBalance(currency.VirtualCurrencyKind);
        if (balance < currency.VirtualCurrencyCredit) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Not enough " + currency.VirtualCurrencyKind);
        }
        LiIAPmanager.updateUserBalance(balance - currency.VirtualCurrencyCredit, currency.VirtualCurrencyKind);
        keepAndSend(action(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, currency.VirtualCurrencyID, 1, currency.VirtualCurrencyKind, currency.VirtualCurrencyCredit));
        return true;
    }

    /**
     * Sends a Play Store purchase for the server's verification and credits the pack once the
     * server took it.
     *
     * @throws LiErrorHandler SERVER_PURCHASE_VERIFICATION_FAILED when the server refused it or
     *                        couldn't be reached
     */
    static boolean PurchaseVirtualCurrency(VirtualCurrency currency, String signedData, String signature, String payload, long purchaseTime) throws LiErrorHandler {
        // Kept and sent here rather than through keepAndSend, because this method's result depends
        // on the server's response.
        LiJSONObject action = action(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, currency.VirtualCurrencyID, 1, currency.VirtualCurrencyKind, currency.VirtualCurrencyCredit);
        try {
            action.put(IapActionData.LiFieldIapAction.IapActionData, signedData);
            action.put(IapActionData.LiFieldIapAction.IapActionSignature, signature);
        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
        }
        datasourceWriter.writeRow("IapAction", action.optString(IapActionData.LiFieldIapAction.IapActionID), action);
        LiRequestConst.LiObjResponse response;
        try {
            // A thrown send error becomes a null response, so a failed send and a non-OK answer
            // reach the same verification failure below.
            response = LiIAPmanager.sendActions(true);
        } catch (LiErrorHandler e) {
            response = null;
        }
        if (response == null || response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_OK) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "The server didn't verify the purchase");
        }
        // The balance is read again and credited only after an OK answer; on failure it is
        // unchanged, while the action row written above remains.
        LiIAPmanager.updateUserBalance(LiIAPmanager.getUserCurrencyBalance(currency.VirtualCurrencyKind) + currency.VirtualCurrencyCredit,
                currency.VirtualCurrencyKind);
        return true;
    }

    /**
     * The in-memory field is set before the row is written, so the persisted
     * dictionaryRepresentation(false) holds the new count.
     */
    private static void setInventory(VirtualGood good, int inventory) throws LiErrorHandler {
        good.VirtualGoodUserInventory = inventory;
        datasourceWriter.writeRow("VirtualGood", good.VirtualGoodID, good.dictionaryRepresentation(false));
    }

    /**
     * Each call makes a fresh random UUID, which is the row key, so two identical operations give
     * two separate rows.
     */
    private static LiJSONObject action(IAP.LiIapAction type, String itemId, int quantity, IAP.LiCurrency currency, int credit) throws LiErrorHandler {
        try {
            LiJSONObject action = new LiJSONObject();
            action.put(IapActionData.LiFieldIapAction.IapActionID, UUID.randomUUID().toString());
            action.put(IapActionData.LiFieldIapAction.IapActionType, type.name());
            action.put(IapActionData.LiFieldIapAction.IapActionItemID, itemId);
            action.put(IapActionData.LiFieldIapAction.IapActionQuantity, quantity);
            action.put(IapActionData.LiFieldIapAction.IapActionCurrency, currency == null ? null : currency.name());
            action.put(IapActionData.LiFieldIapAction.IapActionCredit, credit);
            return action;
        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Keeps the action as a row until the server has it, and sends the kept actions.
     */
    private static void keepAndSend(LiJSONObject action) throws LiErrorHandler {
        // The row is written before the send, so the action is stored even when sending throws.
        datasourceWriter.writeRow("IapAction", action.optString(IapActionData.LiFieldIapAction.IapActionID), action);
        try {
            LiIAPmanager.sendActions(false);
        } catch (LiErrorHandler e) {
            LiLogger.logWarning(TAG, "Actions kept for later: " + e.getMessage());
        }
    }
}
