/*
 * Keeps the user's usage and spending totals and turns them into spending and usage profiles.
 * dictionaryRepresentation and loadDictionary are a pair: the first writes every figure under its
 * LiFieldProfileData name, with ProfileDataJson flattened to a string and the profiles stored by
 * enum name; the second reads them back, re-parsing that string and matching the names with
 * valueOf. updateProfile works on the shared userProfileData rather than on the instance, grading
 * its counts and totals against the threshold arrays of the cached "ProfileSettings" GET answer.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * The user's usage and spending figures, and the profile classes they fall in.
 */
public class ProfileData extends ProfileDataData {

    /**
     * Both profiles stay None until loadDictionary or updateProfile sets them.
     */
    public Renbedor.LiSpendingProfile ProfileDataSpendProfile = Renbedor.LiSpendingProfile.None;
    public Renbedor.LiUsageProfile ProfileDataUseProfile = Renbedor.LiUsageProfile.None;
    public long ProfileDataUseCount;
    /**
     * Seconds of use in all sessions, the longest session and the average one.
     */
    public long ProfileDataUseTotal;
    public long ProfileDataUseMax;
    public float ProfileDataUseAvg;
    public int ProfileDataSpendCount;
    public float ProfileDataSpendMax;
    public float ProfileDataSpendTotal;
    public float ProfileDataSpendAvg;
    public String ProfileDataLastPurchasedVC;
    /**
     * The last game's figures: its name, score, bonus, wins and losses.
     */
    public LiJSONObject ProfileDataJson = new LiJSONObject();

    /**
     * Keys come from the enum overload of put, so each key is the constant's name; renaming a
     * constant makes older stored data load as defaults.
     */
    public LiJSONObject dictionaryRepresentation() throws LiJSONException {
        LiJSONObject dictionary = new LiJSONObject();
        dictionary.put(LiFieldProfileData.ProfileDataSpendProfile, ProfileDataSpendProfile.name());
        dictionary.put(LiFieldProfileData.ProfileDataUseProfile, ProfileDataUseProfile.name());
        dictionary.put(LiFieldProfileData.ProfileDataUseCount, ProfileDataUseCount);
        dictionary.put(LiFieldProfileData.ProfileDataUseTotal, ProfileDataUseTotal);
        dictionary.put(LiFieldProfileData.ProfileDataUseMax, ProfileDataUseMax);
        dictionary.put(LiFieldProfileData.ProfileDataUseAvg, ProfileDataUseAvg);
        dictionary.put(LiFieldProfileData.ProfileDataSpendCount, ProfileDataSpendCount);
        dictionary.put(LiFieldProfileData.ProfileDataSpendMax, ProfileDataSpendMax);
        dictionary.put(LiFieldProfileData.ProfileDataSpendTotal, ProfileDataSpendTotal);
        dictionary.put(LiFieldProfileData.ProfileDataSpendAvg, ProfileDataSpendAvg);
        dictionary.put(LiFieldProfileData.ProfileDataLastPurchasedVC, ProfileDataLastPurchasedVC);
        dictionary.put(LiFieldProfileData.ProfileDataJson, ProfileDataJson.toString());
        return dictionary;
    }

    /**
     * Takes the figures of a stored {@link #dictionaryRepresentation()}.
     */
    public void loadDictionary(LiJSONObject stored) {
        // Both profile names are read only when the spend profile was stored, and each must be a
        // constant name of its enum, as dictionaryRepresentation writes it.
        if (stored.has(LiFieldProfileData.ProfileDataSpendProfile)) {
            ProfileDataSpendProfile = Renbedor.LiSpendingProfile.valueOf(stored.optString(LiFieldProfileData.ProfileDataSpendProfile));
            ProfileDataUseProfile = Renbedor.LiUsageProfile.valueOf(stored.optString(LiFieldProfileData.ProfileDataUseProfile));
        }
        // A missing figure loads as 0, since these opt readers default to 0.
        ProfileDataUseCount = stored.optLong(LiFieldProfileData.ProfileDataUseCount);
        ProfileDataUseTotal = stored.optLong(LiFieldProfileData.ProfileDataUseTotal);
        ProfileDataUseMax = stored.optLong(LiFieldProfileData.ProfileDataUseMax);
        ProfileDataUseAvg = (float) stored.optDouble(LiFieldProfileData.ProfileDataUseAvg);
        ProfileDataSpendCount = stored.optInt(LiFieldProfileData.ProfileDataSpendCount);
        ProfileDataSpendMax = (float) stored.optDouble(LiFieldProfileData.ProfileDataSpendMax);
        ProfileDataSpendTotal = (float) stored.optDouble(LiFieldProfileData.ProfileDataSpendTotal);
        ProfileDataSpendAvg = (float) stored.optDouble(LiFieldProfileData.ProfileDataSpendAvg);
        // org.json drops a key whose value is null, so a null last purchase is never written and
        // the field keeps its current value here.
        if (stored.has(LiFieldProfileData.ProfileDataLastPurchasedVC)) {
            ProfileDataLastPurchasedVC = stored.optString(LiFieldProfileData.ProfileDataLastPurchasedVC);
        }
        // An unparseable stored string resets the game figures to an empty object instead of
        // failing the whole load.
        try {
            if (stored.has(LiFieldProfileData.ProfileDataJson)) {
                ProfileDataJson = new LiJSONObject(stored.optString(LiFieldProfileData.ProfileDataJson));
            }
        } catch (LiJSONException e) {
            ProfileDataJson = new LiJSONObject();
        }
    }

    /**
     * Classifies the user's spending and usage totals against the server's thresholds.
     *
     * @throws LiErrorHandler CONFIGURATION_ERROR when the thresholds weren't fetched yet
     */
    public static void updateProfile() throws LiErrorHandler, LiJSONException {
        // getGet returns null when the Gets row is missing or unreadable, which is why the
        // thresholds may not be there yet.
        LiJSONObject settings = datasourceReader.getGet("ProfileSettings");
        if (settings == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, "No profile settings");
        }
        ProfileData profile = userProfileData;
        // The level is used as an enum ordinal, so each threshold array may hold at most one entry
        // fewer than its enum has constants.
        profile.ProfileDataSpendProfile = Renbedor.LiSpendingProfile.values()[
                level(profile.ProfileDataSpendCount, profile.ProfileDataSpendTotal, settings.getJSONArray("SpendProfile"))];
        profile.ProfileDataUseProfile = Renbedor.LiUsageProfile.values()[
                level(profile.ProfileDataUseCount, profile.ProfileDataUseTotal, settings.getJSONArray("UseProfile"))];
    }

    /**
     * @return 0 (None) with no count, else 1 + the index of the highest threshold the total reaches
     */
    private static int level(long count, double total, LiJSONArray thresholds) throws LiJSONException {
        // Example: thresholds [10, 50, 100], count 3 and total 60 give level 1, then 2, and 100
        // isn't reached, so 2 is returned; with count 0 the loop never runs and 0 is returned.
        int level = 0;
        for (int i = 0; count > 0 && i < thresholds.length(); i++) {
            // The loop doesn't stop early, so the result is one more than the highest index whose
            // threshold the total reaches, even if the array isn't sorted.
            if (total >= thresholds.getDouble(i)) {
                level = i + 1;
            }
        }
        return level;
    }
}
