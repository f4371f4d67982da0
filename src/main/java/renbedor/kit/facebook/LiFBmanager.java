/*
 * Provides a single lazily created manager that ties Facebook sessions to the app's logout flow.
 * When Facebook is enabled in the config, construction registers it as a logout listener, so a
 * user logout for a Facebook-registered user closes the active session and clears its token. A
 * static hook passes activity results to the active session so a login that leaves the app can
 * finish.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.facebook.Session;

public class LiFBmanager extends LiCoreManager implements LiInitializerCallbacks.LiCallBackLogout {
	private static LiFBmanager instance;
	private String TAG = LiFBmanager.class.getSimpleName();
	static LiFBmanager mLiFBmanager;
	public static final int FACEBOOK = 0xFACE;
	protected String[] permission;

	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static LiFBmanager getInstance() {
		if (instance == null) {
			instance = new LiFBmanager();
		}

		return instance;
	}

	private LiFBmanager() {
		// The logout listener is registered only here, so with Facebook disabled this manager
		// never reacts to logouts.
		if (LiConfig.isFacebookEnabled()) {
			addLiCallBackLogout(this);
		} else {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook");
		}
	}

	@Override
	public void onLogout(LiRequestConst.RequestAction action) {
		if (currentUser.UserIsRegisteredFacebook) {
			if (action == LiRequestConst.RequestAction.LOGOUT_USER) {
				Session session = Session.getActiveSession();
				if (session == null) {
					// With no active session, one is opened from the stored context so there is a
					// session whose token can be cleared.
					session = Session.openActiveSession(mContext);
				}
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			}
		}
	}

	/**
	 * Passes a login activity's result to the active session so it can move on to an opened or
	 * failed state.
	 */
	public static synchronized void onActivityResult(final Activity act, final int requestCode, final int resultCode, final Intent data) {
		LiLogger.logInfo("onActivityResult", "onActivityResult");
		Session.getActiveSession().onActivityResult(act, requestCode, resultCode, data);
	}

}
