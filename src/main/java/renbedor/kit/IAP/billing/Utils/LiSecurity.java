package renbedor.kit.IAP.billing.Utils;

import android.util.Base64;

import renbedor.LiCore.LiLogger;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The checks of a purchase: the hash its payload is stored with, and the RSA signature of its
 * data against the app's Play Store public key.
 */
public class LiSecurity {

    private static final String TAG = "LiSecurity";
    /**
     * The Play Store's reserved product that always buys, whose data comes unsigned.
     */
    public static final String TEST_PURCHASED = "android.test.purchased";

    /**
     * @return the SHA-256 of the text, in hex
     */
    public static String generateHash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param base64PublicKey the app's Play Store public key (X.509, base64)
     * @return true when the signature is the key's SHA1withRSA signature of the data, or for an
     * unsigned purchase of the reserved test product
     */
    public static boolean verifyPurchase(String base64PublicKey, String sku, String signedData, String signature) {
        if (signature.isEmpty()) {
            return TEST_PURCHASED.equals(sku);
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LiLogger.logWarning(TAG, "Purchase signature check failed: " + e.getMessage());
            return false;
        }
    }
}
