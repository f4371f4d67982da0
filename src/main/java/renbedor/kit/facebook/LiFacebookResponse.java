package renbedor.kit.facebook;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONArray;

import com.renbedor.User.User;

/**
 * The callbacks of the Facebook requests.
 */
public class LiFacebookResponse {

    public interface LiFacebookResponseLogin {
        void onFBError(LiErrorHandler error);

        /**
         * @param user the Facebook user, now the current user
         */
        void onFBLogin(User user);
    }

    public interface LiFacebookResponseGetFriends {
        void onFBError(LiErrorHandler error);

        /**
         * @param friends the other Facebook users of the app, each with its UserID and UserName
         */
        void onFBFriends(LiJSONArray friends);
    }
}
