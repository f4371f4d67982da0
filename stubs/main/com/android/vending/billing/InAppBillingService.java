/*
 * Stand-in for the Play Store's in-app billing service, which can't be had off a device. It
 * answers unpaid: every purchase comes back not bought and nothing is owned, unless a test's own
 * call to setNextPurchasePaid makes the next purchase paid. A paid purchase is owned until it is
 * consumed.
 */
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static boolean nextPaid;
    private static PrivateKey nextSigner;
    /**
     * Owned purchases by token: their data and signature.
     */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    private InAppBillingService() {
    }

    /**
     * For tests: makes the next purchase paid, its data signed with the key (SHA1withRSA), or
     * unsigned when the key is null, as the Play Store answers for its reserved test products.
     */
    public static synchronized void setNextPurchasePaid(PrivateKey signer) {
        nextPaid = true;
        nextSigner = signer;
    }

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * @return the purchase screen's answer, to be handed back to the app as its activity result
     */
    public static synchronized Intent getBuyIntent(String packageName, String sku, String developerPayload) throws Exception {
        Intent answer = new Intent("com.android.vending.billing.PURCHASE");
        if (!nextPaid) {
            return answer.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "order." + token).put("packageName", packageName).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        String signature = "";
        if (nextSigner != null) {
            Signature signing = Signature.getInstance("SHA1withRSA");
            signing.initSign(nextSigner);
            signing.update(data.getBytes("UTF-8"));
            signature = Base64.getEncoder().encodeToString(signing.sign());
        }
        nextPaid = false;
        nextSigner = null;
        owned.put(token, new String[]{data, signature});
        return answer.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, data).putExtra(INAPP_DATA_SIGNATURE, signature);
    }

    /**
     * @return the owned purchases, each its data and signature
     */
    public static synchronized List<String[]> getPurchases(String packageName) {
        return new ArrayList<String[]>(owned.values());
    }

    public static synchronized int consumePurchase(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
