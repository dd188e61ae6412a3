/*
 * Opens the store app's search for a given package name through a market: view intent.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtil {

    public static void searchAndroidMarketForPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packageName));
        // NEW_TASK lets a Context that is not an activity, such as the application, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
