/*
 * Subclasses supply the endpoint path and onSuccess, and execute takes one parameter list that
 * doInBackground POSTs through HTTPService. The background work comes back as a single result
 * object, either a JSONObject or the caught exception, which onPostExecute sorts on the main
 * thread.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One API call: POSTs the parameters in the background, then on the main thread hands an ok answer
 * to onSuccess, an error answer to listener.onFailure (with the request's uri) and an exception to
 * listener.onException.
 */
public abstract class ApiTask extends AsyncTask<List<BasicNameValuePair>, Void, Object> {

    private final HTTPService mHttpService;
    private final String mPath;
    /**
     * Protected so subclasses can cast it to their own listener type in onSuccess.
     */
    protected final ManagerListener mListener;

    public ApiTask(HTTPService httpService, String path, ManagerListener listener) {
        mHttpService = httpService;
        mPath = path;
        mListener = listener;
    }

    protected abstract void onSuccess(JSONObject json) throws JSONException;

    @Override
    protected Object doInBackground(List<BasicNameValuePair>... params) {
        try {
            // Only the first list passed to execute is sent.
            return mHttpService.post(mPath, params[0]);
        } catch (Exception e) {
            // The exception is returned as the result, because doInBackground cannot throw checked
            // exceptions to the main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            if (result instanceof Exception) {
                // Rethrowing sends background failures into the same catch as JSONExceptions from
                // onSuccess, so both reach onException.
                throw (Exception) result;
            }
            JSONObject json = (JSONObject) result;
            // Any status other than "ok", including a missing one, counts as an error answer.
            if ("ok".equals(json.optString("status"))) {
                onSuccess(json);
            } else {
                GarbevanError error = new GarbevanError(json.optString("code"), json.optString("message"));
                error.uri = HTTPService.getURI(mPath);
                mListener.onFailure(error);
            }
        } catch (Exception e) {
            mListener.onException(e);
        }
    }
}
