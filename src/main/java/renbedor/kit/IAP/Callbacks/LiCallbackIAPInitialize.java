/*
 * Receives the end of store initialization: success, or a message with its error.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;

public interface LiCallbackIAPInitialize {
    /**
     * The store was loaded.
     */
    void onFinishedInit();

    void errorReceiver(String message, LiErrorHandler error);
}
