/*
 * Builds one server request through its setters and sends it either on the caller's thread with
 * startSync or on a shared single-thread queue with startASync. send packs the action, class name,
 * query kind, ids and parameters into a JSON body and POSTs it. It maps the answer's Status to a
 * response type and turns network and parse failures into COMMUNICATION_ERROR. handleAnswer then
 * applies the answer to shared state inherited from LiCoreManager: it settles kept IAP actions,
 * reports ERROR answers, caches queried data, and replaces the current user, store rows or
 * inventory depending on the action. Finally it calls whichever callback interface the request's
 * callback object implements.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDBmanager;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFacebookResponse;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;
import com.renbedor.User.UserData;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the server: one POST of a JSON object to {@link LiConfig#getServerAddress()} and
 * one JSON answer ({"Status": OK | ERROR | CONFLICT, "Message", "Data"}). Each answer updates
 * what it carries, then calls the request's callback.
 */
public class LiObjRequest extends LiRequestConst {

    public interface LiCallbackInitialize {
        void onFailure(LiErrorHandler error);

        void onCompleteInitialize();
    }

    private static final String TAG = "LiObjRequest";
    /**
     * Asynchronous requests go out one at a time, in the order they were started.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * One listener serves the whole app, and each setConflictCallback call replaces it. Only a
     * CONFLICT answer to DO_IAP_ACTION reaches it.
     */
    private static LiCallback.LiCallbackConflict conflictCallback;

    /**
     * Must be set before sending, because send calls Action.name() and handleAnswer switches on
     * it.
     */
    public RequestAction Action;
    protected Object callback;
    private String className = "";
    /**
     * Null sends no query kind. Any non-null value makes handleAnswer cache the answer's data
     * under className.
     */
    private QueryKind get;
    /**
     * For DO_IAP_ACTION it names the kept IAP actions, which a failed send releases and a handled
     * answer deletes.
     */
    private String requestID;
    private String signedData;
    private String userID;
    /**
     * When set, it replaces parameters in the body. It is parsed only in send, so malformed text
     * fails there with COMMUNICATION_ERROR.
     */
    private String parametersArray;
    private final LiJSONObject parameters = new LiJSONObject();

    public static void setConflictCallback(LiCallback.LiCallbackConflict callback) {
        conflictCallback = callback;
    }

    /**
     * Sets the current user from its stored row when it isn't the current one yet, then
     * refreshes it from the server.
     */
    public static void loadCurrentUser(String userID) {
        // The stored row is read only when switching users. If no row exists, the current user is
        // left as it was until the answer arrives. userID must not be null once a user is current.
        if (currentUser == null || !userID.equals(currentUser.UserID)) {
            LiJSONObject row = datasourceReader.getRow("User", userID);
            if (row != null) {
                currentUser = new User(row);
            }
        }
        // Sent in every case. Its answer goes through setCurrentUser and may finish the loading
        // step.
        LiObjRequest request = new LiObjRequest();
        request.setClassName("User");
        request.setAction(RequestAction.GET_USER);
        try {
            request.addParametersArrayValue("UserID", userID);
            request.startASync();
        } catch (LiErrorHandler e) {
            LiLogger.logError(TAG, "Failed loading user " + e.getMessage());
        }
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setAction(RequestAction action) {
        Action = action;
    }

    public void setGet(QueryKind get) {
        this.get = get;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * Sends the request for this user instead of the current one.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    /**
     * Sends a JSON array as the request's parameters instead of the named values.
     */
    public void setStringParametersArray(String parametersArray) {
        this.parametersArray = parametersArray;
    }

    public void addParametersArrayValue(String key, Object value) throws LiErrorHandler {
        try {
            parameters.put(key, value);
        } catch (LiJSONException e) {
            // JSON errors, such as a value that put refuses, reach the caller as
            // INPUT_VALUES_ERROR.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage(), e);
        }
    }

    public void setCallback(Object callback) {
        // Kept as Object because handleAnswer and notifyFailure call it only through the
        // interfaces it implements. An object that implements none of them is never called.
        this.callback = callback;
    }

    /**
     * Sends the request on the request queue; a failure reaches the callback.
     */
    public void startASync() {
        // Returns at once. The response that startSync returns is dropped, and a thrown failure is
        // logged and passed to notifyFailure on the queue thread.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    startSync();
                } catch (LiErrorHandler e) {
                    LiLogger.logWarning(TAG, Action + " failed: " + e.getMessage());
                    notifyFailure(e);
                }
            }
        });
    }

    /**
     * Sends the request and handles its answer.
     *
     * @return the answer; an ERROR answer comes back as RESPONSE_ERROR
     * @throws LiErrorHandler COMMUNICATION_ERROR when the server can't be reached
     */
    public LiObjResponse startSync() throws LiErrorHandler {
        LiObjResponse response;
        try {
            // Being offline is treated like a network failure, so for DO_IAP_ACTION the actions
            // are released below without any connection attempt.
            if (!isOnline()) {
                throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "No Internet connection");
            }
            response = send();
        } catch (LiErrorHandler e) {
            if (Action == RequestAction.DO_IAP_ACTION) {
                // the actions stay kept and go out with the next request
                LiIapDBmanager.releaseIapActions(requestID);
            }
            throw e;
        }
        try {
            // JSON errors while applying the answer are logged, not thrown, so the caller still
            // gets the response. A LiErrorHandler raised while storing rows does propagate.
            handleAnswer(response);
        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "Failed handling the answer of " + Action + ": " + e.getMessage());
        }
        return response;
    }

    private LiObjResponse send() throws LiErrorHandler {
        try {
            LiJSONObject body = new LiJSONObject();
            body.put("Action", Action.name());
            body.put("ClassName", className);
            body.put("QueryKind", get == null ? null : get.name());
            body.put("RequestID", requestID);
            body.put("AppKey", RENBEDOR_APPLICATION_KEY);
            body.put("DeviceID", deviceUID == null ? "" : deviceUID);
            // The user id comes from setUserID first, then from the current user, and otherwise is
            // an empty string.
            body.put("UserID", userID != null ? userID : currentUser == null ? "" : currentUser.UserID);
            body.put("SessionID", mSessionUdid);
            body.put("SignedData", signedData);
            body.put("Parameters", parametersArray == null ? parameters : new LiJSONArray(parametersArray));

            // A connect taking over 10 s, or a read stalled for over 30 s, throws an IOException,
            // which is mapped below to COMMUNICATION_ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(LiConfig.getServerAddress()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws an IOException here for an HTTP error status. A 500 reply
            // therefore becomes COMMUNICATION_ERROR rather than RESPONSE_ERROR.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            in.close();
            connection.disconnect();

            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across 4096-byte reads is decoded intact.
            LiJSONObject json = new LiJSONObject(answer.toString("UTF-8"));
            LiObjResponse response = new LiObjResponse();
            // A missing Status throws and counts as an unreadable answer. Any value other than OK
            // or CONFLICT, such as "FAILED", becomes RESPONSE_ERROR.
            String status = json.getString("Status");
            response.LiRespType = "OK".equals(status) ? LiErrorHandler.RenbedorResponse.RESPONSE_OK
                    : "CONFLICT".equals(status) ? LiErrorHandler.RenbedorResponse.RESPONSE_CONFLICT
                    : LiErrorHandler.RenbedorResponse.RESPONSE_ERROR;
            response.Message = String.valueOf(json.opt("Message"));
            // A missing Data becomes an empty object. The per-action lookups in handleAnswer then
            // throw LiJSONException, which is only logged.
            response.Data = json.has("Data") ? json.getJSONObject("Data") : new LiJSONObject();
            return response;
        } catch (IOException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, e.getMessage(), e);
        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "Unreadable answer: " + e.getMessage(), e);
        }
    }

    private void handleAnswer(LiObjResponse response) throws LiErrorHandler, LiJSONException {
        // When the database is closed, nothing below runs: kept IAP actions are neither deleted
        // nor released, nothing is cached and no callback is called.
        if (datasourceWriter == null || !datasourceWriter.isOpen()) {
            LiLogger.logWarning(TAG, "The database is closed: the answer of " + Action + " is dropped");
            return;
        }
        LiJSONObject data = response.Data;
        if (Action == RequestAction.DO_IAP_ACTION) {
            // the server took or refused these actions: they are not sent again
            LiIapDBmanager.deleteIapActions(requestID);
        }
        // ERROR answers stop here, before any caching or state change, and reach the callback's
        // failure method. CONFLICT answers go on like OK ones.
        if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_ERROR) {
            LiLogger.logWarning(TAG, Action + " refused: " + response.Message);
            notifyFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, response.Message));
            return;
        }
        if (get != null) {
            // Data is cached for every action before the action's own handling, so a later
            // handling error still leaves it cached.
            datasourceWriter.putGet(className, data);
        }
        switch (Action) {
            case REGISTER_DEVICE:
                setCurrentUser(data);
                break;
            case GET_USER:
                if (currentUser != null && LiIapDBmanager.hasKeptActions()) {
                    // the server hasn't had the kept actions yet: the balances they changed stay
                    LiJSONObject user = data.getJSONObject("User");
                    // For example, if the server reports 100 main coins but local kept actions
                    // brought the user to 80, then 80 is what gets stored.
                    user.put(UserData.LiFieldUser.UserMainCurrencyBalance, currentUser.UserMainCurrencyBalance);
                    user.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, currentUser.UserSecondaryCurrencyBalance);
                }
                setCurrentUser(data);
                // Only the first GET_USER answer while loading finishes the init step. Clearing
                // the flag first keeps later answers from repeating it.
                if (lodaing) {
                    lodaing = false;
                    notifyInitStepFinished();
                }
                break;
            case LOGIN_WITH_FB:
                // the running session ends for the user it ran for
                LiSessionManager.handleLoginAndLogout(mContext);
                setCurrentUser(data);
                // The callback receives the user just set from the answer.
                if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
                    ((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBLogin(currentUser);
                }
                break;
            case LOGOUT_USER:
                // the listeners hear the logout, and the running session ends, while the
                // logged-out user is still the current one
                for (LiInitializerCallbacks.LiCallBackLogout listener : logoutCallbacks) {
                    listener.onLogout(Action);
                }
                LiSessionManager.handleLoginAndLogout(mContext);
                setCurrentUser(data);
                break;
            case GET_FACEBOOK_FRIENDS:
                // Friends are passed on as the raw array without being stored.
                if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
                    ((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBFriends(data.getJSONArray("Friends"));
                }
                break;
            case GET_STORE:
                // Each of the three arrays must be present. If one is missing, rows from the
                // arrays before it stay written and onCompleteGetStore is not called.
                storeItems(data.getJSONArray("VirtualCurrency"), "VirtualCurrency");
                storeItems(data.getJSONArray("VirtualGood"), "VirtualGood");
                storeItems(data.getJSONArray("VirtualGoodCategory"), "VirtualGoodCategory");
                if (callback instanceof RequestCallback.GetStoreCallback) {
                    ((RequestCallback.GetStoreCallback) callback).onCompleteGetStore();
                }
                break;
            case GET_INVENTORY:
                // The inventory is stored before the callback hears of it.
                LiIapDBmanager.setVirtualGoodInventory(data.getJSONObject("Inventory"));
                if (callback instanceof RequestCallback.GetVirtualGoodInventory) {
                    ((RequestCallback.GetVirtualGoodInventory) callback).onCompleteGetInventory();
                }
                break;
            case DO_IAP_ACTION:
                // An OK answer needs nothing more here. On CONFLICT, the server's user and
                // inventory overwrite the local ones before the app-wide conflict listener is
                // told; the request's own callback is not.
                if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_CONFLICT) {
                    setCurrentUser(data);
                    LiIapDBmanager.setVirtualGoodInventory(data.getJSONObject("Inventory"));
                    if (conflictCallback != null) {
                        conflictCallback.onConflict(Action, response.Message);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes the answer's user the current one and keeps it in its row.
     */
    private static void setCurrentUser(LiJSONObject data) throws LiJSONException, LiErrorHandler {
        // Used by REGISTER_DEVICE, GET_USER, LOGIN_WITH_FB, LOGOUT_USER and a DO_IAP_ACTION
        // conflict. Both the row and the stored user id follow the answer, and the preferences
        // write re-signs that file.
        LiJSONObject json = data.getJSONObject("User");
        currentUser = new User(json);
        datasourceWriter.writeRow("User", currentUser.UserID, json);
        sharedPrefrences.putStringValueToSharedPref(getSpRenbedorUserId(), currentUser.UserID);
    }

    /**
     * The table name picks the model. Currencies and goods are stored in their
     * dictionaryRepresentation(false) form, and any other table name is treated as a category
     * stored as received.
     */
    private static void storeItems(LiJSONArray items, String table) throws LiJSONException, LiErrorHandler {
        for (int i = 0; i < items.length(); i++) {
            LiJSONObject item = items.getJSONObject(i);
            if (table.equals("VirtualCurrency")) {
                VirtualCurrency currency = new VirtualCurrency(item);
                datasourceWriter.writeRow(table, currency.VirtualCurrencyID, currency.dictionaryRepresentation(false));
            } else if (table.equals("VirtualGood")) {
                VirtualGood good = new VirtualGood(item);
                datasourceWriter.writeRow(table, good.VirtualGoodID, good.dictionaryRepresentation(false));
            } else {
                datasourceWriter.writeRow(table, new VirtualGoodCategory(item).VirtualGoodCategoryID, item);
            }
        }
    }

    private void notifyFailure(LiErrorHandler error) {
        // Only the first matching interface, in this order, hears the failure. A null callback, or
        // one implementing none of these interfaces, is not told.
        if (callback instanceof RequestCallback.GetStoreCallback) {
            ((RequestCallback.GetStoreCallback) callback).onFailure(error);
        } else if (callback instanceof RequestCallback.GetVirtualGoodInventory) {
            ((RequestCallback.GetVirtualGoodInventory) callback).onFailure(error);
        } else if (callback instanceof LiFacebookResponse.LiFacebookResponseLogin) {
            ((LiFacebookResponse.LiFacebookResponseLogin) callback).onFBError(error);
        } else if (callback instanceof LiFacebookResponse.LiFacebookResponseGetFriends) {
            ((LiFacebookResponse.LiFacebookResponseGetFriends) callback).onFBError(error);
        }
    }
}
