package renbedor.LiCore.promotion.sessions;

import renbedor.LiJson.LiJSONObject;

/**
 * Receives the promotions the server set for an event.
 */
public interface LiPromotionCallback {

    void onPromotion(LiEventManager.EventActions event, LiJSONObject promotion);
}
