package com.garbevan;

import com.garbevan.api.util.Preferences;
import com.garbevan.ui.DashboardActivity;

public class InternalSettings {

    public static String mUiResourceVersion;
    public static String mFacebookAppID;
    public static String mAgreementVersion = "1";
    public static Class<?> mDashboardActivity = DashboardActivity.class;
    /** The game server's base URL; set by the game before start (no built-in host). */
    public static String mServerURL;
    /** The Facebook Graph base URL; set by the game before start (no built-in host). */
    public static String mFacebookGraphURL;

    /**
     * Keeps the Facebook access token in Preferences, so it outlives the process (null clears it);
     * its expiry and the Facebook user id are not needed here.
     */
    public void setFacebookKeys(String token, String expires, String facebookUserId) {
        Preferences.setFacebookKey(GarbevanController.getInstance().getAppContext(), token);
    }

    public String getFacebookKey() {
        return Preferences.getFacebookKey(GarbevanController.getInstance().getAppContext());
    }
}
