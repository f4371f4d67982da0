/*
 * Robolectric tests of SDK start-up against the server field from SdkTestBase. They cover first
 * registration, reuse of a stored user, re-initialization through LiManager and onResume, the
 * request thread surviving onDestroy, an unreachable server, logout listeners and altered stored
 * preferences. Each test starts the SDK and then checks the callback strings in events, such as
 * "complete main".
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import renbedor.SdkTestBase;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.Social.LiInitializerCallbacks;

public class InitializationTest extends SdkTestBase {

    @Test
    public void newDeviceRegistersAndCompletesOnceOnTheMainLooper() throws Exception {
        // Read before initializing, so the assertion counts exactly one new registration whatever
        // earlier tests did.
        int registrations = server.registrations();
        initialize();
        // The pause gives a second completion time to arrive before events is checked for a single
        // entry.
        Thread.sleep(200);
        waitFor("settled", () -> true);

        assertEquals(Collections.singletonList("complete main"), events);
        assertTrue(Renbedor.isInitialized());
        assertEquals(registrations + 1, server.registrations());
        assertNotNull(Renbedor.getDeviceUID());
        assertNotNull(server.user(Renbedor.getRenbedorUserID()));
        assertEquals(Renbedor.getRenbedorUserID(), Renbedor.getCurrentUser().getUserID());
        assertEquals("test-app", Renbedor.getApplicationID());
    }

    @Test
    public void returningDeviceLoadsItsUserWithoutRegisteringAgain() throws Exception {
        initialize();
        String user = Renbedor.getRenbedorUserID();
        String device = Renbedor.getDeviceUID();
        Renbedor.onDestroy();
        events.clear();
        int registrations = server.registrations();

        // The second start must find the stored user and device; onDestroy followed by onResume
        // then checks the same when onResume drives the start.
        initialize();
        Renbedor.onDestroy();
        events.clear();
        Renbedor.onResume(app);
        waitFor("re-initialization", () -> events.contains("complete main"));

        // Equal counts show that neither the second initialize nor onResume registered again.
        assertEquals(registrations, server.registrations());
        assertEquals(user, Renbedor.getRenbedorUserID());
        assertEquals(device, Renbedor.getDeviceUID());
    }

    @Test
    public void liManagerInitializesFromConfigAndOnResumeReinitializesAfterOnDestroy() throws Exception {
        // No key is passed here, so the application ID asserted below has to come from
        // configuration.
        LiManager.initialize(app, initCallback);
        waitFor("initialization", () -> events.contains("complete main"));
        assertEquals("test-app", Renbedor.getApplicationID());

        Renbedor.onDestroy();
        assertFalse(Renbedor.isInitialized());
        events.clear();
        Renbedor.onResume(app);
        waitFor("re-initialization", () -> events.contains("complete main"));
        assertTrue(Renbedor.isInitialized());
    }

    @Test
    public void aUserLoadAnsweredAfterOnDestroyLeavesTheRequestThreadAlive() throws Exception {
        initialize();
        // Reads the private static request executor by reflection so the test can put a blocking
        // task on it.
        ExecutorService queue = (ExecutorService) field(LiObjRequest.class, "queue").get(null);
        CountDownLatch destroyed = new CountDownLatch(1);
        // This task holds the request thread until after onDestroy, so the user load queued next
        // is answered only after teardown.
        Future<Thread> before = queue.submit(() -> {
            destroyed.await();
            return Thread.currentThread();
        });
        Renbedor.getCurrentUser();
        Renbedor.onDestroy();
        destroyed.countDown();
        // A later task running on the same thread shows that the executor was neither shut down
        // nor given a new thread.
        assertSame(before.get(), queue.submit(Thread::currentThread).get());
    }

    @Test
    public void unreachableServerReportsCommunicationErrorAndNoCompletion() throws Exception {
        // Points the SDK where no server answers, so initialization must report a communication
        // error.
        LiConfig.ServerAddress = "http://127.0.0.1:1/";
        Renbedor.initializeRenbedor(app, "app-key", initCallback);
        waitFor("failure", () -> events.contains("failure COMMUNICATION_ERROR"));
        // The pause gives a late completion time to show up before the final check.
        Thread.sleep(300);
        waitFor("settled", () -> true);
        assertFalse(events.contains("complete main"));
    }

    @Test
    public void logoutAnswerCallsEveryLogoutListener() throws Exception {
        initialize();
        final List<LiRequestConst.RequestAction> heard = Collections.synchronizedList(new ArrayList<LiRequestConst.RequestAction>());
        // Two listeners check that every registered listener is called, not only the last one
        // added.
        for (int i = 0; i < 2; i++) {
            LiCoreManager.addLiCallBackLogout(new LiInitializerCallbacks.LiCallBackLogout() {
                @Override
                public void onLogout(LiRequestConst.RequestAction action) {
                    heard.add(action);
                }

                @Override
                public void onReturnToOnline() {
                }
            });
        }
        LiObjRequest logout = new LiObjRequest();
        logout.setClassName("User");
        logout.setAction(LiRequestConst.RequestAction.LOGOUT_USER);
        // startSync runs the logout on this thread, so both listeners have been called when it
        // returns.
        logout.startSync();
        assertEquals(Collections.nCopies(2, LiRequestConst.RequestAction.LOGOUT_USER), heard);
    }

    @Test
    public void tamperedPreferencesAreClearedWithAWarning() throws Exception {
        initialize();
        String user = Renbedor.getRenbedorUserID();
        Renbedor.onDestroy();
        // Replaces the stored user ID with a foreign value while the SDK is down.
        app.getSharedPreferences(LiRequestConst.getPrefsName(), Context.MODE_PRIVATE).edit()
                .putString(LiRequestConst.getSpRenbedorUserId(), "someone-else").commit();
        events.clear();
        ShadowLog.clear();

        initialize();

        // The start must log the clearing, and must end with neither the old user nor the injected
        // ID.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("User data cleared")));
        assertFalse(user.equals(Renbedor.getRenbedorUserID()));
        assertFalse("someone-else".equals(Renbedor.getRenbedorUserID()));
    }
}
