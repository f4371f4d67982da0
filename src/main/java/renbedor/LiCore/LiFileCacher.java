/*
 * Fetches the promotions and the store catalogue from the server as full queries through one
 * shared helper. The asynchronous path sends the request and returns at once, while the
 * synchronous path waits and logs a failure as a warning instead of throwing. Callers therefore
 * never receive a fetch error from either path.
 */
package renbedor.LiCore;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

/**
 * Fetches the promotions and the store catalogue into the database.
 */
public class LiFileCacher extends LiCoreManager {

    private static final String TAG = "LiFileCacher";

    public static void CahcePromotion(boolean async) {
        fetch("Promotions", LiRequestConst.RequestAction.GET_PROMOTIONS, async);
    }

    public static void CahceIAP(boolean async) {
        fetch("GET_STORE", LiRequestConst.RequestAction.GET_STORE, async);
    }

    private static void fetch(String className, LiRequestConst.RequestAction action, boolean async) {
        LiObjRequest request = new LiObjRequest();
        request.setClassName(className);
        request.setAction(action);
        request.setGet(LiRequestConst.QueryKind.FULL);
        if (async) {
            // Any failure of the asynchronous send is not seen here.
            request.startASync();
            return;
        }
        try {
            request.startSync();
        } catch (LiErrorHandler e) {
            // Swallowed after logging, so a failed fetch leaves the caller to carry on without the
            // data.
            LiLogger.logWarning(TAG, "Failed fetching " + className + ": " + e.getMessage());
        }
    }
}
