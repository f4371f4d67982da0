/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here. A Session opened for
 * read gets a new access token at once and tells its StatusCallback OPENED; a login result
 * other than RESULT_OK handed to onActivityResult closes it with an error (CLOSED_LOGIN_FAILED).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private StatusCallback callback;

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * @return a new active session; it holds no cached token, so it stays unopened
     */
    public static Session openActiveSession(Context context) {
        Session session = new Session(context);
        setActiveSession(session);
        return session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI) {
        return openActive(allowLoginUI);
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI) {
        return openActive(allowLoginUI);
    }

    private static Session openActive(boolean allowLoginUI) {
        Session session = new Session(null);
        setActiveSession(session);
        if (allowLoginUI) {
            session.openForRead(null);
        }
        return session;
    }

    /**
     * Unlike the Facebook SDK, where opening starts the login screen and passes through OPENING,
     * this stub at once grants a random token and reports OPENED.
     */
    public void openForRead(OpenRequest request) {
        if (request != null) {
            callback = request.callback;
        }
        accessToken = UUID.randomUUID().toString();
        setState(SessionState.OPENED, null);
    }

    /**
     * Finishes a login: any result but RESULT_OK closes the session with an error.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            accessToken = null;
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook login failed"));
        }
        return true;
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void close() {
        setState(SessionState.CLOSED, null);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        close();
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This stub ignores the application ID, which the SDK keeps for the session it builds.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
