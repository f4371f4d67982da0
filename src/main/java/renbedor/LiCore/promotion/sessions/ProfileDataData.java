/*
 * Enum whose constant names serve as the profile's JSON keys through the enum overloads of
 * LiJSONObject.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;

/**
 * The keys of the user's profile.
 */
public class ProfileDataData extends LiCoreManager {

    public enum LiFieldProfileData {
        ProfileDataSpendProfile,
        ProfileDataUseProfile,
        ProfileDataUseCount,
        ProfileDataUseTotal,
        ProfileDataUseMax,
        ProfileDataUseAvg,
        ProfileDataSpendCount,
        ProfileDataSpendMax,
        ProfileDataSpendTotal,
        ProfileDataSpendAvg,
        ProfileDataLastPurchasedVC,
        ProfileDataJson,
        /**
         * ProfileData's dictionaryRepresentation writes none of the keys from here on.
         */
        FailedCount,
        WinCount,
        GameName,
        Bonus,
        Score
    }
}
