/*
 * Drives the SDK's push registration through its broadcast round trip. Each test initializes the
 * SDK, takes the service intent the SDK started, and answers it with a registration broadcast
 * carrying one extra. It then checks the registered flag and the token the server holds for the
 * user. SdkTestBase resets EnablePush to false before every test, so a test that wants
 * registration at init has to turn it on first.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import renbedor.SdkTestBase;
import renbedor.LiCore.Push.LiPushManager;

public class PushTest extends SdkTestBase {

    /**
     * getNextStartedService removes the intent it returns, so successive calls yield successive
     * services; the wait idles the main looper until one is queued.
     */
    private Intent nextService() throws Exception {
        waitFor("GCM intent", () -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private void answer(String extra, String value) {
        app.sendBroadcast(new Intent(LiPushManager.ACTION_REGISTRATION).putExtra(extra, value));
        // Idling runs the SDK's receiver on the main looper before answer returns, so the
        // assertions that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String registerWithPushEnabled() throws Exception {
        // Both settings must be in place before initialize, which reads them during init.
        LiConfig.EnablePush = true;
        LiConfig.GoogleGCM = "sender-42";
        initialize();
        Intent register = nextService();
        assertEquals(LiPushManager.ACTION_REGISTER, register.getAction());
        assertEquals("sender-42", register.getStringExtra("sender"));
        return Renbedor.getRenbedorUserID();
    }

    private void initializeAndWaitForPushDecision() throws Exception {
        // Clearing logs and events first stops an earlier init's log line or "complete main" event
        // from satisfying the waits at once.
        ShadowLog.clear();
        events.clear();
        initialize();
        waitFor("push decision", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("not Running register To GCM")));
    }

    @Test
    public void registrationStartsAfterInitAndStoresTheTokenOnDeviceAndServer() throws Exception {
        String user = registerWithPushEnabled();
        // Nothing counts as registered until the broadcast carrying the token arrives.
        assertFalse(Renbedor.isRegisterToGCM());

        answer("registration_id", "token-1");

        waitFor("token on server", () -> "token-1".equals(server.deviceToken(user)));
        assertTrue(Renbedor.isRegisterToGCM());
    }

    @Test
    public void unregisteringClearsTheTokenOnDeviceAndServer() throws Exception {
        String user = registerWithPushEnabled();
        answer("registration_id", "token-2");
        waitFor("token on server", () -> "token-2".equals(server.deviceToken(user)));

        Renbedor.unRegisterFromGCM();
        assertEquals(LiPushManager.ACTION_UNREGISTER, nextService().getAction());
        answer("unregistered", "true");

        waitFor("token cleared on server", () -> server.deviceToken(user) == null);
        assertFalse(Renbedor.isRegisterToGCM());
    }

    @Test
    public void registrationErrorIsLoggedAndStoresNoToken() throws Exception {
        String user = registerWithPushEnabled();
        ShadowLog.clear();

        answer("error", "SERVICE_NOT_AVAILABLE");
        // Lets any request set off by the error finish, so the null token below isn't just a
        // request still in flight.
        drainRequests();

        assertFalse(Renbedor.isRegisterToGCM());
        assertNull(server.deviceToken(user));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == android.util.Log.ERROR
                && log.msg.contains("SERVICE_NOT_AVAILABLE")));
    }

    @Test
    public void noRegistrationAtInitWhenPushDisabledOrATokenIsStored() throws Exception {
        LiConfig.GoogleGCM = "sender-42";
        initializeAndWaitForPushDecision();
        // Push is off here, so init starts no register service, yet registerToGCM below still
        // starts one when called directly.
        assertNull(shadowOf(app).getNextStartedService());

        Renbedor.registerToGCM();
        assertEquals(LiPushManager.ACTION_REGISTER, nextService().getAction());
        answer("registration_id", "token-3");
        drainRequests();
        Renbedor.onDestroy();
        // A token is now stored, so even with push turned on, init skips registration and the flag
        // stays set.
        LiConfig.EnablePush = true;
        initializeAndWaitForPushDecision();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Renbedor.isRegisterToGCM());
    }
}
