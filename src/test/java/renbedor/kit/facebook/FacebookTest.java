/*
 * Tests Facebook login, friends lookup, logout and activity-result routing by sending
 * LiObjFacebookRequest objects through Renbedor and checking what their callbacks report. Each
 * test sets LiConfig.EnableFacebook before calling the base class's initialize; only the first
 * test begins without it. Callbacks append one string per call, "login <UserID>" or "error
 * <type>", to the shared heard list, and the tests compare that list with the exact sequence they
 * expect. The login helper clears heard, starts a login, and waits for the first callback. It then
 * checks that this callback names the user Renbedor now reports as current, and returns that ID
 * for later requests and assertions.
 */
package renbedor.kit.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import renbedor.SdkTestBase;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiJson.LiJSONArray;

public class FacebookTest extends SdkTestBase {

    /**
     * Every callback in this class writes here, and the tests compare the whole list, so it must
     * be cleared before each request whose answers are checked. It is synchronized so a callback
     * on another thread can add to it safely.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private final LiFacebookResponse.LiFacebookResponseLogin loginCallback = new LiFacebookResponse.LiFacebookResponseLogin() {
        @Override
        public void onFBError(LiErrorHandler error) {
            heard.add("error " + error.getErrorType());
        }

        @Override
        public void onFBLogin(User user) {
            heard.add("login " + user.getUserID());
        }
    };

    /**
     * Robolectric builds the Activity and runs it through setup, so each call gives a new activity
     * that has already gone through its lifecycle start.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The callback is typed Object so that both the login and the friends callback interfaces can
     * be passed in. The class name is always "Facebook".
     */
    private static LiObjFacebookRequest request(RequestAction action, Object callback) {
        LiObjFacebookRequest request = new LiObjFacebookRequest();
        request.setAction(action);
        request.setClassName("Facebook");
        request.setCallback(callback);
        return request;
    }

    /**
     * Fails the test unless the first callback is a login for the user Renbedor now reports as
     * current. An error callback therefore fails with its type visible in the assertion message.
     */
    private String login(Activity activity, Fragment fragment) throws Exception {
        heard.clear();
        request(RequestAction.LOGIN_WITH_FB, loginCallback).startFacebookRequest(activity, fragment);
        waitFor("login", () -> !heard.isEmpty());
        assertEquals("login " + Renbedor.getRenbedorUserID(), heard.get(0));
        return Renbedor.getRenbedorUserID();
    }

    @Test
    public void requestsThatCannotRunTellTheCallbackWhy() throws Exception {
        // Facebook is not enabled yet, so login is refused with CONFIGURATION_ERROR. No waitFor is
        // used, so the error must reach the callback before startFacebookRequest returns.
        initialize();
        request(RequestAction.LOGIN_WITH_FB, loginCallback).startFacebookRequest(activity());
        assertEquals(Collections.singletonList("error CONFIGURATION_ERROR"), heard);

        // Renbedor is torn down and the base class's events are cleared so that initialize can run
        // again, this time with Facebook enabled.
        Renbedor.onDestroy();
        events.clear();
        LiConfig.EnableFacebook = true;
        initialize();
        heard.clear();
        // Passing neither an activity nor a fragment is refused with INPUT_VALUES_ERROR.
        request(RequestAction.LOGIN_WITH_FB, loginCallback).startFacebookRequest(null, null);
        assertEquals(Collections.singletonList("error INPUT_VALUES_ERROR"), heard);

        heard.clear();
        // Robolectric's ConnectivityManager shadow is given no active network, and isOnline is
        // queried before the login. With no network, the login must fail with COMMUNICATION_ERROR
        // and must leave no active Facebook session behind.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Renbedor.isOnline();
        request(RequestAction.LOGIN_WITH_FB, loginCallback).startFacebookRequest(activity());
        assertEquals(Collections.singletonList("error COMMUNICATION_ERROR"), heard);
        assertNull(Session.getActiveSession());
    }

    @Test
    public void loginWithActivityOrFragmentMakesTheFacebookUserCurrentAndSplitsTheSession() throws Exception {
        LiConfig.EnableFacebook = true;
        initialize();
        String guest = Renbedor.getRenbedorUserID();
        // Starts a session for the guest before logging in. The wait below expects the guest to be
        // credited with one session after the Facebook user replaces the guest.
        LiSessionManager.sessionStart(app, null);

        String byActivity = login(activity(), null);
        assertNotEquals(guest, byActivity);
        assertTrue(server.user(byActivity).getBoolean("UserIsRegisteredFacebook"));
        assertTrue(Renbedor.isCurrentUserRegistered());
        waitFor("the guest's session analytics", () -> server.analytics(guest).getLong("Sessions") == 1);

        // The second login gets another user because each opening of a Session issues a new random
        // access token.
        String byFragment = login(null, new Fragment());
        assertNotEquals(byActivity, byFragment);
    }

    @Test
    public void friendsAreTheOtherFacebookUsers() throws Exception {
        LiConfig.EnableFacebook = true;
        initialize();
        // The friends request runs as the second user, so that user's own ID must be missing from
        // the list while the first user's ID is present.
        String first = login(activity(), null);
        String second = login(activity(), null);
        // A one-element array lets the anonymous callback hand the friends list back to the test.
        final LiJSONArray[] answer = new LiJSONArray[1];
        request(RequestAction.GET_FACEBOOK_FRIENDS, new LiFacebookResponse.LiFacebookResponseGetFriends() {
            @Override
            public void onFBError(LiErrorHandler error) {
                heard.add("error " + error.getErrorType());
            }

            @Override
            public void onFBFriends(LiJSONArray friends) {
                answer[0] = friends;
            }
        }).startFacebookRequest(activity());
        waitFor("friends", () -> answer[0] != null);

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < answer[0].length(); i++) {
            ids.add(answer[0].getJSONObject(i).getString("UserID"));
        }
        assertTrue(ids.contains(first));
        assertFalse(ids.contains(second));
    }

    @Test
    public void logoutClosesTheFacebookSessionAndClearsItsToken() throws Exception {
        LiConfig.EnableFacebook = true;
        initialize();
        login(activity(), null);
        LiObjRequest logout = new LiObjRequest();
        logout.setAction(RequestAction.LOGOUT_USER);
        logout.setClassName("User");
        // startSync is used so the Session checks below can run as soon as it returns.
        logout.startSync();

        assertTrue(Session.getActiveSession().isClosed());
        assertNull(Session.getActiveSession().getAccessToken());
    }

    @Test
    public void onlyTheLoginResultReachesTheSessionAndACancelFailsTheLogin() throws Exception {
        LiConfig.EnableFacebook = true;
        initialize();
        Activity activity = activity();
        // with no Facebook session, another request code must not be handed on
        Renbedor.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
        String user = login(activity, null);

        // 64206 equals Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE (0xface). A cancelled result with
        // that code closes the session as CLOSED_LOGIN_FAILED, so the callback's FACEBOOK_FAILED
        // error is added after the earlier login line.
        Renbedor.onActivityResult(activity, 64206, Activity.RESULT_CANCELED, null);
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(Arrays.asList("login " + user, "error FACEBOOK_FAILED"), heard);
    }
}
