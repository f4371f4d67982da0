/*
 * Holds a store purchase as its raw JSON text and signature, and parses the text once in the
 * constructor, so non-JSON throws there. The getters read fields from the parsed copy, while the
 * raw text and signature stay as they were for signature checks.
 */
package renbedor.kit.IAP.billing.Utils;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A Play Store purchase: its signed data and the data's signature.
 */
public class LiPurchase {

    private final String originalJson;
    private final String signature;
    private final LiJSONObject data;

    public LiPurchase(String originalJson, String signature) throws LiJSONException {
        this.originalJson = originalJson;
        // A null signature becomes empty, which LiSecurity.verifyPurchase treats as an unsigned
        // purchase.
        this.signature = signature == null ? "" : signature;
        this.data = new LiJSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return String.valueOf(data.opt("productId"));
    }

    public long getPurchaseTime() {
        Object time = data.opt("purchaseTime");
        // Any value that opt doesn't return as a Number gives 0.
        return time instanceof Number ? ((Number) time).longValue() : 0;
    }

    public String getDeveloperPayload() {
        Object payload = data.opt("developerPayload");
        return payload == null ? null : payload.toString();
    }

    public String getToken() {
        return String.valueOf(data.opt("purchaseToken"));
    }

    @Override
    public String toString() {
        return "LiPurchase: " + originalJson;
    }
}
