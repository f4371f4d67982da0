/*
 * Looks up the cached "Promotions" data and hands the caller each promotion whose event matches,
 * and whose currency matches too when one is given. The public overloads all funnel into the
 * private checkEvent. Those without a callback only log the matches.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

/**
 * Finds the promotions the server set for an event, among those fetched by
 * {@code LiFileCacher.CahcePromotion}.
 */
public class LiEventManager extends LiCoreManager {

    private static final String TAG = "LiEventManager";

    public enum EventActions {
        APP_START,
        APP_STOP,
        APP_PAUSE,
        APP_RESUME,
        GAME_STARTED,
        GAME_WIN,
        GAME_LOSE,
        GAME_PAUSE,
        GAME_RESUME,
        GAME_FINISHED,
        BALANCE_ZERO,
        VIRTUAL_GOOD_USED,
        VIRTUAL_GOOD_BOUGHT,
        VIRTUAL_GOOD_GIVEN,
        VIRTUAL_CURRENCY_GIVEN,
        VIRTUAL_CURRENCY_USED,
        VIRTUAL_CURRENCY_BOUGHT
    }

    public static void checkEvent(EventActions action) {
        checkEvent(action, null, null);
    }

    public static void checkEvent(EventActions action, LiPromotionCallback callback) {
        checkEvent(action, null, callback);
    }

    public static void checkEvent(EventActions action, IAP.LiCurrency currency) {
        checkEvent(action, currency, null);
    }

    /**
     * Hands each promotion set for the event (and for the currency, when one is given) to the
     * callback.
     */
    private static void checkEvent(EventActions action, IAP.LiCurrency currency, LiPromotionCallback callback) {
        // A missing or closed database, or no cached data, ends the check quietly.
        LiJSONObject promotions = datasourceReader == null || !datasourceReader.isOpen() ? null : datasourceReader.getGet("Promotions");
        if (promotions == null) {
            return;
        }
        try {
            LiJSONArray list = promotions.getJSONArray("Promotions");
            for (int i = 0; i < list.length(); i++) {
                LiJSONObject promotion = list.getJSONObject(i);
                // A promotion without PromotionCurrency matches any currency. For a given
                // currency, a promotion set for another currency is skipped, but one set for no
                // currency is kept.
                if (!action.name().equals(promotion.getString("PromotionEvent"))
                        || (currency != null && promotion.has("PromotionCurrency") && !currency.name().equals(promotion.getString("PromotionCurrency")))) {
                    continue;
                }
                LiLogger.logInfo(TAG, "Promotion for " + action + ": " + promotion);
                // Matches are delivered in list order, each as soon as it is found.
                if (callback != null) {
                    callback.onPromotion(action, promotion);
                }
            }
        } catch (LiJSONException e) {
            // One unreadable promotion ends the loop there, and the promotions already handed over
            // stay delivered.
            LiLogger.logError(TAG, "Unreadable promotions " + e.getMessage());
        }
    }
}
