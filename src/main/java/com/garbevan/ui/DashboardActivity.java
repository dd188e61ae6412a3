/*
 * Shows the dashboard page: it builds the layout, can hide the header, wires the Home and Dismiss
 * buttons and loads the intent's URL into the DashboardView. When that view sends a load through
 * the web UI update screen, the result comes back here. RESULT_OK loads the returned URL, code 2
 * closes the dashboard, and anything else goes to the base class for native request callbacks.
 */
package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.ui.parts.DashboardView;

public class DashboardActivity extends BaseDashboardActivity {

    private DashboardView mDashboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_dashboard);
        // The header row is hidden only when the caller sets this extra, as the privacy policy
        // launch does.
        if (getIntent().getBooleanExtra("com.garbevan.Dashboard.hideHeader", false)) {
            findViewById(R.id.Dashboard_LinearLayout02).setVisibility(View.GONE);
        }
        mDashboardView = (DashboardView) findViewById(R.id.WebView01);
        findViewById(R.id.HomeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDashboardView.loadHome();
            }
        });
        findViewById(R.id.DismissButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDashboard();
            }
        });
        // Goes through DashboardView.loadUrl, which can start the update screen instead of loading
        // right away.
        mDashboardView.loadUrl(getIntent().getStringExtra("com.garbevan.Garbevan.url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DashboardView.UPDATE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The returned intent is read only on RESULT_OK, where the update screen supplies the
            // URL to resume.
            mDashboardView.loadUrl(data.getStringExtra(UpdateDashboardActivity.RESULT_INTENT_EXTRA_STACK_URI));
        } else if (requestCode == DashboardView.UPDATE_REQUEST_CODE && resultCode == 2) {
            dismissDashboard();
        } else {
            // Passing other results on lets BaseDashboardActivity deliver its own request code to
            // a pending callback.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSwitchUser(User user) {
    }

    public void onLogOut() {
    }

    public void onLogIn() {
    }

    public void onGameUpdateCatched(String marketURL) {
    }
}
