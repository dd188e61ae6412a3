/*
 * Facebook calls built as URLs on the Graph base URL from InternalSettings and run in the
 * background through HTTPDownload. authorize and logout write and read the token through
 * InternalSettings, and requestWithOptions appends the given token to any Graph path. encode
 * escapes every value placed in a query.
 */
package com.garbevan.api.manager;

import android.content.Context;

import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

/**
 * Facebook sign-in and Graph requests, against InternalSettings.mFacebookGraphURL.
 */
public class FacebookManager {

    /**
     * Signs in with the app id; the token is kept by InternalSettings.setFacebookKeys. The user's
     * cancel (error code user_denied) goes to onFacebookLoginCancel.
     */
    public static void authorize(final FacebookManagerListener listener) {
        new HTTPDownload(new HTTPDownload.DownloadJSONFromURLInBackgroundListener() {
            @Override
            public void onSuccess(String json_string) {
                try {
                    JSONObject json = new JSONObject(json_string);
                    // A missing access_token throws here and is reported as a login failure; a
                    // missing expires or user_id becomes an empty string.
                    GarbevanController.getInstance().getInternalSettings().setFacebookKeys(
                            json.getString("access_token"), json.optString("expires"), json.optString("user_id"));
                    listener.onFacebookLoginSuccess();
                } catch (JSONException e) {
                    listener.onFacebookLoginFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpFailureException exception) {
                if ("user_denied".equals(exception.code)) {
                    listener.onFacebookLoginCancel();
                } else {
                    listener.onFacebookLoginFailure(exception.getMessage());
                }
            }
        }).execute(InternalSettings.mFacebookGraphURL + "/oauth/access_token?client_id=" + encode(InternalSettings.mFacebookAppID));
    }

    /**
     * Forgets the token at once and ends the Facebook sign-in at the server in the background; a
     * failure there is only logged. Called on the main thread.
     */
    public static void logout(Context context) throws MalformedURLException, IOException {
        InternalSettings settings = GarbevanController.getInstance().getInternalSettings();
        // The URL is built before the keys are cleared, so the request still carries the token
        // that is being ended.
        String url = InternalSettings.mFacebookGraphURL + "/auth/logout?access_token=" + encode(settings.getFacebookKey());
        settings.setFacebookKeys(null, null, null);
        new HTTPDownload(new HTTPDownload.DownloadJSONFromURLInBackgroundListener() {
            @Override
            public void onSuccess(String json_string) {
            }

            @Override
            public void onFailure(HttpFailureException exception) {
                PNLog.w("Facebook logout failed. " + exception.getMessage());
            }
        }).execute(url);
    }

    public void requestWithOptions(String path, String token, HTTPDownload.DownloadJSONFromURLInBackgroundListener listener) {
        // The separator depends on whether the path already has a query: "me" gives
        // "/me?access_token=t", while "me/feed?method=post" gives
        // "/me/feed?method=post&access_token=t".
        new HTTPDownload(listener).execute(InternalSettings.mFacebookGraphURL + "/" + path + (path.contains("?") ? "&" : "?") + "access_token=" + encode(token));
    }

    public static String encode(String value) {
        try {
            // A null value is encoded as an empty string, and spaces become "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
