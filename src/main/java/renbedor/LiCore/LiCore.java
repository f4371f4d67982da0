/*
 * Runs the SDK start-up sequence and keeps the shared state it produces in the static fields
 * inherited from LiCoreManager. initializeLiCore stores the application context, app key and IAP
 * callback, checks the signed preferences and reads the first-registration flag, then startInit
 * launches HttpReqAsync. Its background step loads configuration, which starts a profile-loading
 * thread, and opens the database. It then starts a profile-settings thread, waits for the
 * profile-loading thread, and starts the device-registration and IAP threads. doWhenFinished
 * counts finished tasks; the second one triggers completion, a callback through the Handler,
 * inventory loading and push registration. isProcessing guards against a second concurrent init,
 * and onDestroy resets it.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import renbedor.LiCore.Udid.OpenUDID_manager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.LiIAPmanagerInterface;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.User.User;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * the main LiCore class of type {@link LiCoreManager}
 */
final class LiCore extends LiCoreManager implements
        IFinishedTherad {

    /**
     * Log tag prefix, also concatenated with suffixes such as "INITIALIZE" to form compound tags.
     */
    private static final String TAG = "LiCore: ";


    /**
     * Async task that loads the configuration, initializes the database and
     * starts the profile settings, device registration and IAP threads.
     */

    static class HttpReqAsync extends AsyncTask<Object, Integer, String> {

        /**
         * Private, so instances are created only inside LiCore, for example by startInit.
         */
        private HttpReqAsync() {

        }

        @Override
        protected void onPreExecute() {


        }

        public void httpReqAsync() {

            // Executes a fresh instance rather than this one, so the receiver only acts as a
            // launcher; an AsyncTask instance may be executed once only.
            new LiCore.HttpReqAsync().execute("");


        }

        @Override
        protected String doInBackground(Object... urls) {

            // The return value is discarded; registerNewUdid later checks the isOnline flag before
            // contacting the server.
            isOnline();
            try {
                // A configuration failure is reported to the init callback but does not stop the
                // rest of this method, so the database and worker threads are still set up.
                manager.LoaderAndConfig();
            } catch (LiErrorHandler renbedorResp) {
                if (LiCore.LiInitCallBack != null) {
                    LiCore.LiInitCallBack.onFailure(renbedorResp);
                }
            }

            // New session id per init run, stored under the same key used by Renbedor
            // re-initialization.
            mSessionUdid = UUID.randomUUID().toString();
            sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getUserProfilePrefs());


            // fbManager is left null when Facebook is disabled, so code using it must handle null.
            if (LiConfig.isFacebookEnabled()) {
                fbManager = LiFBmanager.getInstance(); // initilize device for facebook.

            } else {
                fbManager = null;
                LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
            }


            // CreateDB must run before the two open calls, which dereference the reader and writer
            // fields it sets; dbInitialized is raised only after both connections are open.
            LiLogger.logInfo(TAG + "initialize LiCore SqliteDB", "Initialize DB");
            manager.CreateDB();
            manager.openDBWritable();
            manager.openDBreadable();
            dbInitialized = true;
            Thread tRegDevice;
            Thread tLoadIAP;


            Runnable runnableIAP = new Runnable() {
                @Override
                public void run() {

                    // The flag is raised before initialize is called, so it is already true while
                    // IAP set-up is still running.
                    isIAPsetup = true;
                    LiIAPmanagerInterface.getInstance().initialize(LiCoreManager.mContext, mLiCallbackIAPInitialize);
                }
            };


            // A registration error is printed and forwarded to the init callback; nothing retries
            // it from here.
            Runnable runnableDevice = new Runnable() {

                @Override
                public void run() {
                    try {
                        createUDIDAndRegister();
                    } catch (LiErrorHandler e) {
                        e.printStackTrace();

                        if (LiCore.LiInitCallBack != null) {
                            LiCore.LiInitCallBack.onFailure(e);
                        }
                    }

                }
            };

            // A profile-settings failure is reported to the callback; the device and IAP threads
            // still start.
            Runnable runnableProfileSetting = new Runnable() {

                @Override
                public void run() {
                    try {
                        manager.getAppProfileSetting();
                    } catch (LiErrorHandler e) {

                        if (LiCore.LiInitCallBack != null) {
                            LiCore.LiInitCallBack.onFailure(e);
                        }
                    }

                }
            };


            // This thread is never joined, so it runs concurrently with registration and IAP
            // set-up.
            Thread tgetProfileSettings = new Thread(runnableProfileSetting);
            tgetProfileSettings.start();


            try {
                // Waits for the profile-loading thread started in LoaderAndConfig, so local
                // profile data, locale and the tablet flag are stored before registration and IAP
                // begin.
                if (tLoadProfile != null && tLoadProfile.isAlive())
                    tLoadProfile.join();


                tRegDevice = new Thread(runnableDevice);
                tLoadIAP = new Thread(runnableIAP);
                tRegDevice.start();
                tLoadIAP.start();
            } catch (InterruptedException e) {
                // If the join is interrupted, neither the registration thread nor the IAP thread
                // is started in this run.
                LiLogger.logWarning(TAG, "Error " + "InterruptedException " + e.getMessage());
            }


            // The result is not used; onPostExecute is empty.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {


        }


    }

    /**
     * True while the device has not completed its first registration.
     */
    static boolean FirstRegister = true;
    /**
     * Set by LoaderAndConfig and joined by doInBackground; it holds the most recent
     * profile-loading thread.
     */
    private static Thread tLoadProfile;

    /**
     * Singleton instance.
     */
    public static LiCore manager = null;

    /**
     * Returns false and stores nothing while no LiCore instance exists. Otherwise it sets the user
     * shared by all LiCoreManager subclasses.
     */
    public static boolean setCurrentUser(User currentUser) {

        if (manager == null) {
            return false;
        } else {
            LiCoreManager.currentUser = currentUser;
            return true;
        }

    }

    /**
     * Reset to 0 by startInit and incremented by doWhenFinished; completion logic fires only when
     * it reaches exactly 2.
     */
    private static int counterFinishedTThreadTasks = 0;


    /**
     * Instantiates a new LiCore instance Manager.
     */
    public LiCore() {


        // Does nothing on either branch; all state lives in static fields.
        if (mContext == null)
            return;


    }

    public static Context getContext() {

        return mContext;
    }


    /**
     * Singltone getter of LiCore Instance.
     *
     * @return accessor to the Singltone
     */
    protected static LiCore getLiCore() {
        // Lazily creates the singleton on first use. onDestroy sets manager back to null, so the
        // next call builds a new instance. The framework version is logged as the literal 2.
        if (manager == null) {
            manager = new LiCore();
            LiLogger.log("INITIALIZE", "************************         Created LiCore        ************************");
            LiLogger.log("Versions", "Framework version = " + String.valueOf(2));
            LiLogger.log("Versions", "    SDK version   = " + String.valueOf(LiConfig.getSDKVersion()));


        }
        return manager;
    }

    /**
     * initializes the renbedor services.
     *
     * @param context - Activity context
     * @throws LiErrorHandler the application responce exception
     */
    protected static void initializeLiCore(Context context, String AppKey, LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
        // Keeps the application context rather than the activity, so the stored reference is not
        // tied to an activity's lifetime; context must not be null.
        mContext = context.getApplicationContext();
        manager = getLiCore();


        RENBEDOR_APPLICATION_KEY = AppKey;
        mLiCallbackIAPInitialize = liCallbackIAPInitialize;


// Verify Shared Prefrences are True

        if (!sharedPrefrences.verifySignSharedPref(LiRequestConst.getPrefsName())) {

            // Only a warning is logged here; initialization continues either way.
            LiLogger.logWarning("LiCore:  initializeLiCore", " files tempared, User data cleared");
        }

        // Check first Registration

        FirstRegister = !sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration());

        // Turn on Strict Mode where the API level supports it

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            // FROYO is API level 8, so strict mode is turned on for every API level from 8 upward.
            LiUtility.turnOnStrictMode();

            Log.d(LiCore.TAG, "Strict Mode On");

        } else {
            Log.d(LiCore.TAG, "Strict Mode Off");
        }

        // Read here once and used later by notifyInitComplete and doWhenFinished to decide on
        // caching and inventory loading.
        isIAPenabled = LiConfig.isIAPEnabled();
        if (isIAPenabled) {
            // The returned instance is discarded; the call only makes sure the IAP manager exists
            // before the IAP thread uses it.
            LiIAPmanagerInterface.getInstance();
        }
        // Prevents a second init task while one is running. Renbedor re-initialization clears
        // isProcessing to get past this check.
        if (!isProcessing) {
            // startInit raises isProcessing itself, so a second call made while a run is active
            // skips this branch.
            startInit();

        }


    }

    /**
     * Loads and configuration.
     *
     * @throws LiErrorHandler
     */
    protected void LoaderAndConfig() throws LiErrorHandler {
        LiLogger.logDebug("LiCore:  LoaderAndConfig", "LOADING CONFIGURATION FILE");

        // Warns when the configured SDK version is below 2.0, for example 1.5.
        if (2.0 > LiConfig.getSDKVersion()) {
            LiLogger.logWarning("LiCore: Warning", "SDK Version is not updated");
        }

        // Warns when the configured framework version is above 2.0.
        if (LiConfig.getFrameworkVersion() > 2.0) {
            LiLogger.logWarning("LiCore: Warning", "Framework is not updated");
        }
        if (LiConfig.isRenbedorDebugEnabled()) {
            // RENBEDOR_DEBUG is only ever set to true in this class; disabling debug in the config
            // does not clear a previously set value.
            RENBEDOR_DEBUG = true;
            LiLogger.logDebug("LiCore:  Renbedor Debug", "Debug mode: ON ");
        } else {
            LiLogger.log("LiCore: Renbedor Debug", "Debug mode: OFF ");

        }


        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // Load the locally stored user profile data
                userProfileData = new ProfileData();
                loadUserProfileLocaly();
                LoadLocalizedAndIsTablet();


            }
        };

        // Stored in the static field so doInBackground can join it before starting registration.
        tLoadProfile = new Thread(runnable);
        tLoadProfile.start();


        try {


            Class[] params = {};
            Object[] paramsObj = {};


            // Reads the static DevelopmentMode field by reflection; getBoolean(null) works only
            // because the field is static. If the class or field is missing, the exception is
            // swallowed and the previous development-mode value stays.
            Class<?> c = Class.forName("com.renbedor.RenbedorManager.LiConfig");

            Field field = c.getDeclaredField("DevelopmentMode");
            field.setAccessible(true);
            setDevelopmentMode(field.getBoolean(null));
            Method method = c.getDeclaredMethod("isDevelopmentMode", params);

            // Invokes isDevelopmentMode and discards its result; failures here are only printed.
            method.invoke(c, paramsObj);


        } catch (NoSuchFieldException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException e1) {


        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        LiLogger.logDebug("Renbedor Development Mode", Boolean.toString(isDevelopmentMode()));


        LiLogger.logDebug(TAG + "INITIALIZE", "REGISTRATING DEVICE");

        // A missing location permission is tolerated with a warning. Any other location error is
        // rethrown, which ends this method before the internet-permission check; doInBackground
        // catches it.
        if (LiConfig.isLocationServiceEnabled()) {
            LiLogger.logInfo(TAG + "INITIALIZE", "************************      STARTING LOCATION      ************************");
            try {
                new LiGeoManager(null);
            } catch (LiErrorHandler errorManager) {
                if (errorManager.getErrorType() == LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION) {
                    LiLogger.logWarning("LiCore: GeoManager", "Geo Manager Not Started");
                } else {
                    throw errorManager;
                }
            }

        } else {
            LiLogger.logInfo(TAG + "INITIALIZE", "Location Services not available");
        }


        LiLogger.logInfo("LiCore:  INITIALIZE", "************************      STARTING SERVICE      ************************");


        // Check Internet Permission

        if (mContext.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED) {
            // allowInternetConnection is only ever set to true here, so a missing permission
            // leaves its earlier value unchanged.
            setAllowInternetConnection(true);
        }

    }


    /**
     * Returns an empty string when no user is set, unlike Renbedor.getRenbedorUserID, which
     * throws.
     */
    protected String getRenbedorUserID() {

        if (currentUser != null) {
            return currentUser.getUserID();

        } else {

            return "";
        }

    }

    /**
     * Requires currentUser to be non-null, since it is dereferenced without a check.
     */
    protected void setRenbedorUserID(String renbedorUserID) {
        currentUser.UserID = renbedorUserID;
    }

    protected void setRenbedorUserName(String renbedorUserName) {


        if (currentUser != null) {
            currentUser.UserName = renbedorUserName;
        }

        // The name has already been stored above, so this check only adds a warning when the
        // service has no context.
        if (mContext == null) {

            LiLogger.logWarning("LiCore: Renbedor service wasn't initialized", "use: SDKmanager.initialize(this)");
            return;
        }

    }

    /**
     * Starts the asynchronous initialization.
     */
    public static void startInit() throws LiErrorHandler {
        // isProcessing is raised before the task starts, so initializeLiCore will not start a
        // second run. The counter is reset so that exactly two finished tasks of this run trigger
        // completion.
        isProcessing = true;
        counterFinishedTThreadTasks = 0;
        LiLogger.logDebug(TAG, "Start Init");
        new LiCore.HttpReqAsync().httpReqAsync();
    }

    /**
     * Created when LiCore is first loaded, on that thread's Looper, so completion callbacks run
     * there rather than on a worker thread. The message's what value is ignored.
     */
    static final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            LiLogger.log("INITIALIZE", "**********************      Init Compeleted   	  **********************");
            // LiInitCallBack is not null-checked here; notifyInitComplete sends a message only
            // when the callback is set.
            LiInitCallBack.onCompleteInitialize();

        }
    };

    /**
     * Returns early when no run is in progress, so extra calls after completion do nothing. The
     * completion callback is sent only when the device is registered; an unregistered run ends
     * silently. isProcessing is cleared either way.
     */
    private static void notifyInitComplete() {
        LiLogger.log("INITIALIZE", "**********************      Notify Init Complete  	  **********************");
        if (!isProcessing) {
            return;
        }

        if (isRegistered) {
            if (LiInitCallBack != null) {

                handler.sendEmptyMessage(1);

            }
        }

        isProcessing = false;

        if (isIAPenabled) {

            LiFileCacher.CahcePromotion(true);
            LiFileCacher.CahceIAP(true);
        }


    }

    @Override
    public synchronized void doWhenFinished() {
        counterFinishedTThreadTasks++;
        if (counterFinishedTThreadTasks == 2) {
            notifyInitComplete();
            if (isIAPenabled) {

                LiLogger.log(LiCore.TAG, "load VG Inventory");
                try {
                    // Inventory is fetched only when the device had already registered before this
                    // run, and only when IAP is enabled.
                    if (!FirstRegister)
                        LiIAPmanagerInterface.getCurrentUserInventory();
                } catch (LiErrorHandler errorHandler) {
                    LiLogger.log(LiCore.TAG, errorHandler.getMessage());
                }
            }
            C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
            // Push registration runs on its own thread, and only when push is enabled and no
            // device token is stored yet.
            if (LiConfig.isPushEnabled() && C2DM_ID == null) {
                new Thread(new Runnable() {
                    public void run() {
                        LiLogger.logInfo(LiCore.TAG, "registerToGCM");
                        Renbedor.registerToGCM();
                    }
                }).start();
            } else
                LiLogger.logInfo(LiCore.TAG, "not Running register To GCM");
        }
    }

    /**
     * Handles created an Unique device Id (UDID) if not exists or get the UDID
     * from the local shared preferences data based.
     *
     * @throws LiErrorHandler
     */
    static void createUDIDAndRegister() throws LiErrorHandler {


        // Both the stored UDID and the stored registered flag are needed to skip registration. If
        // either is missing, for example a UDID saved but registration not confirmed, the device
        // registers again.
        String udid = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());


        didregister = sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered());

        CheckFirstSessionOfADay();

        if (udid != null && didregister) {

            // For an already registered device, the user is loaded from the stored user ID and the
            // device is marked registered and initialized without a registration request.
            lodaing = true;
            String userID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
            LiLogger.logDebug(TAG + "createUDIDAndRegister - Users ID", userID);
            LiObjRequest.loadCurrentUser(userID);
            isRegistered = true;
            deviceUID = udid;
            isInitialized = true;


        } else {

            if (inEmulator) {
                // In an emulator a random UUID serves as the device ID; it is stored and
                // registered synchronously on this thread.
                deviceUID = udid = UUID.randomUUID().toString();
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
                registerNewUdid(udid);

            } else {
                // On a device the ID comes asynchronously from OpenUDID_manager, and registration
                // happens inside its callback. isInitialized is not set on either new-device path
                // here.
                OpenUDID_manager.sync(mContext, new OpenUDID_manager.RenbedorUdid() {
                    @Override
                    public void onReceivedUDID(String udid) {
                        deviceUID = udid;
                        sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
                        registerNewUdid(udid);
                    }

                });


            }


        }

    }

    /**
     * Synchronized static, so registrations from the emulator path and the OpenUDID callback
     * cannot overlap. It needs both isOnline and deviceUID. An error response is retried once
     * after 500 ms, and a second error is only logged. isRegistered is cleared first, and this
     * method never sets it back to true.
     */
    private synchronized static void registerNewUdid(String udid) {

        if (isOnline && deviceUID != null) {
            try {
                LiLogger.logDebug(TAG, "Registrating Device with UDID " + udid);
                isRegistered = false;
                LiRequestConst.LiObjResponse response = registerDevice(false, true);
                if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_ERROR) {
                    Thread.sleep(500);
                    response = registerDevice(false, true);
                    if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_ERROR) {
                        LiLogger.logWarning(TAG, "Device couldn't be registered; ");
                    }
                }
            } catch (LiErrorHandler renbedorResponse) {
                LiLogger.logWarning(TAG, "Device couldn't be registered; " + renbedorResponse.getMessage());
            } catch (InterruptedException e) {
                LiLogger.logWarning(TAG, "Device couldn't be registered; " + e.getMessage());
            }
        } else {
            LiLogger.logWarning(TAG, "Can't Register Device, Please retry udid " + deviceUID);
        }
    }

	/* Activity Life Cycle Handler
     */

    /**
     * onPause override activity state
     */
    protected static void onPause() {
        // Only logs; the SDK keeps no per-pause state.
        Log.w(LiCore.TAG, "Renbedor Paused");
    }

    /**
     * onStop override activity state
     */
    public static void onStop() {
        Log.w(LiCore.TAG, "Renbedor Stopped");
    }


    /**
     * onDestroy: override activity state
     */

    protected static void onDestroy() {
        // Closes whichever DB connections are open, then clears isProcessing, isInitialized and
        // the singleton. A later initializeLiCore can therefore start a full run, and the next
        // getLiCore builds a new instance.
        Log.w(LiCore.TAG, "Renbedor Destroy");

        if (LiCore.datasourceWriter != null) {
            if (LiCore.datasourceWriter.isOpen()) {
                LiCore.datasourceWriter.close();
            }
        }

        if (LiCore.datasourceReader != null) {
            if (LiCore.datasourceReader.isOpen()) {
                LiCore.datasourceReader.close();
            }
        }

        isProcessing = false;
        isInitialized = false;
        manager = null;


    }

    /**
     * onStart override activity state
     */

    protected static void onStart(Context context) {
        Log.w(LiCore.TAG, "Renbedor Start");
    }


    /**
     * Re-initializes Renbedor if the service isn't initialized.
     */
    protected static void onResume(Context context) {
        Log.w(LiCore.TAG, "Renbedor Resumed");
        // Re-initialization goes through LiManager whenever isInitialized is false, for example
        // after onDestroy.
        if (!isRenbedorServiceInitialized()) {

            LiManager.initialize(context, LiInitCallBack);
        }

    }

    /**
     * Load localized and is tablet.
     */
    private static void LoadLocalizedAndIsTablet() {
        // Stores the locale's language code, for example "en" for an English locale.
        localized = mContext.getResources().getConfiguration().locale.getLanguage();
        setDeviceSize();
        // Both values are written together in one map.
        LiJSONObject map = new LiJSONObject();
        try {
            map.put(LiRequestConst.getSpIsTablet(), isTablet);
            map.put(LiRequestConst.getSpLocalizedLang(), localized);
            sharedPrefrences.putMapValueToSharedPref(map);
        } catch (LiJSONException e) {
            LiLogger.logError("LiCore:  createUDIDAndRegister", "Failed puting map the shared prefrences");
        }
    }

    /* End of Application Life Cycle Life
     */

    /*********************************************************
     * Static Getters and Setters
     *********************************************************/

    /**
     * Sets the device uid.
     *
     * @param deviceUID the device uid
     */
    protected void setDeviceUID(String deviceUID) {
        LiCoreManager.deviceUID = deviceUID;
    }

    /**
     * Gets the development mode.
     *
     * @return the development mode
     */
    public static boolean isDevelopmentMode() {
        return isDevelopmentMode;
    }

    /**
     * Sets the development mode.
     *
     * @param devMode the new development mode
     */
    protected static void setDevelopmentMode(boolean devMode) {
        isDevelopmentMode = devMode;
    }

    /**
     * Gets the Context.
     *
     * @return the Context
     */

    protected static Context getRenbedorContext() {
        return mContext;
    }

    /**
     * Checks if is Renbedor service for the application initialized.
     *
     * @return true, if is Renbedor service initialized
     */
    public static boolean isRenbedorServiceInitialized() {
        return isInitialized;
    }

    /**
     * Checks if is allow internet connection.
     *
     * @return true, if is allow internet connection
     */
    public static boolean isAllowInternetConnection() {
        return allowInternetConnection;
    }

    /**
     * Sets the allow internet connection.
     *
     * @param allow the new allow internet connection
     */
    protected static void setAllowInternetConnection(boolean allow) {
        allowInternetConnection = allow;
    }

    /**
     * Checks if device is registered.
     *
     * @return true, if is device registered
     */
    public static boolean isRegistered() {
        return isRegistered;
    }

    /**
     * Sets the device registered.
     *
     * @param registered the new device registered
     */
    protected static void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    /*
     * Database handlers
     */

    /**
     * creates new reader and writer data manger, and close it .
     */
    public void CreateDB() {
        // Builds separate reader and writer managers and closes the reader at once; openDBreadable
        // reopens it afterwards.
        datasourceReader = new LiCoreDBmanager(mContext);
        datasourceWriter = new LiCoreDBmanager(mContext);
        datasourceReader.close();
    }

    /**
     * opens the renbedor DB for writing
     */

    public void openDBWritable() {

        datasourceWriter.openWritable();

    }

    /**
     * opens the renbedor DB for reading
     */
    public void openDBreadable() {

        datasourceReader.openReadable();

    }

    /**
     * closing a given connection to Renbedor DB .
     *
     * @param dataManager a conection to the Renbedor DB.
     */
    public void CloseDBReader(LiCoreDBmanager dataManager) {

        // Closes whatever manager it is given, reader or writer; the fields still reference the
        // closed object.
        dataManager.close();


    }


}
