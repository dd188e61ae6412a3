/*
 * Process-wide holder of the server session id, plus the login flow that creates it.
 * startLoginSystem asks the controller's SessionManager for a session. On success, setSession
 * stores the id, pushes the user and game into GarbevanController and the game's achievements into
 * MasterManager, and background data synchronisation then starts. GarbevanController must be
 * started first, because both the login and setSession reach it through getInstance.
 */
package com.garbevan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.Preferences;

import java.util.List;

/**
 * Holds the server session and runs the login.
 */
public class GarbevanCore {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static GarbevanCore mInstance = new GarbevanCore();
    private String mSessionID;
    private boolean mLoggingIn;

    public static GarbevanCore getInstance() {
        return mInstance;
    }

    public String getSessionID() {
        return mSessionID;
    }

    public boolean hasActiveSession() {
        return mSessionID != null;
    }

    /** True from startLoginSystem until the login succeeds or fails. */
    public boolean isLoggingIn() {
        return mLoggingIn;
    }

    void setSession(String session, User user, Game game) {
        mSessionID = session;
        GarbevanController.getInstance().setCurrentUser(user);
        GarbevanController.getInstance().setCurrentGame(game);
        // The game must not be null here, since its achievements are read without a check.
        MasterManager.getInstance().setAchievements(game.getAchievements());
    }

    /**
     * Creates the session by the device id, or, with IMEI login disabled, by the user key saved
     * for the current user. The key is then saved under the logged-in user's id as well.
     */
    public void startLoginSystem(Looper looper) {
        final GarbevanController controller = GarbevanController.getInstance();
        final Context context = controller.getAppContext();
        // The handler targets the caller's looper, so onSessionCreated reaches the game on that
        // looper; failures and exceptions below are reported directly on whatever thread the
        // session manager calls back on.
        final Handler handler = new Handler(looper);
        Config config = controller.getConfig();
        mLoggingIn = true;
        // With IMEI login disabled, the saved user key for the current user's id is sent and the
        // device id is left null; otherwise only the Android id is sent.
        final String userKey = config.isIMEILoginDisabled() ? Preferences.getUserKey(context, controller.getCurrentUser().getStringUserId()) : null;
        String udid = config.isIMEILoginDisabled() ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        controller.getSessionManager().createSession(config, udid, userKey, new NullSessionManagerListener() {
            @Override
            public void onSessionCreated(String session, final User user, Game game, List<Splash> splash) {
                // The session is stored first, so hasActiveSession is already true when the
                // listener and the synchronisation thread run.
                setSession(session, user, game);
                mLoggingIn = false;
                if (userKey != null) {
                    // Saving the key under the new user's id lets a later login find it while that
                    // user is current.
                    Preferences.saveUserKey(context, userKey, user.getStringUserId());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller.getGarbevanListener() != null) {
                            controller.getGarbevanListener().onSessionCreated(user);
                        }
                    }
                });
                // Started only after setSession, because synchronisation sends the stored session
                // id.
                new DataSynchronizer.FeatureDataSynchronizationThread().start();
            }

            @Override
            public void onFailure(GarbevanError error) {
                mLoggingIn = false;
                if (controller.getGarbevanListener() != null) {
                    controller.getGarbevanListener().onFailure(error);
                }
            }

            @Override
            public void onServerMaintenance() {
                // Maintenance is reported as an ordinary failure with code "maintenance" and the
                // session-create URI; going through onFailure also clears mLoggingIn.
                GarbevanError error = new GarbevanError("maintenance", "Server maintenance.");
                error.uri = HTTPService.getURI("/api/session/create");
                onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                mLoggingIn = false;
                if (controller.getGarbevanListener() != null) {
                    controller.getGarbevanListener().onException(exn);
                }
            }
        });
    }
}
