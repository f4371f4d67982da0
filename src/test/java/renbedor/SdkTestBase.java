/*
 * Each test gets an Application from Robolectric and a freshly set LiConfig, and after it runs,
 * the SDK's statics are nulled through reflection so no state carries into the next test in the
 * same JVM. Subclasses call initialize or initializeStore and then poll with waitFor, which idles
 * the main looper so callbacks posted there run on the test thread. drainRequests waits out the
 * SDK's request queue before assertions that need the server's answers.
 */
package renbedor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.Session;
import com.renbedor.RenbedorManager.LiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.kit.IAP.LiIAPmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.server.StandInServer;

/**
 * Starts the server stand-in once, points LiConfig at it, and gives each test the SDK's static
 * state as a newly started app has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Static, so one server serves every test in the run and keeps its data and request counters
     * from one test to the next.
     */
    protected static StandInServer server;
    protected Application app;
    /**
     * Receives "complete main" or "complete worker" depending on the looper the completion ran on,
     * or "failure" with the error type; initialize waits only for "complete main".
     */
    protected final List<String> events = new ArrayList<String>();

    protected final LiObjRequest.LiCallbackInitialize initCallback = new LiObjRequest.LiCallbackInitialize() {
        @Override
        public void onFailure(LiErrorHandler error) {
            events.add("failure " + error.getErrorType());
        }

        @Override
        public void onCompleteInitialize() {
            events.add("complete " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
        }
    };

    @Before
    public void startApp() throws Exception {
        // Started by the first test only; every later test reuses it.
        if (server == null) {
            server = StandInServer.start(new File("stubs/server/catalogue.json"));
        }
        app = RuntimeEnvironment.getApplication();
        // LiConfig fields are static and tests change them, so each one is set again before every
        // test.
        LiConfig.ServerAddress = server.url();
        LiConfig.ApplicationId = "test-app";
        LiConfig.EnableIAP = false;
        LiConfig.EnableFacebook = false;
        LiConfig.EnableLocation = false;
        LiConfig.EnablePush = false;
        LiConfig.GooglePlayPublicKey = "<GOOGLE_PLAY_PUBLIC_KEY>";
    }

    @After
    public void stopApp() throws Exception {
        // Queued requests are drained first so they don't land after the statics below are
        // cleared.
        drainRequests();
        Renbedor.onDestroy();
        LiIAPmanager.dispose();
        Session.setActiveSession(null);
        LiObjRequest.setConflictCallback(null);
        // These private statics are reached by class name and reflection.
        Class<?> core = Class.forName("renbedor.LiCore.LiCoreManager");
        ((List<?>) field(core, "logoutCallbacks").get(null)).clear();
        field(core, "currentUser").set(null, null);
        field(core, "userProfileData").set(null, null);
        Class<?> session = Class.forName("renbedor.LiCore.promotion.sessions.LiSessionManager");
        field(session, "instance").set(null, null);
        // Resetting mSessionStarted to false makes the next sessionStart behave like the first
        // one.
        field(session, "mSessionStarted").set(null, false);
        field(Class.forName("renbedor.LiCore.LiGeoManager"), "instance").set(null, null);
        field(Class.forName("renbedor.kit.facebook.LiFBmanager"), "instance").set(null, null);
        field(Class.forName("renbedor.LiCore.Push.LiPushManager"), "receiverRegistered").set(null, false);
        LiIAPmanager.virtualCurrencyList = null;
        LiIAPmanager.virtualGoodList = null;
    }

    /**
     * Waits for the requests started so far to be answered.
     */
    protected static void drainRequests() throws Exception {
        // Each round sleeps 100 ms, then submits an empty task to the SDK's static request queue
        // and blocks until it has run; the second round covers requests queued while the first one
        // waited.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);
            ((ExecutorService) field(LiObjRequest.class, "queue").get(null)).submit(() -> { }).get();
        }
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the callbacks already posted to the main looper, so the condition
            // sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Polls every 20 ms until the 10000 ms deadline set above.
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Initializes the SDK with the store enabled and waits for the store and the promotions.
     */
    protected void initializeStore() throws Exception {
        LiConfig.EnableIAP = true;
        // A key beginning with "<" is swapped for a fixed test value, while a key a subclass set
        // earlier is kept.
        if (LiConfig.GooglePlayPublicKey.startsWith("<")) {
            LiConfig.GooglePlayPublicKey = "test-public-key";
        }
        // Counting GET_PROMOTIONS beforehand lets the wait require a fetch made by this init, not
        // one left over from an earlier test on the shared server.
        int promotions = server.requests("GET_PROMOTIONS");
        Renbedor.initializeRenbedor(app, LiConfig.getApplicationId(), initCallback, new LiCallbackIAPInitialize() {
            @Override
            public void onFinishedInit() {
                events.add("store");
            }

            @Override
            public void errorReceiver(String message, LiErrorHandler error) {
                events.add("store error " + error.getErrorType());
            }
        });
        waitFor("the store", () -> events.contains("store") && events.contains("complete main")
                && server.requests("GET_PROMOTIONS") > promotions);
        drainRequests();
    }

    /**
     * Initializes the SDK as an app does and waits for the completion.
     */
    protected void initialize() throws Exception {
        Renbedor.initializeRenbedor(app, LiConfig.getApplicationId(), initCallback);
        // events is not cleared here, so a second init needs events cleared first or this wait
        // returns at once.
        waitFor("initialization", () -> events.contains("complete main"));
    }
}
