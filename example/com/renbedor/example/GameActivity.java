/*
 * Shows the SDK wired into the Android lifecycle. onCreate starts initialization with two
 * callbacks: one starts a session when initialization completes, and the other marks the store
 * ready. onResume starts a session only if initialization has already finished, and onPause ends
 * it before the SDK's own pause. playLevel reports one game's start and finish and, on a win,
 * credits currency.
 */
package com.renbedor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;

/**
 * A short game that uses the SDK as the README shows: initialize in onCreate, a session from
 * onResume to onPause, and one game.
 */
public class GameActivity extends Activity {

    private static final String TAG = "GameActivity";
    /**
     * Package-private so the example test can poll it; only the store callback sets it.
     */
    boolean storeReady;

    /**
     * Shared by the session and game calls; it only logs what it receives.
     */
    private final LiPromotionCallback promotions = (event, promotion) -> Log.i(TAG, "Promotion for " + event + ": " + promotion);

    private final LiObjRequest.LiCallbackInitialize initialized = new LiObjRequest.LiCallbackInitialize() {
        @Override
        public void onCompleteInitialize() {
            // If onResume ran before initialization finished, it skipped the session start, so the
            // session starts here instead.
            LiSessionManager.sessionStart(GameActivity.this, promotions);
        }

        @Override
        public void onFailure(LiErrorHandler error) {
            Log.e(TAG, "Initialization failed: " + error.getMessage());
        }
    };

    private final LiCallbackIAPInitialize storeLoaded = new LiCallbackIAPInitialize() {
        @Override
        public void onFinishedInit() {
            storeReady = true;
        }

        @Override
        public void errorReceiver(String message, LiErrorHandler error) {
            Log.e(TAG, message + ": " + error.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Renbedor.initializeRenbedor(this, LiConfig.getApplicationId(), initialized, storeLoaded);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Renbedor.onResume(this);
        if (Renbedor.isInitialized()) {
            // Guarded so that no session starts before initialization; the initialization callback
            // covers the other case.
            LiSessionManager.sessionStart(this, promotions);
        }
    }

    /**
     * Plays one level: a win pays the player 10 coins.
     */
    void playLevel(String level, boolean won) throws LiErrorHandler {
        LiSessionManager.gameStart(level, promotions);
        // Traced: a win sends WIN, 10, 0, 1200, 0 and a loss sends LOSE, 0, 0, 300, 0, both with
        // the same promotions callback.
        LiSessionManager.gameFinished(won ? LiSessionManager.LiGameResult.WIN : LiSessionManager.LiGameResult.LOSE,
                won ? 10 : 0, 0, won ? 1200 : 300, 0, promotions);
        if (won) {
            // The null callback means nothing hears the result of the credit; the example test
            // then compares this balance with the server's.
            IAP.giveVirtualCurrency(10, IAP.LiCurrency.MainCurrency, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the SDK core and the IAP kit get every activity result.
        Renbedor.onActivityResult(this, requestCode, resultCode, data);
        IAP.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // The session ends before Renbedor.onPause and before the framework's onPause.
        LiSessionManager.sessionEnd(this);
        Renbedor.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Renbedor.onDestroy();
        super.onDestroy();
    }
}
