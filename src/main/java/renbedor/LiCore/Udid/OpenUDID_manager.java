package renbedor.LiCore.Udid;

import android.content.Context;
import android.provider.Settings;

import renbedor.LiCore.LiCoreManager;

import java.util.UUID;

/**
 * Gives the device's id: its ANDROID_ID, or a random id kept in the preferences when the device
 * has none.
 */
public class OpenUDID_manager extends LiCoreManager {

    /**
     * Receives the device's id.
     */
    public interface RenbedorUdid {
        void onReceivedUDID(String udid);
    }

    private static final String PREF_KEY = "OpenUDID";
    /**
     * The ANDROID_ID that many devices of one model share.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static void sync(Context context, RenbedorUdid callback) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid == null || udid.equals(SHARED_ANDROID_ID)) {
            udid = sharedPrefrences.getStringValueFromSharedPref(PREF_KEY);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                sharedPrefrences.putStringValueToSharedPref(PREF_KEY, udid);
            }
        }
        callback.onReceivedUDID(udid);
    }
}
