/*
 * Starts SDK initialization with the application ID read from LiConfig at call time, using the
 * three-argument initializeRenbedor that takes no store callback, unlike the example activity.
 */
package com.renbedor.RenbedorManager;

import android.content.Context;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;

/**
 * Initializes the SDK from {@link LiConfig}.
 */
public class LiManager {

    public static void initialize(Context context, LiObjRequest.LiCallbackInitialize callback) {
        Renbedor.initializeRenbedor(context, LiConfig.getApplicationId(), callback);
    }
}
