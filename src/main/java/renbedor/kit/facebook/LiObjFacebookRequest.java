/*
 * Runs a backend request that needs a Facebook access token, either logging in with Facebook or
 * fetching Facebook friends. startFacebookRequest first checks the config, the caller's activity
 * or fragment, and connectivity, and reports each failure through the typed error callback. For
 * login it replaces the active session and opens it for read, and the SDK then reports state
 * changes to call(). Once a session is open, makeRequest adds the token as a parameter and starts
 * the inherited async request. The friends action uses the active session's token directly.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.support.v4.app.Fragment;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.facebook.LoggingBehaviors;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

public class LiObjFacebookRequest extends LiObjRequest implements Session.StatusCallback, LiInitializerCallbacks.LiCallBackLogout {
	String TAG = "LiObjFacebookRequest";
	String ClassName = "";

	public void startFacebookRequest(Activity activity) {
		startFacebookRequest(activity, null);
	}

	public void startFacebookRequest(Fragment fragment) {
		startFacebookRequest(null, fragment);
	}

	public void startFacebookRequest(Activity activity, Fragment fragment) {

		// fbManager is null when the Facebook kit was not set up. Errors reach only the login or
		// friends callback types; any other callback gets no report.
		if (LiCoreManager.fbManager == null || !LiConfig.isFacebookEnabled()) {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
			LiErrorHandler error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, "To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
			if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
				((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(error);
			} else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
				((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(error);
			}
			return;
		}

		if (activity == null && fragment == null) {
			if (callback != null) {

				if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
					((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, " Must supply Activity Or Fragment "));
				} else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
					((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, " Must supply Activity Or Fragment "));
				}

			}

			return;
		}

		// isOnline is inherited request state; with no connection the request is never sent.
		if (!isOnline) {
			if (callback != null) {
				LiErrorHandler error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
					((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(error);
				} else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
					((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(error);
				}
			}

			return;
		}



		Session session;
		// Only the two Facebook actions are handled; any other action returns without doing
		// anything.
		switch (Action) {

		case LOGIN_WITH_FB:
			handleLogin(activity, fragment);
			break;

		case GET_FACEBOOK_FRIENDS:
			session = Session.getActiveSession();
			if (session == null) {
				// A key that still begins with the placeholder text opens the session without an
				// explicit application id. Otherwise a session with the configured id is built and
				// made active, but it is not opened here.
				if (LiConfig.getFbApplicationKey().startsWith("<FB_APPLICATION_KEY>")) {
					session = Session.openActiveSession(activity);
				} else {
					session = new Session.Builder(activity).setApplicationId(LiConfig.getFbApplicationKey()).build();
					Session.setActiveSession(session);
				}
			}
			makeRequest(session.getAccessToken());
			break;
		default:
			break;
		}
	}

	/**
	 * Any active session is closed first, so each login starts from a new session instead of
	 * reusing an old one.
	 */
	private void handleLogin(Activity activity, Fragment fragment) {
		if (LiConfig.isFacebookEnabled()) {
			// Raw responses are added to SDK logging on every login call.
			Settings.addLoggingBehavior(LoggingBehaviors.INCLUDE_RAW_RESPONSES);
			Session session = Session.getActiveSession();
			if (session != null) {
				session.close();
			}
			if (LiConfig.getFbApplicationKey().startsWith("<FB_APPLICATION_KEY>")) {
				session = new Session(mContext);
			} else {
				session = new Session.Builder(mContext).setApplicationId(LiConfig.getFbApplicationKey()).build();
			}
			Session.setActiveSession(session);

			// When both an activity and a fragment are given, the activity is used.
			if (activity != null) {
				handleActivityLogin(activity, session);
			} else {
				handleFragmentLogin(fragment, session);
			}

		} else {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook");
		}
	}

	private void handleFragmentLogin(Fragment fragment, Session session) {

		// A newly built session is neither opened nor closed, so the normal path sends an
		// open-for-read request with this object as the status callback.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(fragment);

			request.setCallback(this);
			session.openForRead(request);
		} else {
			Session.openActiveSession(mContext, fragment, true);
		}

	}

	private void handleActivityLogin(Activity activity, Session session) {

		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setCallback(this);
			session.openForRead(request);
		} else {
			// CREATED_TOKEN_LOADED means a cached token is present, so the request runs at once
			// without opening the session.
			if (session.isOpened() || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				makeRequest(session.getAccessToken());
			} else {
				Session.openActiveSession(activity, true);
			}

		}

	}

	/**
	 * The token is sent under the parameter name FacebookAccessToken. If adding it or starting the
	 * request fails, the error is only printed and no callback is told.
	 */
	protected void makeRequest(String fbAccessToken) {

		LiLogger.logInfo(TAG, "Received Token, Running Request");
		try {
			addParametersArrayValue("FacebookAccessToken", fbAccessToken);
			startASync();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}

	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		LiLogger.logInfo(TAG, "Fb StatusCallback " + state.toString());
		// Both open states run the request, so a token refresh after opening sends it again.
		switch (state) {
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			makeRequest(session.getAccessToken());
			break;
		// A close with no exception, such as a normal logout, reports nothing.
		case CLOSED:
			if (exception != null) {
				if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
					((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				} else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
					((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				}
			}
			break;
		// A failed login is reported only when the SDK supplies an exception.
		case CLOSED_LOGIN_FAILED:
			if (exception != null) {
				if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
					((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				} else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
					((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				}
			}

			break;

		}

	}

	@Override
	public void onLogout(LiRequestConst.RequestAction action) {
		// Clears the stored Facebook token on a user logout, but only for users registered through
		// Facebook.
		if (currentUser.UserIsRegisteredFacebook) {
			if (action == LiRequestConst.RequestAction.LOGOUT_USER) {
				Session session = Session.getActiveSession();
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			}
		}

	}
}
