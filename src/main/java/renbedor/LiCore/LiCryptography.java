package renbedor.LiCore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests that sign the SDK's stored data.
 */
public class LiCryptography extends LiCoreManager {

    /**
     * @return the MD5 digest of the text, in hex.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    /**
     * @return the HMAC-SHA1 of the text keyed by the application key, in hex.
     * @throws LiErrorHandler CONFIGURATION_ERROR when no application key was given.
     */
    public static String HashSHA1(String text) throws InvalidKeyException, NoSuchAlgorithmException,
            UnsupportedEncodingException, LiErrorHandler {
        if (RENBEDOR_APPLICATION_KEY == null || RENBEDOR_APPLICATION_KEY.isEmpty()) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, "Missing application key");
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(RENBEDOR_APPLICATION_KEY.getBytes("UTF-8"), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
