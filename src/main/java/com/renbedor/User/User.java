/*
 * A user as read from the server's JSON, with one public field per key of the LiFieldUser enum;
 * extending UserData is what lets the constructor name those keys unqualified. The fields are
 * public and mutable, and getUserID just returns UserID.
 */
package com.renbedor.User;

import renbedor.LiJson.LiJSONObject;

/**
 * A user of the app as the server knows it.
 */
public class User extends UserData {

    public String UserID;
    public String UserName;
    public boolean UserIsRegistered;
    public boolean UserIsRegisteredFacebook;
    public int UserMainCurrencyBalance;
    public int UserSecondaryCurrencyBalance;

    public User(LiJSONObject json) {
        UserID = json.optString(LiFieldUser.UserID);
        UserName = json.optString(LiFieldUser.UserName);
        UserIsRegistered = json.optBoolean(LiFieldUser.UserIsRegistered);
        UserIsRegisteredFacebook = json.optBoolean(LiFieldUser.UserIsRegisteredFacebook);
        UserMainCurrencyBalance = json.optInt(LiFieldUser.UserMainCurrencyBalance);
        UserSecondaryCurrencyBalance = json.optInt(LiFieldUser.UserSecondaryCurrencyBalance);
    }

    public String getUserID() {
        return UserID;
    }
}
