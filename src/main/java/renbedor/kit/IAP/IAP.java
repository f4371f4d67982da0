/*
 * Static front of the store: every call but onActivityResult forwards its arguments to
 * LiIAPmanager unchanged and returns its result. The enums name the two currencies, the inventory
 * filters for good lists and the kinds of action reported back through the callbacks. A currency
 * pack purchase runs over two calls: buyVirtualCurrency starts the Play Store flow, and the app
 * must forward its activity result to onActivityResult to finish it.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * The store as an app calls it: the lists, the balances and the actions of {@link LiIAPmanager}.
 */
public class IAP {

    /**
     * The request code of the Play Store purchase flow.
     */
    public static final int PURCHASE_REQUEST_CODE = 287;

    /**
     * Chooses which of the two balances a call reads or changes.
     */
    public enum LiCurrency {
        MainCurrency,
        SencondaryCurrency
    }

    /**
     * Handed unchanged to LiIAPmanager's good lists.
     */
    public enum GetVirtualGoodKind {
        ALL,
        NoInventory,
        HasInventory
    }

    /**
     * Each callback gets the action back, so one callback object can serve several kinds of call.
     */
    public enum LiIapAction {
        BUY_VIRTUAL_GOOD,
        USE_VIRTUAL_GOOD,
        GIVE_VIRTUAL_GOOD,
        BUY_VIRTUAL_CURRENCY,
        USE_VIRTUAL_CURRENCY,
        GIVE_VIRTUAL_CURRENCY
    }

    /**
     * Consumes and credits the purchases the Play Store holds for the user.
     */
    public static void handleFailedOnActivityResultRequests() {
        // Useful when a purchase went through but its activity result never reached
        // onActivityResult.
        LiIAPmanager.handleFailedOnActivityResultRequests();
    }

    public static int getUserCurrencyBalance(LiCurrency currency) {
        return LiIAPmanager.getUserCurrencyBalance(currency);
    }

    public static List<VirtualCurrency> getAllVirtualCurrency(LiCurrency currency) {
        return LiIAPmanager.getAllVirtualCurrency(currency);
    }

    public static List<VirtualGood> getAllVirtualGoods(GetVirtualGoodKind kind) {
        return LiIAPmanager.getAllVirtualGoods(kind);
    }

    public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory category, GetVirtualGoodKind kind) throws LiErrorHandler {
        return LiIAPmanager.getVirtualGoodByCategory(category, kind);
    }

    /**
     * The boolean is LiIAPmanager's answer as is; the outcome of the action reaches the callback.
     */
    public static boolean buyVirtualGoods(VirtualGood good, int quantity, LiCurrency currency, LiCallbackVirtualGoodRequest callback) {
        return LiIAPmanager.buyVirtualGoods(good, quantity, currency, callback);
    }

    public static boolean useVirtualGoods(VirtualGood good, int quantity, LiCallbackVirtualGoodRequest callback) {
        return LiIAPmanager.useVirtualGoods(good, quantity, callback);
    }

    public static boolean giveVirtualGoods(VirtualGood good, int quantity, LiCallbackVirtualGoodRequest callback) {
        return LiIAPmanager.giveVirtualGoods(good, quantity, callback);
    }

    public static boolean giveVirtualCurrency(int coins, LiCurrency currency, LiCallbackVirtualCurrencyRequest callback) {
        return LiIAPmanager.giveVirtualCurrency(coins, currency, callback);
    }

    public static boolean useVirtualCurrency(int coins, LiCurrency currency, LiCallbackVirtualCurrencyRequest callback) {
        return LiIAPmanager.useVirtualCurrency(coins, currency, callback);
    }

    /**
     * Starts the Play Store purchase of a currency pack; the app hands the result to
     * {@link #onActivityResult(int, int, Intent)}.
     */
    public static boolean buyVirtualCurrency(Activity activity, VirtualCurrency pack, LiCallbackIAPPurchase callback) {
        return LiIAPmanager.buyVirtualCurrency(activity, pack, callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, so an app can forward all its activity
        // results here.
        if (requestCode == PURCHASE_REQUEST_CODE) {
            LiIAPmanager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
