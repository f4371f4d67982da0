/*
 * Wraps the billing service for setup, purchases, consumption and queries of owned purchases, and
 * reports each outcome to a caller's listener as a LiIabResult. A purchase takes two calls:
 * launchPurchaseFlow stores the request code and listener, and the activity's result must then be
 * passed to handleActivityResult. That method matches the code, clears the listener so it fires
 * once, and checks the signature with LiSecurity before handing the purchase on. consumeAsync and
 * queryInventoryAsync each start a new thread, so their listeners run off the caller's thread.
 */
package renbedor.kit.IAP.billing.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;

import com.android.vending.billing.InAppBillingService;

/**
 * The app's side of the Play Store's in-app billing: the purchase flow, its activity result,
 * consumption and the owned purchases. Each purchase's signature is checked against the app's
 * public key before it is handed on.
 */
public class LiIabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(LiIabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(LiPurchase purchase, LiIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(LiIabResult result, LiInventory inventory);
    }

    private static final String TAG = "LiIabHelper";
    private static final int RESULT_ERROR = 6;
    /**
     * Also the default when the result intent has no response code, so a missing code counts as a
     * failure.
     */
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_VERIFICATION_FAILED = -1003;

    private final Context context;
    private final String publicKey;
    private boolean debugLogging;
    /**
     * Together with purchaseListener, this holds the one pending purchase flow; a second launch
     * before the result arrives replaces both.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public LiIabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            LiLogger.logDebug(TAG, message);
        }
    }

    /**
     * Runs synchronously and calls the listener before returning, with the service's support
     * response as the result code.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = InAppBillingService.isBillingSupported(context.getPackageName());
        logDebug("Billing supported: " + response);
        listener.onIabSetupFinished(new LiIabResult(response, "Setup finished"));
    }

    /**
     * Opens the Play Store's purchase screen; its result comes back through
     * {@link #handleActivityResult(int, int, Intent)}.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            // The intent is fetched before anything is stored, so a failure here leaves an earlier
            // pending flow untouched.
            Intent buyIntent = InAppBillingService.getBuyIntent(context.getPackageName(), sku, developerPayload);
            this.requestCode = requestCode;
            purchaseListener = listener;
            logDebug("Launching purchase flow for " + sku);
            activity.startActivityForResult(buyIntent, requestCode);
        } catch (Exception e) {
            // Reported straight to this listener with no purchase; handleActivityResult never sees
            // this attempt.
            listener.onIabPurchaseFinished(new LiIabResult(RESULT_ERROR, "Failed to launch the purchase flow: " + e.getMessage()), null);
        }
    }

    /**
     * @return false when the result isn't the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no flow pending, are left for the caller to
        // handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so a repeated delivery of the same result returns false.
        purchaseListener = null;
        // No data counts as a user cancel, and data without a response code counts as a bad
        // response.
        int response = data == null ? InAppBillingService.RESULT_USER_CANCELED : data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response != InAppBillingService.RESULT_OK) {
            // A non-OK activity result paired with an OK service code is reported as a user
            // cancel, so this branch never yields a success.
            listener.onIabPurchaseFinished(new LiIabResult(response == InAppBillingService.RESULT_OK ? InAppBillingService.RESULT_USER_CANCELED : response,
                    "Purchase not bought"), null);
            return true;
        }
        try {
            LiPurchase purchase = new LiPurchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
            // A purchase that fails verification is still passed on, but with the
            // verification-failed code, so isSuccess is false.
            if (LiSecurity.verifyPurchase(publicKey, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature())) {
                listener.onIabPurchaseFinished(new LiIabResult(InAppBillingService.RESULT_OK, "Purchase bought"), purchase);
            } else {
                listener.onIabPurchaseFinished(new LiIabResult(RESULT_VERIFICATION_FAILED, "Purchase signature verification failed"), purchase);
            }
        } catch (LiJSONException e) {
            // Purchase data that isn't JSON gives a bad-response result and no purchase.
            listener.onIabPurchaseFinished(new LiIabResult(RESULT_BAD_RESPONSE, "Unreadable purchase data"), null);
        }
        return true;
    }

    public void consumeAsync(final LiPurchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response = InAppBillingService.consumePurchase(purchase.getToken());
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new LiIabResult(response, "Consumed " + purchase.getSku()));
                }
            }
        }).start();
    }

    /**
     * Gives the listener the owned purchases whose signature checks out.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LiInventory inventory = new LiInventory();
                // Each owned entry holds the signed purchase data at index 0 and its signature at
                // index 1.
                for (String[] owned : InAppBillingService.getPurchases(context.getPackageName())) {
                    // An entry that fails to parse or verify is logged and skipped, and the query
                    // still reports OK with the purchases that passed.
                    try {
                        LiPurchase purchase = new LiPurchase(owned[0], owned[1]);
                        if (LiSecurity.verifyPurchase(publicKey, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature())) {
                            inventory.addPurchase(purchase);
                        } else {
                            LiLogger.logWarning(TAG, "Owned purchase failed signature verification: " + purchase.getSku());
                        }
                    } catch (LiJSONException e) {
                        LiLogger.logWarning(TAG, "Unreadable owned purchase");
                    }
                }
                listener.onQueryInventoryFinished(new LiIabResult(InAppBillingService.RESULT_OK, "Inventory refreshed"), inventory);
            }
        }).start();
    }

    /**
     * Only forgets the pending purchase listener; consume or query threads already started still
     * call their own listeners.
     */
    public void dispose() {
        purchaseListener = null;
    }
}
