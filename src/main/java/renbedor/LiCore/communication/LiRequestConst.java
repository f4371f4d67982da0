/*
 * Constants shared by the request classes: the action and query-kind enums sent to the server, the
 * response holder, the callback interfaces an answer may call, and the names of preference files
 * and keys.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONObject;

/**
 * Names shared by the requests: preference keys, the request actions and the callbacks of
 * their answers.
 */
public class LiRequestConst extends LiCoreManager {

    /**
     * Each constant is sent to the server via name() as the body's Action, so renaming a constant
     * changes what the server receives.
     */
    public enum RequestAction {
        REGISTER_DEVICE,
        GET_USER,
        GET_PROFILE_SETTINGS,
        GET_PROMOTIONS,
        GET_STORE,
        GET_INVENTORY,
        DO_IAP_ACTION,
        ADD_ANALYTICS,
        LOGIN_WITH_FB,
        GET_FACEBOOK_FRIENDS,
        LOGOUT_USER,
        SET_DEVICE_TOKEN
    }

    public enum QueryKind {
        /**
         * handleAnswer only checks that a kind is set, so FULL is what makes an answer's data
         * cached.
         */
        FULL
    }

    /**
     * The outcome of a request: its type, the server's message and the answer's data.
     */
    public static class LiObjResponse {
        /**
         * Set by LiObjRequest.send to RESPONSE_OK, RESPONSE_CONFLICT or RESPONSE_ERROR.
         */
        public LiErrorHandler.RenbedorResponse LiRespType;
        public String Message;
        public LiJSONObject Data;
    }

    public static class RequestCallback {

        public interface GetStoreCallback {
            void onCompleteGetStore();

            void onFailure(LiErrorHandler error);
        }

        public interface GetVirtualGoodInventory {
            void onCompleteGetInventory();

            void onFailure(LiErrorHandler error);
        }
    }

    /**
     * The default file for the SharedPreferences helpers that take no file name.
     */
    public static String getPrefsName() {
        return "LiCorePrefs";
    }

    public static String getUserProfilePrefs() {
        return "LiUserProfilePrefs";
    }

    public static String getSpSessionUdid() {
        return "SessionUdid";
    }

    /**
     * Returns a key name, not a flag. As with the other getters here, changing a returned string
     * leaves values saved under the old name unread.
     */
    public static String isNotFirstRegistration() {
        return "NotFirstRegistration";
    }

    public static String getDeviceToken() {
        return "DeviceToken";
    }

    public static String getSpUniqueDeviceId() {
        return "UniqueDeviceId";
    }

    public static String getSpDeviceDidRegistered() {
        return "DeviceDidRegistered";
    }

    public static String getSpRenbedorUserId() {
        return "RenbedorUserId";
    }

    public static String getSpIsTablet() {
        return "IsTablet";
    }

    public static String getSpLocalizedLang() {
        return "LocalizedLang";
    }

    public static String getSpSessionEnd() {
        return "SessionEnd";
    }

    public static String getSpSessionPauseSum() {
        return "SessionPauseSum";
    }

    public static String getSpGamePauseSum() {
        return "GamePauseSum";
    }

    public static String getSpLastSessionDay() {
        return "LastSessionDay";
    }
}
