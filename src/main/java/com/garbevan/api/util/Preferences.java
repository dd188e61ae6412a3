/*
 * Reads and writes settings in one private SharedPreferences file: a key per user id plus the
 * latest key, agreement flags per version, a Facebook token and an unregister flag. Every setter
 * writes with commit(), so the value is stored before the call returns. Getters return null or
 * false when nothing was saved.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Holds a copy of whichever key saveUserKey wrote last, whatever the user.
     */
    private static final String LATEST_USER_KEY = "latest_userkey";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("garbevan", Context.MODE_PRIVATE);
    }

    public static String getUserKey(Context context, String userId) {
        // Each user has its own entry, e.g. user id "42" is stored under "userkey_42".
        return get(context).getString("userkey_" + userId, null);
    }

    /**
     * The key is also kept as the latest one, which UserKeyUtil finds for any user.
     */
    public static void saveUserKey(Context context, String userKey, String userId) {
        get(context).edit().putString("userkey_" + userId, userKey).putString(LATEST_USER_KEY, userKey).commit();
    }

    /**
     * Package-private, so only code in this package reads the most recent key.
     */
    static String getLatestUserKey(Context context) {
        return get(context).getString(LATEST_USER_KEY, null);
    }

    public static boolean getStateOfAgreement(Context context, String version) {
        return get(context).getBoolean("agreement_" + version, false);
    }

    /**
     * The agreement given on the privacy policy screen answers both the launch check and the poll.
     */
    public static boolean getPushStateOfAgreement(Context context, String version) {
        // Reads the same entry as the plain getter, so both turn true together when the agreement
        // is saved.
        return getStateOfAgreement(context, version);
    }

    /**
     * Only ever writes true; nothing here clears an agreement once it is given.
     */
    public static void setStateOfAgreement(Context context, String version) {
        get(context).edit().putBoolean("agreement_" + version, true).commit();
    }

    public static String getFacebookKey(Context context) {
        return get(context).getString("facebook_token", null);
    }

    public static void setFacebookKey(Context context, String token) {
        get(context).edit().putString("facebook_token", token).commit();
    }

    public static boolean isUnRegisterUser(Context context) {
        // Stays false until setUnRegisterUser runs, and nothing here resets it.
        return get(context).getBoolean("unregister", false);
    }

    public static void setUnRegisterUser(Context context) {
        get(context).edit().putBoolean("unregister", true).commit();
    }
}
