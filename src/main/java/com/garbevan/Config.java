/*
 * Game-supplied settings for the SDK. The key, secret, version and context are fixed at
 * construction, while the public flags keep the defaults shown until the game changes them, and
 * the SDK reads them back through the getters below.
 */
package com.garbevan;

import android.content.Context;

/**
 * The game's settings for the SDK, built by the game.
 */
public class Config {

    public String mGameKey;
    public String mGameVersion;
    /**
     * Off by default, so login sends the device's Android id; when true, GarbevanCore sends a
     * saved user key instead.
     */
    public boolean mIsIMEILoginDisabled = false;
    public boolean mCanDisplayPrivacyPolicyViewAtLaunch = true;
    public boolean mShouldShowRegistrationAutomatically = false;
    public boolean mShouldShowVersionUpNotification = true;
    public boolean mShouldShowAchievementNotification = true;
    private final Context mGameContext;
    /**
     * Besides being read through getGameSecret, this is the key LocalDB opens its database with.
     */
    private final String mGameSecret;
    /**
     * Stays -1 until setCustomUIResourceID is called.
     */
    private int mCustomUIResourceID = -1;

    public Config(Context context, String gameKey, String gameSecret, String gameVersion) {
        mGameContext = context;
        mGameKey = gameKey;
        mGameSecret = gameSecret;
        mGameVersion = gameVersion;
    }

    public boolean isIMEILoginDisabled() {
        return mIsIMEILoginDisabled;
    }

    public boolean canDisplayPrivacyPolicyViewAtLaunch() {
        return mCanDisplayPrivacyPolicyViewAtLaunch;
    }

    public boolean shouldShowRegistrationAutomaticallly() {
        return mShouldShowRegistrationAutomatically;
    }

    public boolean shouldShowVersionUpNotification() {
        return mShouldShowVersionUpNotification;
    }

    public boolean shouldShowAchievementNotification() {
        return mShouldShowAchievementNotification;
    }

    public int getCustomUIResourceID() {
        return mCustomUIResourceID;
    }

    public void setCustomUIResourceID(int id) {
        mCustomUIResourceID = id;
    }

    public String getGameSecret() {
        return mGameSecret;
    }

    public Context getGameContext() {
        return mGameContext;
    }
}
