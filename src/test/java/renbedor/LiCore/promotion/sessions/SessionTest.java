/*
 * Checks how LiSessionManager counts app sessions and games into the user profile, fires
 * promotions through a callback and reports both to the server's analytics. Time is simulated
 * rather than waited for: tests subtract seconds from the static AppStartDate or, through
 * reflection, from the running game's start date. That makes a session or game look that many
 * seconds long. Profile figures are read from a static field by reflection, and analytics are read
 * from the server for the current user, polled with waitFor where reporting is asynchronous.
 */
package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import renbedor.SdkTestBase;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;

public class SessionTest extends SdkTestBase {

    private final List<String> promotions = new CopyOnWriteArrayList<String>();
    /**
     * Records each promotion as its event name and PromotionID, such as "APP_START promo_welcome".
     */
    private final LiPromotionCallback handler = (event, promotion) -> promotions.add(event + " " + promotion.opt("PromotionID"));

    private JSONObject analytics() {
        return server.analytics(Renbedor.getRenbedorUserID());
    }

    /**
     * userProfileData is a static field declared two classes above ProfileData, hence the double
     * getSuperclass.
     */
    private static ProfileData profile() throws Exception {
        return (ProfileData) field(ProfileData.class.getSuperclass().getSuperclass(), "userProfileData").get(null);
    }

    /**
     * Returns null until a session has started, since SdkTestBase clears this field after each
     * test.
     */
    private static Object game() throws Exception {
        Field instance = LiSessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    /**
     * Moves the running game's clock back, as if it ran that many seconds.
     */
    private static void playFor(long seconds) throws Exception {
        Object game = game();
        Field start = LiSessionData.class.getDeclaredField("LiSessionGameStartDate");
        start.setAccessible(true);
        // Lengthens the measured play time without any sleeping.
        start.setLong(game, start.getLong(game) - seconds);
    }

    @Test
    public void sessionStartAndEndCountTheUseAndSendAnalytics() throws Exception {
        // initializeStore waits until the promotions have been fetched, which the APP_START
        // promotion below needs.
        initializeStore();
        LiSessionManager.sessionStart(app, handler);
        // Backdating the app start by 5 s makes the session at least 5 s long.
        LiSessionData.AppStartDate -= 5;
        LiSessionManager.sessionEnd(app);

        // With exactly one session counted, the maximum and the average both equal the total.
        assertEquals(1, profile().ProfileDataUseCount);
        assertTrue(profile().ProfileDataUseTotal >= 5);
        assertEquals(profile().ProfileDataUseTotal, profile().ProfileDataUseMax);
        assertEquals((float) profile().ProfileDataUseTotal, profile().ProfileDataUseAvg, 0.001);
        assertEquals(Collections.singletonList("APP_START promo_welcome"), promotions);
        waitFor("session analytics", () -> analytics().getInt("Sessions") == 1);
        assertTrue(analytics().getLong("Seconds") >= 5);
    }

    @Test
    public void aStartWithin15SecondsOfTheEndContinuesTheSession() throws Exception {
        initialize();
        LiSessionManager.sessionStart(app, null);
        LiSessionData.AppStartDate -= 5;
        LiSessionManager.sessionEnd(app);
        // This start comes within 15 s of the end just above, so it continues the same session and
        // the use count stays 1.
        LiSessionManager.sessionStart(app, null);
        assertEquals(1, profile().ProfileDataUseCount);
        LiSessionManager.sessionResume(app);
        LiSessionData.AppStartDate -= 3;
        LiSessionManager.sessionEnd(app);

        // 5 s from the first part plus 3 s after the resume gives at least 8 s, still reported as
        // one session.
        waitFor("both ends", () -> analytics().getLong("Seconds") >= 8);
        assertEquals(1, analytics().getInt("Sessions"));
        assertEquals(1, profile().ProfileDataUseCount);
        assertEquals(profile().ProfileDataUseTotal, profile().ProfileDataUseAvg, 0.001);

        // SessionEnd is kept in epoch seconds; moving it 20 s back, past the 15 s window, makes
        // the next start count as a new use.
        app.getSharedPreferences("LiUserProfilePrefs", 0).edit().putLong("SessionEnd", System.currentTimeMillis() / 1000 - 20).commit();
        LiSessionManager.sessionStart(app, null);
        assertEquals(2, profile().ProfileDataUseCount);
    }

    @Test
    public void sessionStartBeforeInitializationOrWithoutContextStartsNothing() throws Exception {
        ShadowLog.clear();
        LiSessionManager.sessionStart(app, null);
        LiSessionManager.sessionStart(null, null);
        // Without init or without a context, sessionStart only logs and leaves no session instance
        // behind.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Renbedor didn't init yet")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Context is null")));
        assertEquals(null, game());
    }

    @Test
    public void aWonGameIsCountedStoredAndReported() throws Exception {
        initializeStore();
        LiSessionManager.sessionStart(app, null);
        LiSessionManager.gameStart("level1", handler);
        // The arguments are the result, currency amounts 5 and 2, score 100 and bonus 10, as the
        // stored and reported figures below show.
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 5, 2, 100, 10, handler);

        // Copied through toString, so the checks read a snapshot of the stored JSON.
        JSONObject stored = new JSONObject(profile().ProfileDataJson.toString());
        assertEquals(1, stored.getInt("WinCount"));
        assertEquals("level1", stored.getString("GameName"));
        assertEquals(100, stored.getInt("Score"));
        assertEquals(10, stored.getInt("Bonus"));
        // A win fires GAME_WIN before GAME_FINISHED.
        assertEquals(java.util.Arrays.asList("GAME_WIN promo_win", "GAME_FINISHED promo_finished"), promotions);
        waitFor("game analytics", () -> analytics().getJSONObject("Games").has("level1"));
        JSONObject level = analytics().getJSONObject("Games").getJSONObject("level1");
        assertEquals(1, level.getInt("Plays"));
        assertEquals(1, level.getInt("Wins"));
        assertEquals(100, level.getInt("Score"));
        assertEquals(5, level.getInt("Currency1"));
        assertEquals(2, level.getInt("Currency2"));

        // Each start exits the game running before it, so only level3's win is added, taking
        // WinCount from 1 to 2.
        LiSessionManager.gameStart("level2", null);
        LiSessionManager.gameStart("level2", null);
        LiSessionManager.gameStart("level2", null);
        LiSessionManager.gameStart("level3", null);
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
        assertEquals(2, profile().ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount));
    }

    @Test
    public void aLostGameCountsAFailureAndFiresNoWinPromotion() throws Exception {
        initializeStore();
        LiSessionManager.sessionStart(app, null);
        LiSessionManager.gameStart("level1", handler);
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 3, 0, handler);

        assertEquals(1, profile().ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount));
        // A loss adds FailedCount and writes no WinCount key at all.
        assertFalse(profile().ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount));
        assertEquals(Collections.singletonList("GAME_FINISHED promo_finished"), promotions);
    }

    @Test
    public void pausedTimeIsCarriedIntoTheReportedDuration() throws Exception {
        initialize();
        LiSessionManager.sessionStart(app, null);
        LiSessionManager.gameStart("level1", null);
        // level1 plays 30 + 20 + 10 s across two pause and resume pairs and is reported as 60, so
        // play time before each pause is summed.
        playFor(30);
        LiSessionManager.gamePause();
        LiSessionManager.gameResume();
        playFor(20);
        LiSessionManager.gamePause();
        LiSessionManager.gameResume();
        playFor(10);
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
        LiSessionManager.gameStart("level2", null);
        playFor(40);
        LiSessionManager.gamePause();
        // Time that passes while paused is not counted: level2 has 40 s before its pause and 100 s
        // during it, and is reported as 40.
        playFor(100);
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
        LiSessionManager.gameStart("level3", null);
        LiSessionManager.gamePause();
        LiSessionManager.gameResume();
        LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);

        waitFor("game analytics", () -> analytics().getJSONObject("Games").has("level3"));
        JSONObject games = analytics().getJSONObject("Games");
        assertEquals(60, games.getJSONObject("level1").getLong("Seconds"));
        assertEquals(40, games.getJSONObject("level2").getLong("Seconds"));
        assertEquals(1, games.getJSONObject("level2").getInt("Plays"));
        // level3 plays no simulated time, so a figure under 40 shows level2's time was not carried
        // into the next game.
        assertTrue(games.getJSONObject("level3").getLong("Seconds") < 40);
    }

    @Test
    public void startingAnotherGameExitsTheRunningOne() throws Exception {
        initialize();
        LiSessionManager.sessionStart(app, null);
        LiSessionManager.gameStart("level1", null);
        // Starting level2 while level1 runs reports level1 as one exit.
        LiSessionManager.gameStart("level2", null);
        waitFor("exit analytics", () -> analytics().getJSONObject("Games").has("level1"));
        assertEquals(1, analytics().getJSONObject("Games").getJSONObject("level1").getInt("Exits"));
    }

    @Test
    public void gameCallsWithoutASessionFail() throws Exception {
        initialize();
        // Each call must throw SESSION_NOT_INITIALIZE, because init alone starts no session.
        for (Runnable call : new Runnable[]{
                () -> call(() -> LiSessionManager.gameStart("level1", null)),
                () -> call(LiSessionManager::gamePause),
                () -> call(LiSessionManager::gameResume),
                () -> call(() -> LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null))}) {
            call.run();
        }
    }

    /**
     * The game calls throw the checked LiErrorHandler, which Runnable cannot declare, so they are
     * wrapped in this interface.
     */
    private interface GameCall {
        void run() throws LiErrorHandler;
    }

    private static void call(GameCall call) {
        try {
            call.run();
            // Reached only when the call returned normally, which fails the test.
            fail("no error without a session");
        } catch (LiErrorHandler e) {
            assertEquals(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, e.getErrorType());
        }
    }

    @Test
    public void profilesAreClassifiedAgainstTheServersThresholds() throws Exception {
        initialize();
        // Before any session the usage profile is None.
        assertEquals(Renbedor.LiUsageProfile.None, Renbedor.getUserUsageProfile());
        LiSessionManager.sessionStart(app, null);
        // A 65 s session classes the user as Private against the server's thresholds, while
        // spending stays None with no purchases.
        LiSessionData.AppStartDate -= 65;
        LiSessionManager.sessionEnd(app);

        assertEquals(Renbedor.LiUsageProfile.Private, Renbedor.getUserUsageProfile());
        assertEquals(Renbedor.LiSpendingProfile.None, Renbedor.getUserSpendingProfile());
    }

    @Test
    public void loginOrLogoutSplitsTheRunningSession() throws Exception {
        initialize();
        LiSessionManager.sessionStart(app, null);
        LiSessionData.AppStartDate -= 5;
        // handleLoginAndLogout reports the time so far as its own part, at least 5 s.
        LiSessionManager.handleLoginAndLogout(app);
        waitFor("the first part", () -> analytics().getLong("Seconds") >= 5);
        long first = analytics().getLong("Seconds");

        LiSessionData.AppStartDate -= 4;
        LiSessionManager.sessionEnd(app);
        // The second part adds at least the 4 s backdated after the split.
        waitFor("the second part", () -> analytics().getLong("Seconds") >= first + 4);
    }
}
