/*
 * Encodes the parameters as a UTF-8 form body, POSTs it to the server URL plus path, and parses
 * the answer as a JSON object. For status 400 and up, the answer is read from the error stream.
 * getURI builds the same absolute address for attaching to errors.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.InternalSettings;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the game server's API: form parameters POSTed to InternalSettings.mServerURL + path.
 */
public class HTTPService {

    public static URI getURI(String path) {
        return URI.create(InternalSettings.mServerURL + path);
    }

    /**
     * Returns the server's JSON answer, whatever its status.
     */
    public JSONObject post(String path, List<BasicNameValuePair> params) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        for (BasicNameValuePair param : params) {
            // A '&' goes only between pairs; e.g. a=1 and b="x y" give a=1&b=x+y.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getName(), "UTF-8"));
            // A null value sends the bare name with no '='.
            if (param.getValue() != null) {
                body.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(InternalSettings.mServerURL + path).openConnection();
        try {
            // Output must be enabled before getOutputStream is called.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // A body that is not JSON, such as an HTML error page, throws JSONException to the
            // caller.
            return new JSONObject(HTTPDownload.read(connection));
        } finally {
            // The connection is released even when writing or parsing throws.
            connection.disconnect();
        }
    }
}
