/*
 * Starts GCM registration or unregistration by sending a service intent to the GCM package. GCM's
 * answer is handled in one static receiver, which gcmIntent registers on first use. The answer
 * updates the shared C2DM_ID, the stored device token and the server: a new id is kept and sent,
 * and an unregistration clears both and sends an empty token. An answer carrying an error is only
 * logged.
 */
package renbedor.LiCore.Push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

/**
 * Registers the device with Google Cloud Messaging: sends GCM's registration intent and handles
 * the registration broadcast GCM answers with, keeping the device token and giving it to the
 * server.
 */
public class LiPushManager extends LiCoreManager {

    private static final String TAG = "LiPushManager";
    private static final String GCM_PACKAGE = "com.google.android.gsf";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * The checks run in order, so an error wins over any id in the same intent. An intent with
     * none of the three extras is ignored.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String token = intent.getStringExtra("registration_id");
            if (error != null) {
                LiLogger.logError(TAG, "GCM registration failed: " + error);
            } else if (intent.getStringExtra("unregistered") != null) {
                C2DM_ID = null;
                sharedPrefrences.removeValueFromSharedPref(LiRequestConst.getDeviceToken());
                // The server gets an empty DeviceToken in place of the removed one.
                sendToken("");
            } else if (token != null) {
                C2DM_ID = token;
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getDeviceToken(), token);
                sendToken(token);
            }
        }
    };
    private static boolean receiverRegistered;

    public static void RegisterToGCM(String senderId) {
        Intent intent = gcmIntent(ACTION_REGISTER);
        intent.putExtra("sender", senderId);
        mContext.startService(intent);
    }

    public static void UnRegisterToGCM() {
        mContext.startService(gcmIntent(ACTION_UNREGISTER));
    }

    /**
     * Synchronized so the receiver is registered once even when both entry points race.
     * RECEIVER_EXPORTED lets GCM's broadcast from another package reach it.
     */
    private static synchronized Intent gcmIntent(String action) {
        if (!receiverRegistered) {
            mContext.registerReceiver(receiver, new IntentFilter(ACTION_REGISTRATION), Context.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
        Intent intent = new Intent(action);
        intent.setPackage(GCM_PACKAGE);
        // The "app" extra carries a broadcast PendingIntent whose creator identifies this package
        // to the GCM service.
        intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    private static void sendToken(String token) {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("Push");
        request.setAction(LiRequestConst.RequestAction.SET_DEVICE_TOKEN);
        try {
            request.addParametersArrayValue("DeviceToken", token);
            // The request goes out on the request queue without a callback, so a send failure is
            // only logged by LiObjRequest.
            request.startASync();
        } catch (LiErrorHandler e) {
            LiLogger.logError(TAG, "Failed sending the device token " + e.getMessage());
        }
    }
}
