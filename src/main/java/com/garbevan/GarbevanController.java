/*
 * Central singleton that the game builds with start. It owns one HTTPService, shared by the
 * session manager and the API tasks, along with the feature managers, the current user and game,
 * and the game's GarbevanListener. GarbevanCore writes each new session's user and game in through
 * the package-private setters, while the session id itself stays in GarbevanCore. requestUser is
 * the common path for user-changing calls: it adds the session to the parameters, runs an ApiTask
 * and replaces the current user before calling back. A connectivity receiver is switched on and
 * off by the resume and pause methods, and the dialog helpers need the static main activity set
 * first.
 */
package com.garbevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.manager.NearbyManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullAchievementManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.ApiTask;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.AchievementListener;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's entry point: made once by start, then reached through getInstance.
 */
public class GarbevanController {

    /**
     * Lets callers of requestUser react to the parsed user, which by then is already the current
     * user.
     */
    public interface UserRequestCallback {
        void onUser(UserModel user);
    }

    /**
     * Null until start runs; each call to start replaces the earlier instance.
     */
    private static GarbevanController mInstance;
    /**
     * Static and separate from the instance, so it can be set before start; the alert helpers
     * return null while it is null.
     */
    private static Activity mMainActivity;

    private final Context mAppContext;
    private final Config mConfig;
    private final InternalSettings mInternalSettings = new InternalSettings();
    private final HTTPService mHttpService = new HTTPService();
    /**
     * Declared after mHttpService, so field initialisers have already built the service this
     * manager is given.
     */
    private final SessionManager mSessionManager = new SessionManager(mHttpService);
    private final AchievementManager mAchievementManager = new AchievementManager();
    private final NotificationManager mNotificationManager = new NotificationManager();
    private final FacebookManager mFacebookManager = new FacebookManager();
    private final UserManager mUserManager = new UserManager();
    private final NearbyManager mNearbyManager = new NearbyManager();
    private final WebUiResourceUpdateManager mWebUiResourceUpdateManager;
    /**
     * Starts as the default User, so getCurrentUser and isGuest never see null before the first
     * session.
     */
    private User mCurrentUser = new User();
    private Game mCurrentGame;
    private GarbevanListener mGarbevanListener;
    private BroadcastReceiver mNetworkReceiver;

    private GarbevanController(Context context, Config config) {
        mAppContext = context;
        mConfig = config;
        // Built in the constructor rather than as a field initialiser because it needs the context
        // and config.
        mWebUiResourceUpdateManager = new WebUiResourceUpdateManager(context, config);
    }

    public static void start(Context context, HashMap<String, Object> params, LaunchDashboardDelegate delegate) {
        // The config is read from params under the key "config"; a value of another type throws
        // ClassCastException, and a missing entry leaves the config null.
        mInstance = new GarbevanController(context, (Config) params.get("config"));
    }

    public static GarbevanController getInstance() {
        return mInstance;
    }

    public static Activity getMainActivity() {
        return mMainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    /**
     * Reads the GarbevanCore singleton, so it returns null until a session has been set there.
     */
    public static String getSessionID() {
        return GarbevanCore.getInstance().getSessionID();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public Config getConfig() {
        return mConfig;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Package-private; GarbevanCore.setSession calls it when a session is created or switched.
     */
    void setCurrentUser(User user) {
        mCurrentUser = user;
    }

    public Game getCurrentGame() {
        return mCurrentGame;
    }

    void setCurrentGame(Game game) {
        mCurrentGame = game;
    }

    public boolean isGuest() {
        return mCurrentUser.isGuest();
    }

    /**
     * True once the user chose, on the registration screen, to register later.
     */
    public boolean isUnRegisterUser() {
        return Preferences.isUnRegisterUser(mAppContext);
    }

    public InternalSettings getInternalSettings() {
        return mInternalSettings;
    }

    public HTTPService getHttpService() {
        return mHttpService;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public AchievementManager getAchievementManager() {
        return mAchievementManager;
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public WebUiResourceUpdateManager getWebUiResourceUpdateManager() {
        return mWebUiResourceUpdateManager;
    }

    public FacebookManager getFacebookManager() {
        return mFacebookManager;
    }

    public UserManager getUserManager() {
        return mUserManager;
    }

    public NearbyManager getNearbyManager() {
        return mNearbyManager;
    }

    public GarbevanListener getGarbevanListener() {
        return mGarbevanListener;
    }

    public void setGarbevanListener(GarbevanListener listener) {
        mGarbevanListener = listener;
    }

    public boolean isConnectedToNetwork() {
        // With no active network getActiveNetworkInfo gives null, which counts as disconnected.
        NetworkInfo info = ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the listener of each connectivity change, and of a lost session when the connection
     * drops while one is active.
     */
    public void resumeMonitoringNetwork() {
        // Returning early keeps repeated calls from registering a second receiver.
        if (mNetworkReceiver != null) {
            return;
        }
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity is queried afresh on each broadcast rather than read from the
                // intent.
                boolean connected = isConnectedToNetwork();
                if (mGarbevanListener != null) {
                    mGarbevanListener.onDeviceStateChange(connected);
                    // A lost session is reported only when the drop happens while GarbevanCore
                    // holds a session id; with no listener set, the broadcast is ignored.
                    if (!connected && GarbevanCore.getInstance().hasActiveSession()) {
                        mGarbevanListener.onSessionLost();
                    }
                }
            }
        };
        mAppContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void pauseMonitoringNetwork() {
        if (mNetworkReceiver != null) {
            mAppContext.unregisterReceiver(mNetworkReceiver);
            // Cleared so that a later resumeMonitoringNetwork registers again; a second pause does
            // nothing.
            mNetworkReceiver = null;
        }
    }

    /**
     * Adapts the achievement manager's callbacks to the UI listener, passing gameId and position
     * back unchanged so the caller can match the answer to the row that asked for it.
     */
    public void getUnlockedAchievements(final String gameId, final AchievementListener listener, final int position) {
        mAchievementManager.unlocks(mCurrentUser, mHttpService, gameId, new NullAchievementManagerListener() {
            @Override
            public void onAchievementUnlocksSuccess(List<Achievement> unlockedAchievements) {
                listener.onDidGetUnlockAchievements(gameId, unlockedAchievements, position);
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onException(exn);
            }
        });
    }

    public GarbevanAlertDialog garbevanAlertOK(String title, String message) {
        // Returns null when no main activity has been set.
        return mMainActivity == null ? null : new GarbevanAlertDialog(mMainActivity, title, message, 0);
    }

    public GarbevanAlertDialog garbevanAlertOKCancel(String okText, String title, String message) {
        if (mMainActivity == null) {
            return null;
        }
        // Same as garbevanAlertOK, but the last argument is 1 and the OK button is relabelled with
        // okText.
        GarbevanAlertDialog dialog = new GarbevanAlertDialog(mMainActivity, title, message, 1);
        dialog.getOkButton().setText(okText);
        return dialog;
    }

    /**
     * POSTs the session and params to path; the answer's user becomes the current user.
     */
    public void requestUser(String path, List<BasicNameValuePair> params, ManagerListener listener, final UserRequestCallback callback) {
        // Copied so that adding the session parameter leaves the caller's list unchanged.
        List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>(params);
        // String.valueOf turns a missing session id into the text "null" rather than throwing.
        data.add(new BasicNameValuePair("session", String.valueOf(getSessionID())));
        new ApiTask(mHttpService, path, listener) {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                // A missing "user" object throws JSONException out of onSuccess, and the current
                // user stays unchanged.
                UserModel user = new UserModel(json.getJSONObject("user"));
                // The current user is replaced before the callback runs, so a callback that reads
                // getCurrentUser sees the new user.
                mCurrentUser = new User(user);
                callback.onUser(user);
            }
        }.execute(data);
    }

    public void linkFacebook(final FacebookManagerListener listener) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The Facebook token stored through InternalSettings is sent under the name "token".
        params.add(new BasicNameValuePair("token", mInternalSettings.getFacebookKey()));
        requestUser("/api/facebook/link", params, listener, new UserRequestCallback() {
            @Override
            public void onUser(UserModel user) {
                listener.onFacebookLinkSuccess(user);
            }
        });
    }

    public void unlinkFacebook(final FacebookManagerListener listener) {
        // No parameters beyond the session, which requestUser adds.
        requestUser("/api/facebook/unlink", new ArrayList<BasicNameValuePair>(), listener, new UserRequestCallback() {
            @Override
            public void onUser(UserModel user) {
                listener.onFacebookUnlinkSuccess();
            }
        });
    }

    /**
     * Logs in as the user linked to the social account; on success that user is current.
     */
    public void switchUserBySocial(SessionManager.SocialServiceType type, String token, String secret, final SessionManagerListener listener) {
        mSessionManager.switchSession(mConfig, type, token, new NullSessionManagerListener(listener) {
            @Override
            public void onSessionCreated(String session, User user, Game game, List<Splash> splash) {
                // The session, user and game are stored before the game listener and the caller
                // hear of the switch, so both already see the new user; onSwitchUser fires only if
                // a listener is set.
                GarbevanCore.getInstance().setSession(session, user, game);
                if (mGarbevanListener != null) {
                    mGarbevanListener.onSwitchUser(user);
                }
                listener.onSessionCreated(session, user, game, splash);
            }
        });
    }

    public void sendRequestToFacebook(String path, String token, Garbevan.RequestToFacebookListener listener) {
        // The path is relative to the Graph base URL, and requestWithOptions appends the token.
        mFacebookManager.requestWithOptions(path, token, listener);
    }

    public void postToFacebookWall(String userId, String token, String message, Garbevan.PostToFacebookWallListener listener) {
        // The message is URL-encoded, and because this path already holds a "?",
        // requestWithOptions appends the token with "&". For example, user "42", message "hi
        // there" and token "t" give "42/feed?method=post&message=hi+there&access_token=t".
        mFacebookManager.requestWithOptions(userId + "/feed?method=post&message=" + FacebookManager.encode(message), token, listener);
    }
}
