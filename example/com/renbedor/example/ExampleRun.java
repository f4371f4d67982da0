package com.renbedor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import renbedor.LiCore.Renbedor;
import renbedor.kit.IAP.IAP;
import renbedor.server.StandInServer;

/**
 * Runs the example game against the server stand-in under Robolectric and prints what came back:
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Polls up to 500 times, draining the main looper each round so posted callbacks run, then
     * sleeping 20 ms; after roughly 10 seconds it gives up without throwing, so the caller carries
     * on whether or not the condition held.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playOneLevel() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/server/catalogue.json"));
        // These must be set before setup(), since onCreate passes LiConfig.getApplicationId() to
        // initialization.
        LiConfig.ServerAddress = server.url();
        LiConfig.ApplicationId = "example-app";
        LiConfig.EnableIAP = true;
        LiConfig.GooglePlayPublicKey = "example-public-key";

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        // storeReady is set only by the store callback, so playing waits for both initialization
        // and the store.
        until(() -> Renbedor.isInitialized() && game.storeReady);
        game.playLevel("level1", true);
        // A plain sleep that gives the asynchronous game analytics time to reach the server;
        // nothing here confirms they arrived.
        Thread.sleep(1000);
        controller.pause();

        String user = Renbedor.getRenbedorUserID();
        until(() -> server.analytics(user).getInt("Sessions") > 0);
        JSONObject analytics = server.analytics(user);
        System.out.println("User id:           " + user);
        System.out.println("Device id:         " + Renbedor.getDeviceUID());
        System.out.println("Sessions, seconds: " + analytics.getInt("Sessions") + ", " + analytics.getLong("Seconds"));
        System.out.println("Games:             " + analytics.getJSONObject("Games"));
        // The local balance and the server's balance are printed side by side so they can be
        // compared after the 10-coin win.
        System.out.println("Balance here:      " + IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
        System.out.println("Balance on server: " + server.user(user).getInt("UserMainCurrencyBalance"));
        controller.destroy();
        server.stop();
    }
}
