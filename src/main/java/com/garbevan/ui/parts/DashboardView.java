package com.garbevan.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.BaseDashboardActivity;
import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.UpdateDashboardActivity;
import com.garbevan.ui.controller.NativeController;

public class DashboardView extends WebView {

    /**
     * The host activity checks this code to tell update results apart from others.
     */
    public static final int UPDATE_REQUEST_CODE = 1000;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Needed so the local file: pages of the web UI can load.
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("garbevan://")) {
                    // Returning false lets the WebView load other URLs itself, such as http pages.
                    return false;
                }
                PNLog.d(LogFilter.DASHBOARD, "Native request: " + url);
                NativeController.dispatch(new NativeRequest(DashboardView.this, (BaseDashboardActivity) getContext(), Uri.parse(url)));
                return true;
            }
        });
    }

    private WebUiResourceUpdateManager manager() {
        return GarbevanController.getInstance().getWebUiResourceUpdateManager();
    }

    public void loadHome() {
        loadUrl(manager().getHomeScreenUrl());
    }

    @Override
    public void loadUrl(String url) {
        // Only local file: pages wait for the update; null, http and other URLs go straight to the
        // WebView.
        if (url != null && url.startsWith("file:") && !manager().isUpToDate()) {
            PNLog.i(LogFilter.DASHBOARD, "Web UI is not up to date; updating before " + url);
            Intent intent = new Intent(getContext(), UpdateDashboardActivity.class);
            intent.putExtra(UpdateDashboardActivity.INTENT_EXTRA_STACK_URI, url);
            // With no network the update screen is told only to extract, not to download.
            intent.putExtra(UpdateDashboardActivity.INTENT_EXTRA_EXTRACT_ONLY, !GarbevanController.getInstance().isConnectedToNetwork());
            ((Activity) getContext()).startActivityForResult(intent, UPDATE_REQUEST_CODE);
        } else {
            super.loadUrl(url);
        }
    }
}
