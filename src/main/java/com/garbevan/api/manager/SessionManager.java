/*
 * Builds form parameters that always start with the game key and runs them as ApiTask POSTs for
 * three calls: generating a user key, creating a session by device id or user key, and switching
 * to a Facebook session. Both session calls share startSession. It parses the session string, user
 * and game from an ok answer and turns a "maintenance" error code into onServerMaintenance.
 * Results arrive on the listener from ApiTask's main-thread callback.
 */
package com.garbevan.api.manager;

import com.garbevan.Config;
import com.garbevan.Game;
import com.garbevan.GarbevanError;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.ApiTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    public enum SocialServiceType {
        SocialServiceFacebook
    }

    private final HTTPService mHttpService;

    public SessionManager(HTTPService httpService) {
        mHttpService = httpService;
    }

    public void generateUserKey(Config config, long time, final SessionManagerListener listener) {
        List<BasicNameValuePair> params = gameParams(config);
        // The caller's time is sent as its decimal string, e.g. 12345 becomes "12345".
        params.add(new BasicNameValuePair("time", String.valueOf(time)));
        // The plain listener is used here, so an error answer goes straight to listener.onFailure
        // with no maintenance check.
        new ApiTask(mHttpService, "/api/session/generate_user_key", listener) {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                listener.onGeneratedUserKey(json.getString("user_key"));
            }
        }.execute(params);
    }

    /**
     * Logs in by the device id, or by the user key when udid is null.
     */
    public void createSession(Config config, String udid, String userKey, SessionManagerListener listener) {
        List<BasicNameValuePair> params = gameParams(config);
        // Exactly one credential is sent: udid when it is non-null, else user_key; a null userKey
        // is then encoded by HTTPService.post as a bare "user_key" name with no value.
        params.add(udid != null ? new BasicNameValuePair("udid", udid) : new BasicNameValuePair("user_key", userKey));
        startSession("/api/session/create", params, listener);
    }

    public void switchSession(Config config, SocialServiceType type, String token, SessionManagerListener listener) {
        List<BasicNameValuePair> params = gameParams(config);
        // The provider is fixed to facebook, the only SocialServiceType value.
        params.add(new BasicNameValuePair("provider", "facebook"));
        params.add(new BasicNameValuePair("token", token));
        startSession("/api/session/switch", params, listener);
    }

    /**
     * Returns a fresh mutable list on each call, so callers can append their own parameters.
     */
    private List<BasicNameValuePair> gameParams(Config config) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("game_key", config.mGameKey));
        return params;
    }

    /**
     * The error "maintenance" is reported through onServerMaintenance, other errors through onFailure.
     */
    private void startSession(String path, List<BasicNameValuePair> params, final SessionManagerListener listener) {
        // Wrapping listener in a NullSessionManagerListener keeps onException and the other
        // callbacks forwarding to it while only onFailure is overridden.
        new ApiTask(mHttpService, path, new NullSessionManagerListener(listener) {
            @Override
            public void onFailure(GarbevanError error) {
                // Comparing from the literal lets a null code fall through to the ordinary failure
                // path instead of throwing.
                if ("maintenance".equals(error.code)) {
                    listener.onServerMaintenance();
                } else {
                    // super forwards the error to listener through the base class's null check.
                    super.onFailure(error);
                }
            }
        }) {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                // A missing session, user or game key throws JSONException, which ApiTask reports
                // through onException; the splash list passed here is always empty.
                listener.onSessionCreated(json.getString("session"), new User(new UserModel(json.getJSONObject("user"))),
                        new Game(json.getJSONObject("game")), new ArrayList<Splash>());
            }
        }.execute(params);
    }
}
