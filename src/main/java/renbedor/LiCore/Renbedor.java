package renbedor.LiCore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.util.UUID;

/**
 * The Class Renbedor.
 */
public final class Renbedor extends LiCoreManager {

    public enum LiSpendingProfile {
        None,
        Zombie,
        Tourist,
        TaxPayer,
        Rockefeller


    }

    public enum LiUsageProfile {
        None,
        Civilan,
        Private,
        Sergeant,
        General


    }

    /**
     * userProfileData is replaced with a new ProfileData on the profile-loading thread that starts
     * during initialization. Read it only after that thread has run.
     */
    public static LiSpendingProfile getUserSpendingProfile() {
        return userProfileData.ProfileDataSpendProfile;
    }

    public static LiUsageProfile getUserUsageProfile() {
        return userProfileData.ProfileDataUseProfile;
    }

    //region Public Manager Getters & Setters


    

	/**
     * Gets the device uid.
     *
     * @return the device uid
     */
    public static String getDeviceUID() {
        return deviceUID;
    }

    /**
     * Register action observer.
     *
     * @param liCallbackConflict the callback
     */
    public static void registerActionObserver(LiCallback.LiCallbackConflict liCallbackConflict) {
        LiObjRequest.setConflictCallback(liCallbackConflict);
    }

    /**
     * Gets the application id.
     *
     * @return the application id
     */
    public static String getApplicationID() {

        return LiConfig.getApplicationId();

    }

    /**
     * Sets the finished initialize callbacks.
     *
     * @param callBack the new finished initialize callback
     */
    private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize callBack) {
        LiInitCallBack = callBack;
    }

    /**
     * Gets the current user.
     *
     * @return the current user
     */
    public static User getCurrentUser() {

        // This starts loadCurrentUser for the current ID, then returns whatever currentUser holds
        // at that moment. The returned object can therefore be the one from before the load
        // finishes.
        LiObjRequest.loadCurrentUser(getRenbedorUserID());
        return currentUser;

    }

    /**
     * Gets the renbedor user id.
     *
     * @return the renbedor user id
     */
    public static String getRenbedorUserID() {

        // This dereferences currentUser without a check, so it throws when no user is set. A null
        // UserID comes back as the text "null", not as null.
        return String.valueOf(currentUser.UserID);

    }

    /**
     * Gets the renbedor user name.
     *
     * @return the renbedor user name
     */
    public static String getRenbedorUserName() {

        return currentUser.UserName;

    }
    //endregion

    /**
     * This method must be called from the main activity's onCreate methods to
     * initialized the SDK. In case the device wasn't registered to Renbedor the
     * device will be registered using a uniq Id.
     *
     * @param context  Available activity on which the onCreate method is been applied.
     * @param callback the callback
     */
    public static void initializeRenbedor(Context context, String AppKey, LiObjRequest.LiCallbackInitialize callback) {
        // Same as the four-argument form, with no IAP initialization callback.
        initializeRenbedor(context, AppKey, callback, null);
    }

    /**
     * Initialize renbedor.
     *
     * @param context               the context
     * @param AppKey                the app key
     * @param callback              the callback
     * @param liCallbackIAPInitialize the LiCallbackIAPInitialize Interface
     */
    public static void initializeRenbedor(Context context, String AppKey, LiObjRequest.LiCallbackInitialize callback, LiCallbackIAPInitialize liCallbackIAPInitialize) {


        // The callback is stored before any work starts, so the background init threads and
        // onResume re-initialization all report to the latest callback.
        setFinishedInitializeCallBack(callback);



        // First run goes straight to LiCore. An already initialized SDK takes the else branch and
        // starts a fresh session before re-running initialization.
        if (!isInitialized()) {
            try {
                LiCore.initializeLiCore(context, AppKey, liCallbackIAPInitialize);
            } catch (LiErrorHandler renbedorResp) {

                // Initialization failures reach the caller only through the callback. With a null
                // callback they are silently dropped.
                if (callback != null) {
                    callback.onFailure(renbedorResp);
                }
            }
        } else {
            // Each re-initialization gets a new session id, written to the same preference key the
            // first-run init task uses.
            mSessionUdid = UUID.randomUUID().toString();
            sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getUserProfilePrefs());

            try {
                // initializeLiCore starts the init task only while isProcessing is false. Clearing
                // it here forces a new run even if the flag was left set.
                isProcessing = false;
                LiCore.initializeLiCore(context, AppKey, liCallbackIAPInitialize);
            } catch (LiErrorHandler renbedorResp) {

                if (callback != null) {
                    callback.onFailure(renbedorResp);
                }
            }
        }
    }

    /************************************************************************************
     *
     * Location Services Manager
     *
     ***********************************************************************************/

    /**
     * Gets the location.
     *
     * @param locationCallback the location callback
     */
    public static void getLocation(LiLocationCallback locationCallback) {
        // The geo manager is constructed in LoaderAndConfig only when location services are
        // enabled. Every location method here does nothing when getInstance returns null,
        // including the setters, whose values are then lost.
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.getSingleLocation(locationCallback);
        }
    }

    /**
     * Start automatic location update.
     */
    public static void startAutomaticLocationUpdate() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.startAutomaticUpdates();
        }
    }

    /**
     * Stop automatic location update.
     */
    public static void stopAutomaticLocationUpdate() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.stopAutomaticUpdates();
        }
    }

    /**
     * Update the last single location.
     */
    public static void updateLocation() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.updateSingleLocation();
        }
    }

    /**
     * Sets the location service to use Gps.
     */
    public static void enableGps() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setEnableGps();
        }
    }

    /**
     * Sets the location service to use Network.
     */
    public static void enableNetwork() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setEnableNetwork();
        }
    }

    /**
     * Sets the location service to not use Gps network.
     */

    public static void disableGps() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setDisableGps();
        }
    }

    /**
     * Sets the location service to not use Network network.
     */
    public static void disableNetwork() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setDisableNetwork();
        }
    }


    /**
     * Unregister from location updates.
     */
    public static void unregisterFromLocationUpdates() {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.unregisterFromLocationUpdates();
        }
    }


    /**
     * Sets the location callback to use when location is updated.
     *
     * @param liLocationCallback the location callback
     */
    public static void setLocatoinCallback(LiLocationCallback liLocationCallback) {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setListener(liLocationCallback);
        }
    }

    /**
     * Sets the minimum distance for location update from the current position.
     *
     * @param minDistance the min distance
     */
    public static void setMinimumDistance(float minDistance) {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setmMinDistance(minDistance);
        }
    }

    /**
     * Sets the minimum time for location update.
     *
     * @param minTime the min time
     */
    public static void setMinimumTime(long minTime) {
        LiGeoManager manager = LiGeoManager.getInstance();
        if (manager != null) {
            manager.setmMinTimeUpdate(minTime);
        }
    }

    /************************************************************************************
     *
     * Base Manager
     *
     ***********************************************************************************/

    /**
     * Checks if is SDK initialized.
     *
     * @return true, if is initialized
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Checks if is register to gcm.
     *
     * @return true, if is register to gcm
     */
    public static boolean isRegisterToGCM() {
        // getLiCore creates a new LiCore instance if none exists, for example after onDestroy has
        // cleared it.
        return LiCore.getLiCore().isRegisteredToGCM();
    }

    /**
     * Register to gcm.
     */
    public static void registerToGCM() {
        // The sender id comes from LiConfig.
        LiPushManager.RegisterToGCM(LiConfig.getGoogleGCM());
    }

    /**
     * Un register from gcm.
     */
    public static void unRegisterFromGCM() {
        LiPushManager.UnRegisterToGCM();
    }


    /************************************************************************************
     *
     * Activity Life Cycle
     *
     ***********************************************************************************/

    /**
     * On pause.
     */
    public static void onPause() {
        LiCore.onPause();

    }

    /**
     * On stop.
     */
    public static void onStop() {
        LiCore.onStop();

    }

    /**
     * On resume.
     *
     * @param context the context
     */
    public static void onResume(Context context) {
        // If the SDK is not initialized, for example after onDestroy, this re-initializes it with
        // the last stored init callback.
        LiCore.onResume(context);

    }

    /**
     * On destroy.
     */
    public static void onDestroy() {
        // Closes the database connections, clears the initialized and processing flags, and drops
        // the LiCore singleton.
        LiCore.onDestroy();

    }

    /**
     * On start.
     *
     * @param context the context
     */
    public static void onStart(Context context) {
        LiCore.onStart(context);

    }

    /**
     * On activity result.
     *
     * @param activity    the activity
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the result intent
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Only results for the Facebook request code are forwarded
        if (requestCode == LiFBmanager.FACEBOOK) {
            LiFBmanager.onActivityResult(activity, requestCode, resultCode, data);
        }

    }

    public static boolean isCurrentUserRegistered() {
        // True for either a regular or a Facebook registration. Throws when currentUser is null.
        return (currentUser.UserIsRegistered || currentUser.UserIsRegisteredFacebook);
    }
}
