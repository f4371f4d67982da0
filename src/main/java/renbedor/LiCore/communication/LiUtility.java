package renbedor.LiCore.communication;

import android.os.StrictMode;

public class LiUtility {

    /**
     * Logs disk and network work on the main thread.
     */
    public static void turnOnStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
    }
}
