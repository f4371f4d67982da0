package renbedor.LiCore;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiJson.LiJSONException;

/**
 * Sends the session and game analytics to the server.
 */
public class AnAction extends LiCoreManager {

    private static final String TAG = "AnAction";

    /**
     * Sends a session's analytics and waits for the answer; analytics that can't be sent are dropped.
     *
     * @param userID     the user whose session it was
     * @param newSession 1 when the session was counted as new
     * @param seconds    the session's seconds
     * @param firstOfDay 1 for the day's first session
     */
    public static void AddAnalytics(String userID, int newSession, long seconds, int firstOfDay) throws LiJSONException {
        LiObjRequest request = analytics("Session");
        request.setUserID(userID);
        try {
            request.addParametersArrayValue("NewSession", newSession);
            request.addParametersArrayValue("Seconds", seconds);
            request.addParametersArrayValue("FirstOfDay", firstOfDay);
            request.startSync();
        } catch (LiErrorHandler e) {
            LiLogger.logWarning(TAG, "Session analytics weren't sent: " + e.getMessage());
        }
    }

    /**
     * Sends a game's analytics.
     */
    public static void AddAnalytics(String game, LiSessionManager.LiGameResult result, int plays, long seconds, int score,
                                    int currency1, int currency2, int bonus) throws LiErrorHandler {
        LiObjRequest request = analytics("Game");
        request.addParametersArrayValue("Game", game);
        request.addParametersArrayValue("Result", result.name());
        request.addParametersArrayValue("Plays", plays);
        request.addParametersArrayValue("Seconds", seconds);
        request.addParametersArrayValue("Score", score);
        request.addParametersArrayValue("Currency1", currency1);
        request.addParametersArrayValue("Currency2", currency2);
        request.addParametersArrayValue("Bonus", bonus);
        request.startASync();
    }

    private static LiObjRequest analytics(String className) {
        LiObjRequest request = new LiObjRequest();
        request.setClassName(className);
        request.setAction(LiRequestConst.RequestAction.ADD_ANALYTICS);
        return request;
    }
}
