/*
 * Runs virtual-currency purchases through the billing flow from start to finish. buy starts the
 * SDK's purchase activity on a Robolectric activity, and returnResult passes that intent back to
 * IAP.onActivityResult. The tests then check the balance, the purchase callbacks and the server.
 * One RSA key pair serves as the store's signing key: its public half is set as
 * LiConfig.GooglePlayPublicKey before the store initializes, so a purchase signed with its private
 * half can pass the local check, while one signed with a fresh key is not credited.
 */
package renbedor.kit.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import renbedor.SdkTestBase;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;

public class PurchaseTest extends SdkTestBase {

    /**
     * Static and created on first use, so every test in the class shares one key pair.
     */
    private static KeyPair storeKey;
    private Activity activity;
    /**
     * Records "ACTION packID" on success and "ACTION failed TYPE" on failure; an empty list means
     * no callback fired.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    private final LiCallbackIAPPurchase purchaseCallback = new LiCallbackIAPPurchase() {
        @Override
        public void postActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency pack) {
            heard.add(action + " " + pack.VirtualCurrencyID);
        }

        @Override
        public void postActionFailed(IAP.LiIapAction action, VirtualCurrency pack, LiErrorHandler error) {
            heard.add(action + " failed " + error.getErrorType());
        }
    };

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Before
    public void openStore() throws Exception {
        if (storeKey == null) {
            storeKey = newKey();
        }
        // Set before initializeStore, which keeps this key because it does not begin with "<".
        LiConfig.GooglePlayPublicKey = Base64.getEncoder().encodeToString(storeKey.getPublic().getEncoded());
        initializeStore();
        // The SDK needs an activity on which to start the purchase activity for result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Buys the pack and returns the Play Store's answer to the app, as its activity result.
     */
    private void buy(String packId, PrivateKey paidWith, boolean paid) {
        if (paid) {
            // Unpaid purchases skip this, so the billing service has no paid purchase to return.
            InAppBillingService.setNextPurchasePaid(paidWith);
        }
        // True only means the purchase flow started, not that anything was credited.
        assertTrue(IAP.buyVirtualCurrency(activity, LiIAPmanager.getAppStoreItemByID(packId), purchaseCallback));
    }

    private void returnResult() {
        Intent answer = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent the SDK started is fed back as the result data with RESULT_OK.
        IAP.onActivityResult(287, Activity.RESULT_OK, answer);
    }

    private int balance() {
        return IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
    }

    @Test
    public void anUnpaidPurchaseCreditsNothing() throws Exception {
        buy("vc_coins", null, false);
        returnResult();
        drainRequests();
        // No payment means no credit and no callback, not even a failure.
        assertEquals(0, balance());
        assertEquals(List.of(), heard);
    }

    @Test
    public void withoutAPublicKeyThePurchaseIsRefusedAtOnce() {
        LiConfig.GooglePlayPublicKey = "<GOOGLE_PLAY_PUBLIC_KEY>";
        ShadowLog.clear();
        assertFalse(IAP.buyVirtualCurrency(activity, LiIAPmanager.getAppStoreItemByID("vc_coins"), purchaseCallback));
        // The purchase is refused before any activity starts, and the missing key is logged.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Google Public Key wasn't set")));
    }

    @Test
    public void aPaidTestPurchaseIsConsumedCreditedAndCountedAsSpending() throws Exception {
        buy("vc_test", null, true);
        returnResult();

        // The balance is checked straight after returnResult, so the 100 is credited during
        // onActivityResult; consumption and the Zombie spending profile follow asynchronously.
        assertEquals(100, balance());
        assertEquals(List.of("BUY_VIRTUAL_CURRENCY vc_test"), heard);
        waitFor("consumption", () -> InAppBillingService.getPurchases(app.getPackageName()).isEmpty());
        waitFor("the spend profile", () -> Renbedor.getUserSpendingProfile() == Renbedor.LiSpendingProfile.Zombie);
        drainRequests();
        assertEquals(100, server.user(Renbedor.getRenbedorUserID()).getInt("UserMainCurrencyBalance"));
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsNotCredited() throws Exception {
        // A fresh key's signature fails the check against the configured public key, so nothing is
        // credited and no callback fires.
        buy("vc_coins", newKey().getPrivate(), true);
        returnResult();
        drainRequests();
        assertEquals(0, balance());
        assertEquals(List.of(), heard);
    }

    @Test
    public void aVerifiedPurchaseTheServerRefusesIsNotCredited() throws Exception {
        int sent = server.requests("DO_IAP_ACTION");
        buy("vc_coins", storeKey.getPrivate(), true);
        returnResult();
        // Signed with the right key, the purchase passes the local check and is sent once as
        // DO_IAP_ACTION; the server refuses it, so the failure callback fires and nothing is
        // credited.
        assertEquals(List.of("BUY_VIRTUAL_CURRENCY failed SERVER_PURCHASE_VERIFICATION_FAILED"), heard);
        assertEquals(0, balance());
        assertEquals(sent + 1, server.requests("DO_IAP_ACTION"));
    }

    @Test
    public void aPurchaseWhoseStoredPayloadChangedIsNotCredited() throws Exception {
        buy("vc_test", null, true);
        // Changing the stored payload's PayLoadTime between buying and returning the result is
        // enough to keep the purchase from being credited.
        LiCoreDBmanager.getDatabase().execSQL("UPDATE PayLoad SET PayLoadTime = '0'");
        returnResult();
        drainRequests();
        assertEquals(0, balance());
        assertEquals(List.of(), heard);
    }

    @Test
    public void anOwnedPurchaseLeftUnconsumedIsHandledOnceAtSetup() throws Exception {
        // The result is never returned here, which leaves a paid, unconsumed purchase with the
        // billing service.
        buy("vc_test", null, true);
        Renbedor.onDestroy();
        LiIAPmanager.dispose();
        // Cleared so that initializeStore waits for this init's own callbacks.
        events.clear();

        initializeStore();
        // Setup finds the owned purchase, credits its 100 and consumes it.
        waitFor("the recovered purchase", () -> balance() == 100);
        waitFor("consumption", () -> InAppBillingService.getPurchases(app.getPackageName()).isEmpty());
        // Running the failed-result handler afterwards credits nothing more: the balance stays 100
        // and there is still only one callback.
        IAP.handleFailedOnActivityResultRequests();
        drainRequests();
        assertEquals(100, balance());
        assertEquals(List.of("BUY_VIRTUAL_CURRENCY vc_test"), heard);
    }
}
