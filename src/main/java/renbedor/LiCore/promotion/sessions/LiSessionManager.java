package renbedor.LiCore.promotion.sessions;

import android.content.Context;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Tracks app sessions and game plays through static methods, keeping game counters on a single
 * lazily created instance.
 */
public class LiSessionManager extends LiSessionData {
    private static LiSessionManager instance;
    private static String TAG = LiSessionManager.class.getCanonicalName();
    private static boolean mSessionStarted = false;
    /**
     * 1 while the current session was counted as new and not yet reported, otherwise 0.
     */
    private static int IncSession = 0;
    /**
     * Limit in seconds, since every timestamp here is milliseconds divided by 1000; a restart
     * within this gap continues the previous session.
     */
    private static final int SESSION_MAX_DELTA = 15;
    static boolean mStarting = false;

    /**
     * Called on app start; continues the previous session if it ended recently, otherwise starts a new one
     *
     * @param c       Context used for the shared preferences
     * @param handler A Class containing all callback methods to handle Servers response
     */
    public static synchronized void sessionStart(final Context c, LiPromotionCallback handler) {

        LiLogger.logInfo("Session ", "SessionStart");
        if (c == null) {
            LiLogger.logWarning("SessionStart ", "Context is null");
            return;
        }

        // Blocks a second start while this one is still in progress; cleared only after the
        // session state is set.
        if (mStarting) {
            LiLogger.logWarning("LiSessionManager", "Session already being Started");
            return;
        }
        if ((userProfileData == null) || (datasourceWriter == null)
                || (LiCoreDBmanager.getDatabase() == null)
                || !datasourceWriter.isOpen()
                || !LiCoreDBmanager.getDatabase().isOpen()) {
            LiLogger.logWarning("LiSessionManager", "Renbedor didn't init yet");
            return;
        }
        // A session that has not been ended is not started again.
        if (mSessionStarted)
            return;

        if (!isInitialized) {
            LiLogger.logError("LiSession", "Renbedor isn't initialize");
            return;
        }

        mStarting = true;
        if (instance == null)
            instance = new LiSessionManager();

        long sessionEnd = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getUserProfilePrefs(), c);
        long sessionStart = (new GregorianCalendar()).getTimeInMillis() / 1000L;
        // Example: stored end 1000 and now 1010 give delta 10, which is within 15, so the session
        // continues; a stored end of 0 always starts a new session.
        long delta = sessionStart - sessionEnd;

        // Check if it is in existing session or start a new one
        if ((sessionEnd != 0) && (delta <= SESSION_MAX_DELTA)) {
            // Pause and resume events fire only after the first use and only when the gap exceeds
            // one second.
            if (userProfileData.ProfileDataUseCount > 1 && delta > 1) {
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_PAUSE);
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_RESUME);
            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Continue previous Session");
            IncSession = 0;


        } else {
            // The previous session is closed with APP_STOP only when registered and after the
            // first use.
            if (LiCoreManager.didregister && (userProfileData.ProfileDataUseCount > 1)) {
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_STOP);
            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Starts New Session");
            // The use count grows only for new sessions and is the divisor of the average in
            // sessionEnd.
            userProfileData.ProfileDataUseCount += 1L;
            IncSession = 1;
            sharedPrefrences.putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataUseCount.toString(),
                    LiCoreManager.userProfileData.ProfileDataUseCount, LiRequestConst.getUserProfilePrefs(), c);

            LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, handler);
        }

        // Time accumulated before this start is dropped, and the start time is kept in seconds.
        AppTotalTime = 0;
        AppStartDate = sessionStart;
        mStarting = false;
        mSessionStarted = true;
    }

    /**
     * called on app resume
     *
     * @param c Context of the app
     */
    public static void sessionResume(Context c) {
        if (instance == null)
            instance = new LiSessionManager();
        // Only resets the start time; no session checks or events run here.
        AppStartDate = (new GregorianCalendar()).getTimeInMillis() / 1000L;
        AppTotalTime = 0;
    }

    /**
     * Very important to make sure to call this method every time the app is minimize to add info to login session analytics
     *
     * @param c Context used for the shared preferences
     */
    public static synchronized void sessionEnd(final Context c) {
        if (c == null) {
            LiLogger.logWarning("SessionEnd ", "Context is null");
            return;
        }

        if (!isInitialized) {
            LiLogger.logError("LiSession", "Renbedor isn't initialize");
            return;
        }

        if (userProfileData == null) {
            LiLogger.logWarning("userProfileData: ", "null");
            loadUserProfileLocaly();
        }

        // Without a recorded start, the duration would be the whole epoch in seconds, so nothing
        // is recorded.
        if (AppStartDate == 0) {
            LiLogger.logWarning("AppStartDate: ", "value is 0");
            return;
        }
        AppEndDate = (new GregorianCalendar()).getTimeInMillis() / 1000L;
        // Check if it is in existing session or start a new one
        long sessionEnd = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getUserProfilePrefs(), c);
        // For a continued session the stored running total is carried over, e.g. stored sum 120,
        // start 2000 and end 2060 give a total of 180, and ProfileDataUseTotal grows by 60.
        if ((sessionEnd != 0) && ((AppStartDate - sessionEnd) <= SESSION_MAX_DELTA)) {
            long PreviousSessionTotalTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getUserProfilePrefs(), c);
            AppTotalTime = AppEndDate - AppStartDate + PreviousSessionTotalTime;
            AppDeltaTime = (AppEndDate - AppStartDate);
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends previous ended Session");
            userProfileData.ProfileDataUseTotal += AppDeltaTime;
        } else {
            if (AppStartDate == 0) {
                LiLogger.logError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
                sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getUserProfilePrefs(), c);
                AppStartDate = 0;
                AppEndDate = 0;
                IncSession = 0;
                mSessionStarted = false;
                return;
            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends Session");
            AppTotalTime = AppEndDate - AppStartDate;
            userProfileData.ProfileDataUseTotal += AppTotalTime;
        }

        // The end time and running total are persisted so the next start and end can decide
        // whether to continue this session.
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getUserProfilePrefs(), c);
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime, LiObjRequest.getUserProfilePrefs(), c);
        // Moving the start to the end time makes a repeated sessionEnd count only the time since
        // this call.
        AppStartDate = AppEndDate;
        AppEndDate = 0;

        // Keeps the larger of the recorded maximum and this session's total.
        userProfileData.ProfileDataUseMax = userProfileData.ProfileDataUseMax > AppTotalTime ? userProfileData.ProfileDataUseMax : AppTotalTime;
        // Float division, so a use count of 0 yields Infinity or NaN rather than throwing.
        userProfileData.ProfileDataUseAvg = (float) userProfileData.ProfileDataUseTotal / userProfileData.ProfileDataUseCount;
        // The session has ended whether or not the profile updates below succeed.
        mSessionStarted = false;
        // The analytics thread starts only if both profile updates succeed. The session's figures
        // are taken and its flags cleared before that thread starts, so a session started right
        // after this end (handleLoginAndLogout) neither waits for the thread nor changes what it
        // sends.
        try {
            LiCoreManager.datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
            ProfileData.updateProfile();
            // A continued session reports only the time since its last start, and a
            // new one reports its total; IncSession is 1 only for a session counted as
            // new in sessionStart.
            final int newSession = IncSession;
            final long seconds = (AppDeltaTime == 0 ? AppTotalTime : AppDeltaTime);
            final int firstOfDay = isFirstSessionForDay ? 1 : 0;
            final String userID = currentUser == null ? null : currentUser.UserID;
            IncSession = 0;
            isFirstSessionForDay = false;
            AppDeltaTime = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnAction.AddAnalytics(userID, newSession, seconds, firstOfDay);
                    } catch (LiJSONException e) {
                        LiLogger.logError(TAG, "failed updating Session Analytics " + e.getMessage());
                    }
                }
            }).start();

        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "failed updating user's Profile " + e.getMessage());
            e.printStackTrace();
        } catch (LiErrorHandler e) {
            LiLogger.logError(TAG, "failed updating user's Profile " + e.getMessage());
        }
    }

    /**
     * Ends and restarts a running session so its time is split at the login change; does nothing
     * when no session is running.
     */
    public static synchronized void handleLoginAndLogout(Context c) {
        if (mSessionStarted) {
            sessionEnd(c);
            sessionStart(c, null);
        }
    }

    /**
     * Called when game starts, works in conjunction with the gameFinished method to calculate games statics for different games
     * if called and a different game was previously started ended and start this game instead
     *
     * @param gameName     The name of the game
     * @param eventHandler A Class containing all callback methods to handle Servers response
     */
    public static synchronized void gameStart(String gameName, LiPromotionCallback eventHandler) throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");

        // A null name is stored as the empty string.
        if (gameName == null) gameName = "";

        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Start");

        // The same game already running or paused is exited first, then started again.
        if ((instance.GameStarted && instance.LiSessionGame.equals(gameName)) || (instance.GamePaused && instance.LiSessionGame.equals(gameName))) {
            gameFinished(LiGameResult.EXIT, 0, 0, 0, 0, eventHandler);
            instance.GameStarted = true;
        } else if (!instance.GameStarted && !instance.GamePaused) {
            // The same game started again while idle keeps its counters; gameFinished counts the
            // play.
            if (instance.LiSessionGame.equals(gameName)) {
                instance.GameStarted = true;
            } else {
                instance.LiSessionGame = gameName;
                instance.GameStarted = true;

                // A missing or unreadable stored count starts from 0.
                if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.FailedCount)) {
                    try {
                        instance.LiSessionGameLoseCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount);
                    } catch (LiJSONException e) {
                        instance.LiSessionGameLoseCount = 0;
                    }
                } else
                    instance.LiSessionGameLoseCount = 0;

                if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount)) {
                    try {
                        instance.LiSessionGameSucceedCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount);
                    } catch (LiJSONException e) {
                        instance.LiSessionGameSucceedCount = 0;
                    }
                } else
                    instance.LiSessionGameSucceedCount = 0;
                // The play count is seeded from the stored totals, e.g. WinCount 3 and FailedCount
                // 2 give 5.
                instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;
            }
        } else {
            // A different game that is running or paused is exited first; its play count restarts
            // at 0 and the win and loss counts, being the stored totals, carry on.
            gameFinished(LiGameResult.EXIT, 0, 0, 0, 0, eventHandler);
            instance.GameStarted = true;
            instance.LiSessionGame = gameName;
            instance.LiSessionGameCount = 0;
        }
        instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_STARTED, eventHandler);
    }

    /**
     * Called when game ends works in conjunction with the gameStart method to calculate games statics for different games
     *
     * @param result    Game Result.
     * @param currency1 First coin.
     * @param currency2 Second coin.
     * @param score     Users score in this game, could be anything.
     * @param bonus     Bonus gained in this game.
     * @param handler   A Class containing all callback methods to handle Servers response
     */
    public synchronized static void gameFinished(LiGameResult result, int currency1, int currency2, int score, int bonus, LiPromotionCallback handler) throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");

        // Only a running or paused game can be finished.
        if (!(instance.GameStarted || instance.GamePaused)) {
            LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't end a game that wasen't started");
            return;
        }
        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Finished");
        instance.LiSessionGameCount++;
        long gameFinishDate = Calendar.getInstance().getTimeInMillis() / 1000L;
        // Seconds since the last start or resume; a paused game's time is all in the persisted sum.
        if (instance.GamePaused)
            instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs());
        instance.LiSessionGameTotalTime = instance.GamePaused ? 0 : gameFinishDate - instance.LiSessionGameStartDate;
        instance.GameStarted = false;
        instance.GamePaused = false;

        try {
            switch (result) {
                case WIN:
                    instance.LiSessionGameSucceedCount++;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN, handler);
                    break;
                case LOSE:
                    instance.LiSessionGameLoseCount++;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);

                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_LOSE, handler);
                    break;
                case EXIT:
                    // EXIT counts as a loss for this session but, unlike LOSE, is not written to
                    // FailedCount.
                    instance.LiSessionGameLoseCount++;
                    break;
            }
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.GameName, instance.LiSessionGame);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Bonus, bonus);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Score, score);


        } catch (LiJSONException e) {
            LiLogger.logError(LiSessionManager.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
        }

        // The reported duration is the time since the last start or resume plus the sum carried
        // over from pauses, e.g. 20 + 30 = 50 seconds.
        AnAction.AddAnalytics(instance.LiSessionGame, result, 1, (instance.LiSessionGameTotalTime + instance.LiSessionGamePauseTime), score, currency1, currency2, bonus);

        // Resets the timing so the next game does not inherit it.
        instance.LiSessionGameTotalTime = 0;
        instance.LiSessionGamePauseTime = 0;
        instance.LiSessionGameStartDate = 0;
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_FINISHED, handler);
    }

    /**
     * Game Pause - can be used when a game should temporary suspended from running, For exemple when minimizing during installations.
     * if called and the game wasn't started logs an error
     *
     * @throws LiErrorHandler if the session wasn't started.
     */
    public synchronized static void gamePause() throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");
        }
        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Pause");

        // Only a running game can be paused.
        if (!instance.GameStarted) {
            LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't pause a game that wasen't started");
            return;
        }
        instance.GameStarted = false;
        instance.GamePaused = true;

        // Adds the seconds since the last start or resume to the time carried from earlier pauses
        // and the persisted sum, e.g. 30 seconds of play after 0 stores 30.
        long pauseSum = instance.LiSessionGamePauseTime + sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs());
        long gamePauseDate = Calendar.getInstance().getTimeInMillis() / 1000L;
        pauseSum += (gamePauseDate - instance.LiSessionGameStartDate);
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), pauseSum, LiRequestConst.getUserProfilePrefs());

        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_PAUSE);
    }

    /**
     * Game Resume - called on game resume after calling gamePause function.
     * if called without a previous pause call does nothing
     *
     * @throws LiErrorHandler if the session wasn't started.
     */
    public synchronized static void gameResume() throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");

        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Resume");
        // Resumes only from the paused state; otherwise does nothing.
        if (instance.GameStarted || !instance.GamePaused)
            return;

        // Restarting the clock makes gameFinished measure only the time since resume; the
        // persisted sum is moved into LiSessionGamePauseTime and zeroed so it is added once.
        instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;
        instance.GameStarted = true;
        instance.GamePaused = false;
        instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs());
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());

        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_RESUME);
    }

    /**
     * @see #gameFinished(LiGameResult, int, int, int, int, LiPromotionCallback)
     *      win, lose, and exit game Results
     */
    public enum LiGameResult {
        WIN,
        LOSE,
        EXIT
    }
}
