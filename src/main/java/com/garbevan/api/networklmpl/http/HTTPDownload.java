/*
 * Fetches a URL with a plain GET and returns the body text; an error status becomes an
 * HttpFailureException. As an AsyncTask, doInBackground turns each IO failure into that exception
 * and returns it as its result. onPostExecute then picks success or failure by the result's type.
 * read is shared with HTTPService for reading either the normal or the error stream.
 */
package com.garbevan.api.networklmpl.http;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a JSON document in the background and hands the text to the listener on the main thread.
 */
public class HTTPDownload extends AsyncTask<String, Void, Object> {

    public interface DownloadJSONFromURLInBackgroundListener {
        void onSuccess(String json_string);
        void onFailure(HttpFailureException mHttpFailureException);
    }

    private final DownloadJSONFromURLInBackgroundListener mListener;

    public HTTPDownload(DownloadJSONFromURLInBackgroundListener listener) {
        mListener = listener;
    }

    /**
     * The body of the answer; an HTTP error status throws HttpFailureException with the error's
     * message and code from a {"error":{"message":..,"code":..}} body.
     */
    public static String download(String url) throws IOException, HttpFailureException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The body is read before the status check; read picks the error stream for status 400
            // and up.
            String body = read(connection);
            if (connection.getResponseCode() >= 400) {
                // An error body that is not JSON throws JSONException, which is caught below and
                // turned into a failure carrying the parser's message.
                JSONObject error = new JSONObject(body).optJSONObject("error");
                HttpFailureException failure = new HttpFailureException(error == null ? "HTTP " + connection.getResponseCode() : error.optString("message"));
                // code is null when there is no error object or no code key; e.g.
                // {"error":{"message":"x"}} gives message x and code null.
                failure.code = error == null ? null : error.optString("code", null);
                throw failure;
            }
            return body;
        } catch (org.json.JSONException e) {
            throw new HttpFailureException(e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    static String read(HttpURLConnection connection) throws IOException {
        // getErrorStream can be null, for instance with no error body; the loop then reads nothing
        // and returns an empty string.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Bytes are decoded as UTF-8 regardless of the response charset.
        return out.toString("UTF-8");
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            // Only the first URL is used.
            return download(urls[0]);
        } catch (HttpFailureException e) {
            // Exceptions are returned, not thrown, so onPostExecute can tell them apart by type on
            // the main thread.
            return e;
        } catch (IOException e) {
            return new HttpFailureException(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof HttpFailureException) {
            mListener.onFailure((HttpFailureException) result);
        } else {
            // Any other result is the body string.
            mListener.onSuccess((String) result);
        }
    }
}
