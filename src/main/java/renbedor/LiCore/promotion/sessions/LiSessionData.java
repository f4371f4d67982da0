package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;

/**
 * The state of the running session and of its game.
 */
public class LiSessionData extends LiCoreManager {

    boolean GameStarted;
    boolean GamePaused;
    String LiSessionGame = "";
    int LiSessionGameCount;
    int LiSessionGameSucceedCount;
    int LiSessionGameLoseCount;
    long LiSessionGameStartDate;
    long LiSessionGameTotalTime;
    long LiSessionGamePauseTime;

    /**
     * Times of the app's session, in seconds.
     */
    static long AppTotalTime;
    static long AppStartDate;
    static long AppEndDate;
    static long AppDeltaTime;
}
