package renbedor.kit.IAP;

import android.content.Context;
import android.os.Handler;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;

/**
 * Starts the store for initialization when IAP is enabled in LiConfig.
 */
public class LiIAPmanagerInterface extends LiCoreManager {

    private static LiIAPmanagerInterface instance;

    /**
     * With IAP enabled, also loads {@link LiIAPmanager} on the calling thread, whose looper its
     * handler then uses.
     */
    public static LiIAPmanagerInterface getInstance() {
        if (instance == null) {
            instance = new LiIAPmanagerInterface();
        }
        if (isIAPenabled) {
            LiIAPmanager.getHandler();
        }
        return instance;
    }

    /**
     * Builds the store manager and fetches the store; a failure reaches the callback. The manager
     * binds a handler to the thread that builds it, so it is built on the main thread.
     */
    public void initialize(Context context, final LiCallbackIAPInitialize callback) {
        if (!isIAPenabled) {
            LiLogger.logInfo("LiIAPmanagerInterface", "To Use the store, Please enable IAP in LiConfig.EnableIAP");
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    LiIAPmanager.GetIapManagerAndInitStore(callback);
                } catch (LiErrorHandler e) {
                    if (callback != null) {
                        callback.errorReceiver("Failure Init IAP", e);
                    }
                }
            }
        });
    }

    public static void getCurrentUserInventory() throws LiErrorHandler {
        LiIAPmanager.GetCurrentUserInventory();
    }

    public static void loadIAPLocaly() throws LiErrorHandler {
        LiIAPmanager.LoadIAPLocaly();
    }
}
