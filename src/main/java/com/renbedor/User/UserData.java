package com.renbedor.User;

/**
 * The keys of a user's JSON.
 */
public class UserData {

    public enum LiFieldUser {
        UserID,
        UserName,
        UserIsRegistered,
        UserIsRegisteredFacebook,
        UserMainCurrencyBalance,
        UserSecondaryCurrencyBalance
    }
}
