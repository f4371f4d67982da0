/*
 * Keeps, in static fields, the state that SDK initialization fills and that every manager subclass
 * reads: the context, current user, preferences, databases, callbacks and flags. Because the
 * fields are static and inherited, a value set through one manager is seen by all of them.
 * mContext must be set before isOnline, setDeviceSize or LiGeoManager touch it. registerDevice and
 * getAppProfileSetting each report a finished step to the running LiCore round through
 * notifyInitStepFinished.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.User.User;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the SDK's managers: the state that initialization sets and every part reads.
 */
public class LiCoreManager {

    /**
     * Read without a null check by isOnline, setDeviceSize and LiGeoManager, so it has to be set
     * before those are called.
     */
    protected static Context mContext;
    protected static User currentUser;
    protected static ProfileData userProfileData;
    /**
     * One instance, created once and shared by every manager.
     */
    protected static final LiSharedPrefrences sharedPrefrences = new LiSharedPrefrences();
    protected static LiCoreDBmanager datasourceReader;
    protected static LiCoreDBmanager datasourceWriter;
    protected static LiObjRequest.LiCallbackInitialize LiInitCallBack;
    protected static LiCallbackIAPInitialize mLiCallbackIAPInitialize;
    protected static LiFBmanager fbManager;

    protected static String RENBEDOR_APPLICATION_KEY;
    protected static String mSessionUdid;
    protected static String deviceUID;
    protected static String C2DM_ID;
    protected static String localized;

    /**
     * The last connectivity reading; isOnline compares it with the fresh reading to detect a
     * return to online.
     */
    protected static boolean isOnline;
    protected static boolean isIAPenabled;
    protected static boolean isProcessing;
    protected static boolean dbInitialized;
    protected static boolean isIAPsetup;
    protected static boolean RENBEDOR_DEBUG;
    protected static boolean isDevelopmentMode;
    protected static boolean allowInternetConnection;
    protected static boolean isRegistered;
    protected static boolean isInitialized;
    protected static boolean didregister;
    protected static boolean lodaing;
    protected static boolean inEmulator;
    protected static boolean isTablet;
    protected static boolean isFirstSessionForDay;

    /**
     * Listeners told of a logout and of the connection coming back.
     */
    protected static final List<LiInitializerCallbacks.LiCallBackLogout> logoutCallbacks = new CopyOnWriteArrayList<LiInitializerCallbacks.LiCallBackLogout>();

    /**
     * Reads the connectivity into {@link #isOnline}; when it changes back to online, the
     * registered listeners hear {@code onReturnToOnline()}.
     */
    public static boolean isOnline() {
        // The old value is captured before the refresh so that only an offline-to-online change
        // notifies listeners; repeated calls while online stay silent.
        boolean wasOnline = isOnline;
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        isOnline = info != null && info.isConnected();
        if (isOnline && !wasOnline) {
            // The copy-on-write list lets listeners register while this loop runs without a
            // ConcurrentModificationException; a listener added during the loop is not called this
            // time.
            for (LiInitializerCallbacks.LiCallBackLogout listener : logoutCallbacks) {
                listener.onReturnToOnline();
            }
        }
        return isOnline;
    }

    /**
     * Duplicates are not filtered, so a listener added twice hears each return to online twice.
     */
    public static void addLiCallBackLogout(LiInitializerCallbacks.LiCallBackLogout listener) {
        logoutCallbacks.add(listener);
    }

    /**
     * Called when the connection comes back; nothing by default.
     */
    public void onReturnToOnline() {
    }

    /**
     * Loads the user's profile figures kept in the user-profile preferences.
     */
    protected static void loadUserProfileLocaly() {
        // Created lazily and then reused, so later calls reload into the same object.
        if (userProfileData == null) {
            userProfileData = new ProfileData();
        }
        userProfileData.loadDictionary(sharedPrefrences.getAll(LiRequestConst.getUserProfilePrefs()));
    }

    protected static void setDeviceSize() {
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size constants rise from small through normal to large and xlarge, so both
        // large and xlarge screens count as tablets.
        isTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sets {@link #isFirstSessionForDay} when no session was counted yet today.
     */
    protected static void CheckFirstSessionOfADay() {
        Calendar now = Calendar.getInstance();
        // A year y and day-of-year d give y*1000+d; because d never exceeds 366, different days
        // never share a value.
        long today = now.get(Calendar.YEAR) * 1000L + now.get(Calendar.DAY_OF_YEAR);
        isFirstSessionForDay = today != sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpLastSessionDay(), LiRequestConst.getPrefsName());
        // Today is stored at once, so a second call on the same day sets the flag to false; this
        // must run once per session for the flag to mean anything.
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpLastSessionDay(), today, LiRequestConst.getPrefsName());
    }

    /**
     * Registers this device with the server; the answer sets the current user.
     *
     * @param async      send without waiting for the answer
     * @param notifyInit count a successful registration as a finished step of initialization
     */
    protected static LiRequestConst.LiObjResponse registerDevice(boolean async, boolean notifyInit) throws LiErrorHandler {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("Device");
        request.setAction(LiRequestConst.RequestAction.REGISTER_DEVICE);
        request.addParametersArrayValue(LiRequestConst.getSpIsTablet(), isTablet);
        request.addParametersArrayValue(LiRequestConst.getSpLocalizedLang(), localized);
        // The asynchronous path returns null and skips all of the success bookkeeping below, so
        // callers must handle a null response.
        if (async) {
            request.startASync();
            return null;
        }
        LiRequestConst.LiObjResponse response = request.startSync();
        // Only RESPONSE_OK updates the flags; any other type is returned as is, without throwing
        // and with the flags left unchanged.
        if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_OK) {
            // Persisted so the registration is still known in later launches.
            sharedPrefrences.putBoolValueToSharedPref(LiRequestConst.getSpDeviceDidRegistered(), true);
            sharedPrefrences.putBoolValueToSharedPref(LiRequestConst.isNotFirstRegistration(), true);
            didregister = true;
            isRegistered = true;
            isInitialized = true;
            // Counts the step only if both the request succeeded and the caller asked for it.
            if (notifyInit) {
                notifyInitStepFinished();
            }
        }
        return response;
    }

    /**
     * Fetches the profile thresholds that classify the user's spending and usage.
     */
    protected static void getAppProfileSetting() throws LiErrorHandler {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("ProfileSettings");
        request.setAction(LiRequestConst.RequestAction.GET_PROFILE_SETTINGS);
        request.setGet(LiRequestConst.QueryKind.FULL);
        LiRequestConst.LiObjResponse response = request.startSync();
        // A non-OK answer is thrown with the server's message, and the initialization step is then
        // never counted.
        if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_OK) {
            throw new LiErrorHandler(response.LiRespType, response.Message);
        }
        notifyInitStepFinished();
    }

    /**
     * Counts one finished step of the running initialization round.
     */
    protected static void notifyInitStepFinished() {
        // With no running round, LiCore.manager is null and the step is silently ignored.
        LiCore core = LiCore.manager;
        if (core != null) {
            core.doWhenFinished();
        }
    }

    public static boolean isRegisteredToGCM() {
        // Any stored token counts, whatever its content; only a missing one reads as unregistered.
        return sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken()) != null;
    }
}
