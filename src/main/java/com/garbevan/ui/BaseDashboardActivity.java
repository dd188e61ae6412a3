/*
 * Base activity for dashboard screens. While started it registers itself as the controller's main
 * activity, and it relays one native startActivityForResult at a time back to the caller's
 * callback. Its GarbevanListener methods are empty, so subclasses override only the ones they
 * need.
 */
package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanListener;
import com.garbevan.User;

public abstract class BaseDashboardActivity extends Activity implements GarbevanListener {

    /**
     * Fixed request code marking results meant for mCallback. Results with any other code go to
     * the normal handling.
     */
    private static final int NATIVE_REQUEST_CODE = 1001;

    private NativeRequest.StartActivityForResultCallback mCallback;

    @Override
    protected void onStart() {
        super.onStart();
        // The dashboard takes the main-activity role only: the game stays the listener, so the
        // login callbacks reach it while the dashboard is open.
        if (GarbevanController.getInstance() != null) {
            GarbevanController.setMainActivity(this);
        }
    }

    public void dismissDashboard() {
        finish();
    }

    public void startActivityForResult(Intent intent, NativeRequest.StartActivityForResultCallback callback) {
        // Only one pending callback is held, so a second call before the result arrives replaces
        // the first.
        mCallback = callback;
        startActivityForResult(intent, NATIVE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NATIVE_REQUEST_CODE && mCallback != null) {
            NativeRequest.StartActivityForResultCallback callback = mCallback;
            // Cleared before the call, so the callback runs once and can start a new request from
            // inside itself.
            mCallback = null;
            callback.onActivityResult(data);
        } else {
            // Other codes, or this code with no pending callback, are handled by the default
            // Activity handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onUserUpdate() {
    }

    public void onTwitterLinkChange() {
    }

    public void onSessionLost() {
    }

    public void onDeviceStateChange(boolean connected) {
    }

    public void onSessionCreated(User user) {
    }

    public void onSessionCreatedWithDataSynced() {
    }

    public void onException(Exception exn) {
    }

    public void onFailure(GarbevanError error) {
    }
}
