package com.garbevan.ui;

import android.content.Intent;
import android.net.Uri;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One garbevan://Name/action?k=v request from the dashboard page and the result sent back to it.
 */
public class NativeRequest {

    public interface StartActivityForResultCallback {
        void onActivityResult(Intent data);
    }

    public DashboardView dashboard;
    public BaseDashboardActivity requestController;
    public ManagerListener defaultManagerListener = new DefaultManagerListener();

    private final String mName;
    private final String mAction;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private JSONObject mResult = new JSONObject();
    /**
     * Set by an action that will answer later, and read by the dispatcher once the action returns.
     */
    private boolean mWaiting;

    public NativeRequest(DashboardView dashboard, BaseDashboardActivity controller, Uri uri) {
        this.dashboard = dashboard;
        this.requestController = controller;
        mName = uri.getHost();
        List<String> segments = uri.getPathSegments();
        // A URL with no path leaves the action null.
        mAction = segments.isEmpty() ? null : segments.get(0);
        for (String key : uri.getQueryParameterNames()) {
            // getQueryParameter decodes the value and returns the first one, so a repeated key
            // keeps only its first value.
            mParams.put(key, uri.getQueryParameter(key));
        }
    }

    public String getName() {
        return mName;
    }

    public String getAction() {
        return mAction;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public boolean isWaitingForServerResponse() {
        return mWaiting;
    }

    public void waitForServerResponse() {
        mWaiting = true;
    }

    public void setAsOk() {
        // Replaces the result, dropping any keys from an earlier setAs call.
        mResult = new JSONObject();
        put("status", "ok");
    }

    public void setAsOkWithObject(Object obj, String key) {
        setAsOk();
        // Added after the status, e.g. setAsOkWithObject(5, "count") gives
        // {"status":"ok","count":5}.
        put(key, obj);
    }

    public void setAsError() {
        mResult = new JSONObject();
        put("status", "error");
    }

    public void setAsError(String message) {
        setAsError();
        // A null message removes the key, so the page gets only {"status":"error"}.
        put("message", message);
    }

    private void put(String key, Object value) {
        try {
            // Fails only on keys or values JSON can't hold, such as non-finite numbers. The
            // failure is logged and the key is left out.
            mResult.put(key, value);
        } catch (JSONException e) {
            PNLog.e(e);
        }
    }

    public void performCallback() {
        PNLog.d(LogFilter.DASHBOARD, mName + "/" + mAction + " -> " + mResult);
        // The result's JSON text is spliced into the script, e.g.
        // garbevanCallback({"status":"ok"}). The null second argument means the script's return
        // value is ignored.
        dashboard.evaluateJavascript("garbevanCallback(" + mResult + ")", null);
    }

    public void startActivityForResult(Intent intent, StartActivityForResultCallback callback) {
        // The activity holds one pending callback, so a later call replaces an earlier one's
        // callback.
        requestController.startActivityForResult(intent, callback);
    }

    /** Answers the page once: a success as ok, a failure or exception as an error. */
    private class DefaultManagerListener implements FacebookManagerListener {

        /**
         * Sets the status and sends it in one step, so each manager callback answers the page by
         * itself.
         */
        private void answer(boolean ok, String message) {
            if (ok) {
                setAsOk();
            } else {
                setAsError(message);
            }
            performCallback();
        }

        public void onFailure(GarbevanError error) {
            answer(false, error == null ? null : error.message);
        }

        public void onException(Exception exn) {
            answer(false, exn == null ? null : exn.getMessage());
        }

        /**
         * Completion alone sends nothing; the page hears only from the success, failure and
         * exception callbacks.
         */
        public void onComplete() {
        }

        public void onFacebookLoginSuccess() {
            answer(true, null);
        }

        public void onFacebookLoginFailure(String errorMsg) {
            answer(false, errorMsg);
        }

        public void onFacebookLoginCancel() {
            // A cancel is reported to the page as an error with this fixed message.
            answer(false, "login has been canceled.");
        }

        public void onFacebookLinkSuccess(UserModel facebookLinkedUser) {
            answer(true, null);
        }

        public void onFacebookUnlinkSuccess() {
            answer(true, null);
        }
    }
}
