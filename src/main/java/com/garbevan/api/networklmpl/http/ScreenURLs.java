/*
 * Builds file: URLs for named pages inside the web UI root that WebUiResourceUpdateManager
 * extracts. The URL is built whether or not extraction has happened yet.
 */
package com.garbevan.api.networklmpl.http;

import android.net.Uri;

import com.garbevan.api.manager.WebUiResourceUpdateManager;

import java.io.File;

public class ScreenURLs {

    public static String getPrivacyPolicyScreenURL() {
        return screen("privacy_policy.html");
    }

    public static String getRegistrationScreenURL() {
        return screen("registration.html");
    }

    private static String screen(String name) {
        return Uri.fromFile(new File(WebUiResourceUpdateManager.getRootDirectory(), name)).toString();
    }
}
