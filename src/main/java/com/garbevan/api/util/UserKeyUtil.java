package com.garbevan.api.util;

import android.content.Context;

public class UserKeyUtil {

    public interface FindLatestUserKeyListener {
        void onComplete(String userKey);
    }

    /**
     * Hands the latest key saved for any user, or null, to the listener.
     */
    public static void findLatestUserKey(Context context, FindLatestUserKeyListener listener) {
        listener.onComplete(Preferences.getLatestUserKey(context));
    }
}
