/*
 * Bridges a Unity player activity to the SDK controller: the first onCreate starts the controller
 * and begins login, either at once or after a user key is found or generated. onStart and onResume
 * register this activity as the controller's main activity and listener, and onStop undoes that.
 * Controller callbacks are forwarded to protected hook methods that subclasses override. Dashboard
 * screens open as a child activity whose return triggers onDashboardDisappeared. One Handler field
 * drives both the agreement poll and the user-key retry loop, and either loop starts only while
 * that field is null. Subclasses must supply getGameConfig, which feeds the start parameters.
 */
package jp.co.belvatia.mogumon2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbevan.Config;
import com.garbevan.InternalSettings;
import com.garbevan.LaunchDashboardDelegate;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanListener;
import com.garbevan.User;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.UserKeyUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;
import com.garbevan.util.MiscUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * GarbevanSDKとUnityを連携させるためのActivity.<br/>
 * このクラスを継承してPankiaSDKを連携させてください。
 */
public abstract class UnityGarbevanActivity extends UnityPlayerActivity implements GarbevanListener, LaunchDashboardDelegate {

    /**
     * Period between checks in the agreement poll, used both while agreement is missing and while
     * login is still running.
     */
    private static final long CHECK_AGREE_INTERVAL_TIME_MILLIS = 2000;
    /**
     * Delay before the version-up notification is shown after a session is created.
     */
    private static final long SHOW_VERSION_UP_NOTIFICATION_DELAY = 1500;
    /**
     * Wait before retrying user key generation after onFailure or onException; retries repeat
     * until a key arrives.
     */
    private static final long GENERATE_USERKEY_DELAY_TIME_MILLIS = 8000;
    /**
     * Marks dashboard launches so onActivityResult can tell their return from the other handled
     * request code, 300.
     */
    private static final int LAUNCHDASHBOARD_REQUEST_CODE = 444;
    /**
     * Shared by the agreement poll and the user-key retry loop; a non-null value blocks either
     * loop from starting, and the agreement poll sets it back to null when it ends.
     */
    private Handler mHandler;
    /**
     * Loading dialog for the online agreement wait; it is set to null after each dismiss so later
     * polls can tell whether one still exists.
     */
    private ProgressDialog mProgressDialog;

    /*
     * LoginCallback
     */
    protected void onUserDidLogin(User user) {
    }
    /**
     * Called from onSessionCreatedWithDataSynced.
     */
    protected void onUserDidLoginWithDataSynced() {
    }
    /**
     * Called from onFailure, but only for failures of the session creation request.
     */
    @SuppressWarnings("unused")
    protected void onUserDidFailToLogin(GarbevanError error) {
    }
    /**
     * Called from onSessionLost.
     */
    protected void onUserDidBecomeOffline() {
    }
    /**
     * Called from onLogOut.
     */
    protected void onUserDidLogout() {
    }

    /*
     * StartupCallback
     */
    protected void onGarbevanStart() {
    }
    protected void onGarbevanStartFailed() {
    }

    /*
     * PurchaseCallback
     */
    public void onSuspendedPurchaseFinished(String productID) {
    }

    /*
     * DashboardCallback
     */
    protected void onDashboardAppeared() {
    }
    /**
     * Called from onActivityResult when a dashboard launch returns; the base version sends
     * closeGarbevanDashboard to ReceiveMessage on the Unity object NativeMsgReceiver, so an
     * override that skips super stops that message.
     */
    protected void onDashboardDisappeared() {
    	UnityPlayer.UnitySendMessage("NativeMsgReceiver", "ReceiveMessage", "closeGarbevanDashboard");
    }

    /**
     * インターフェース:ダッシュボードの起動
     */
    @Override
    @Deprecated
    public void launchDashboardDelegate(String url) {
        // Three paths: with IMEI login enabled and the current agreement version not stored, it
        // shows the privacy policy and polls for agreement; an online guest who isn't an
        // unregistered user gets the registration page with url pending; anything else opens url
        // directly. A null controller only produces an alert.
        GarbevanController pnController = GarbevanController.getInstance();
        if (pnController != null) {
            if (pnController.getConfig().isIMEILoginDisabled() == false && Preferences.getStateOfAgreement(this, InternalSettings.mAgreementVersion) == false) {
                // The poll starts before the policy page opens so that the dashboard follows once
                // agreement is stored; if a loop already holds mHandler, no new poll starts.
                startLaunchDashboardRunnable();
                launchDashboardWithPrivacyPolicy(this);
            } else {
                if (pnController.isGuest() && pnController.isConnectedToNetwork() && pnController.isUnRegisterUser() == false) {
                    launchDashboardWithStartUp(this, url);
                } else {
                    launchDashboard(this, url);
                }
            }
        } else {
            showNotSignedInMessage();
        }
    }

    /**
     * Each setContentView variant re-adds the notification overlay after the new content, so the
     * overlay stays above whatever layout replaced the old one.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        addNotificationBarView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        addNotificationBarView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        addNotificationBarView();
    }

    /**
     * Shown when no controller exists, or when the agreement poll sees login end without a
     * session.
     */
    private void showNotSignedInMessage() {
        new GarbevanAlertDialog(this, this.getString(R.string.PN_UI_Connection_Fail), this.getString(R.string.PN_UI_SERVERERROR_not_signed_in_message), 0).show();
    }

    /*
     * Launch dashboard
     */
    private Runnable waitToAgreeToPrivacyPolicyRunnable = new Runnable() {

        // Repeats every 2000 ms until agreement for the current version is stored, then ends by
        // opening the dashboard, by showing the not-signed-in alert, or keeps polling while login
        // is in progress. Every ending sets mHandler to null so a later launch can start a new
        // wait.
        @Override
        public void run() {
            GarbevanController pnController = GarbevanController.getInstance();
            Context context = pnController.getAppContext();
            if (Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion)) {
                if (pnController.isConnectedToNetwork()) {
                    // Only one dialog is shown across repeated polls; isFinishing keeps a dialog
                    // from being opened on an activity that is closing.
                    if (mProgressDialog == null || mProgressDialog.isShowing() == false) {
                    	if (!isFinishing()) {
                    		mProgressDialog = ProgressDialog.show(UnityGarbevanActivity.this, "", "Loading. Please wait...", true);
                    	}
                    }
                    // Online, it keeps polling until a session exists or the login fails. A guest
                    // session ends the loop without opening the dashboard, and only dismisses the
                    // dialog.
                    if (GarbevanCore.getInstance().hasActiveSession()) {
                        if(pnController.getCurrentUser().isGuest() == false){
                            launchDashboard(context);
                        }
                        if(mProgressDialog != null){
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        mHandler = null;
                    } else if (GarbevanCore.getInstance().isLoggingIn() == false) {
                        // The login failed, so no session will come: the wait ends with the
                        // not-signed-in message.
                        if(mProgressDialog != null){
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        showNotSignedInMessage();
                        mHandler = null;
                    } else {
                        mHandler.postDelayed(waitToAgreeToPrivacyPolicyRunnable, CHECK_AGREE_INTERVAL_TIME_MILLIS);
                    }
                } else {
                    // Offline, it opens the home screen at once instead of waiting for a session,
                    // and closes a loading dialog left from an earlier online poll.
                    if(mProgressDialog != null){
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    launchDashboard(context);
                    mHandler = null;
                }
            } else {
                // Agreement not yet stored: poll again later without touching the dialog or
                // checking the network.
                mHandler.postDelayed(waitToAgreeToPrivacyPolicyRunnable, CHECK_AGREE_INTERVAL_TIME_MILLIS);
            }
        }
    };

    private Runnable generateUserkeyRunnable = new Runnable() {

        @Override
        public void run() {
            // Requests a new user key stamped with the current Unix time; each failure or
            // exception reschedules this runnable on mHandler, and success ends the loop by saving
            // the key and starting login.
            final GarbevanController pnController = GarbevanController.getInstance();
            pnController.getSessionManager().generateUserKey(pnController.getConfig(), MiscUtil.getUnixTime(), new NullSessionManagerListener() {
                @Override
                public void onFailure(GarbevanError error) {
                    PNLog.w("SessionManager.generateUserKey is failed. " + (error == null ? "" : error.message));
                    mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);
                }
                @Override
                public void onException(Exception exn) {
                    PNLog.w("SessionManager.generateUserKey is failed. " + (exn == null ? "" : exn.getMessage()));
                    mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);
                }
                @Override
                public void onGeneratedUserKey(String encryptedUserkey) {
                    // The key arrives encrypted and is decrypted with the config's game secret, so
                    // the saved value is the decrypted form that loginWithoutIMEI reads back with
                    // getUserKey under the same user ID.
                    String userkey = Aes256.decryptString(pnController.getConfig().getGameSecret(), encryptedUserkey);
                    Preferences.saveUserKey(pnController.getAppContext(), userkey, pnController.getCurrentUser().getStringUserId());
                    startToLogin();
                }
            });
        }
    };

    /**
     * スレッド:同意が得られた場合、ダッシュボードを起動する
     */
    private void startLaunchDashboardRunnable(){
        // The Handler uses the looper of the controller's main activity, so the poll runs on the
        // main thread where it can show dialogs and start activities.
        if (mHandler == null) {
            mHandler = new Handler(GarbevanController.getMainActivity().getMainLooper());
            mHandler.post(waitToAgreeToPrivacyPolicyRunnable);
        }
    }

    private void startToGenerateUserkey() {
        // Same null guard as the agreement poll, so a running loop of either kind keeps this one
        // from starting.
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
            mHandler.post(generateUserkeyRunnable);
        }
    }

    private void launchDashboardWithPrivacyPolicy(Context context) {
        // Deletes the web UI resource root directory before the policy page opens, and the extra
        // hides the dashboard header for that page.
        WebUiResourceUpdateManager.deleteRootDirectory();
        Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
        intent.putExtra("com.garbevan.Dashboard.hideHeader", true);
        launchDashboardAtUrl(context, intent, ScreenURLs.getPrivacyPolicyScreenURL());
    }

    private void launchDashboardWithStartUp(Context context, String suspendedURL) {
        PNLog.d(LogFilter.ACTIVITY, "Start to load register page. SuspendedURL is " + suspendedURL);
        Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
        // A pending URL is encoded as UTF-8 and sent as the single query value
        // dashboard_pended_url, so characters such as ? or & in it don't split the registration
        // URL; if encoding fails, the plain registration page opens.
        if (suspendedURL != null) {
            try {
                suspendedURL = URLEncoder.encode(suspendedURL, "UTF-8");
                launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL() + "?" + "dashboard_pended_url=" + suspendedURL);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
            }
        } else {
            launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
        }
    }

    /**
     * All dashboard launches pass through here: onDashboardAppeared fires first, then the activity
     * starts with CLEAR_TOP, the URL extra and LAUNCHDASHBOARD_REQUEST_CODE, so its return reaches
     * onActivityResult and onDashboardDisappeared.
     */
    private void launchDashboardAtUrl(Context context, Intent intent, String url) {
        onDashboardAppeared();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.garbevan.Garbevan.url", url);
        startActivityForResult(intent, LAUNCHDASHBOARD_REQUEST_CODE);
    }

    private void launchDashboard(Context context) {
        // Without an explicit URL, the dashboard opens at the home screen URL from the web UI
        // resource update manager.
        launchDashboard(context, GarbevanController.getInstance().getWebUiResourceUpdateManager().getHomeScreenUrl());
    }

    private void launchDashboard(Context context, String url) {
        Intent intent = new Intent(this, InternalSettings.mDashboardActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.garbevan.Garbevan.url", url);
        launchDashboardAtUrl(context, intent, url);
    }

    /*
     * ログイン
     */
    private void startToLogin() {
        // Login is run by the core; its progress is what the agreement poll reads through
        // isLoggingIn and hasActiveSession.
        GarbevanCore core = GarbevanCore.getInstance();
        Looper looper = GarbevanController.getInstance().getAppContext().getMainLooper();
        core.startLoginSystem(looper);
    }

    private void registerActivity() {
        // onStop undoes the first two steps and later pauses network monitoring.
        GarbevanController.setMainActivity(this);
        GarbevanController.getInstance().setGarbevanListener(this);
        GarbevanController.getInstance().resumeMonitoringNetwork();
    }

    @Deprecated
    private FrameLayout frameLayout;

    @Deprecated
    protected void addNotificationBarView() {
        // One FrameLayout is kept for the activity's lifetime; it is detached from any earlier
        // parent first, because Android refuses to add a view that already has a parent, and
        // adding it last puts it above the content.
        if ( frameLayout == null ) {
            frameLayout = new FrameLayout(this);
        }
        ViewGroup parent = (ViewGroup)frameLayout.getParent();
        if( parent != null ) {
            parent.removeView(frameLayout);
        }
        // FILL_PARENT sizes the overlay to the whole window; onResume hands this layout to the
        // notification manager as its container.
        addContentView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Each DisableGarbevan method calls only UnityPlayerActivity's lifecycle method, skipping this
     * class's registration and cleanup, for subclasses that override that lifecycle step.
     */
    protected void onStartDisableGarbevan() {
        super.onStart();
    }

    @Override
    protected void onStart() {
        // Registration repeats on every start because onStop clears it.
        super.onStart();
        registerActivity();
    }

    protected void onCreateDisableGarbevan(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both static settings are written on every onCreate before the controller check, so they
        // are set even when the controller already exists.
        InternalSettings.mUiResourceVersion = "7"; 
        InternalSettings.mFacebookAppID = "YOUR_FACEBOOK_APP_ID";
        // getInstance stays null until start runs, so controller start and login happen only on
        // the first onCreate; later activities reuse the running controller.
        if (GarbevanController.getInstance() == null) {
            GarbevanController.start(getApplicationContext(), getGarbevanStartParams(), this);
            onGarbevanStart();
            // The config picks the login mode: without IMEI login a user key must be found or
            // generated before login.
            if (GarbevanController.getInstance().getConfig().isIMEILoginDisabled()) {
                PNLog.i(LogFilter.ACTIVITY, "IMEI login is disabled.");
                loginWithoutIMEI();
            } else {
                PNLog.i(LogFilter.ACTIVITY, "IMEI login is enabled.");
            	loginWithIMEI();
            }
        }
    }

    private void loginWithIMEI() {
            // Login starts at once; the privacy policy also opens when the push agreement for the
            // current version isn't stored and the config allows showing it at launch.
            startToLogin();
            if (!Preferences.getPushStateOfAgreement(GarbevanController.getInstance().getAppContext(), InternalSettings.mAgreementVersion)){
            	if (GarbevanController.getInstance().getConfig().canDisplayPrivacyPolicyViewAtLaunch() == true) {
            		launchDashboardWithPrivacyPolicy(GarbevanController.getInstance().getAppContext());
            	}
            }
    }

    private void loginWithoutIMEI() {
        final GarbevanController pnController = GarbevanController.getInstance();
        // Keys are stored per user ID; when none is stored, the latest key found by UserKeyUtil is
        // saved under this user before login, and only if that search finds nothing is a key
        // generated through the session manager.
        String userkey = Preferences.getUserKey(this, pnController.getCurrentUser().getStringUserId());
        if (userkey == null) {
            PNLog.i(LogFilter.ACTIVITY, "There is no userkey.");
            UserKeyUtil.findLatestUserKey(this, new UserKeyUtil.FindLatestUserKeyListener() {
                @Override
                public void onComplete(String userKey) {
                    if (userKey == null) {
                        startToGenerateUserkey();
                    } else {
                        Preferences.saveUserKey(pnController.getAppContext(), userKey, pnController.getCurrentUser().getStringUserId());
                        startToLogin();
                    }
                }
            });
        } else {
            startToLogin();
        }
    }

    protected void onResumeDisableGarbevan() {
        super.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers only when another activity, or none, is the main activity; onStart has usually
        // registered already.
        if (GarbevanController.getMainActivity() != this) {
            registerActivity();
        }

        // The overlay is re-added and handed to the notification manager on each resume, and
        // onPause tears both down, so notifications appear only while this activity is in the
        // foreground.
        addNotificationBarView();
        if (GarbevanController.getInstance().getNotificationManager() != null) {
            GarbevanController.getInstance().getNotificationManager().setup(this, frameLayout);
        }
    }

    protected void onPauseDisableGarbevan() {
        super.onPause();
    }
    @Override
    protected void onPause() {
        super.onPause();

        // finish and removeAllViews undo the setup that onResume did.
        if (GarbevanController.getInstance().getNotificationManager() != null) {
            GarbevanController.getInstance().getNotificationManager().finish();
        }
        if (this.frameLayout != null) {
            this.frameLayout.removeAllViews();
        }

    }

    @Override
    protected void onDestroy() {
        // The agreement poll holds this activity, so it ends here.
        if (mHandler != null) {
            mHandler.removeCallbacks(waitToAgreeToPrivacyPolicyRunnable);
        }
        super.onDestroy();
    }

    protected void onStopDisableGarbevan() {
        super.onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters only while this activity is still the main one, so a newer activity that
        // registered in its own onStart stays registered.
        if (GarbevanController.getMainActivity() == this) {
            GarbevanController.setMainActivity(null);
            GarbevanController.getInstance().setGarbevanListener(null);
            // Network monitoring is paused 5000 ms later, on the thread running onStop. The pause
            // is skipped if an activity registered in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GarbevanController.getMainActivity() == null) {
                        GarbevanController.getInstance().pauseMonitoringNetwork();
                    }
                }
            }, 5000);
        }

    }

    /**
     * Listener callbacks with empty bodies are ignored; the others below forward to the protected
     * hooks.
     */
    @Deprecated
    @Override
    public void onUserUpdate() {}
    @Deprecated
    @Override
    public void onTwitterLinkChange() {}
    @Deprecated
    @Override
    public void onSessionLost() {
        onUserDidBecomeOffline();
    }
    @Deprecated
    @Override
    public void onDeviceStateChange(boolean connected) {}
    @Deprecated
    @Override
    public void onSessionCreated(User user) {
        // user.toString() runs before any check, so user must be non-null.
        PNLog.d(LogFilter.ACTIVITY, "Activity's onSessionCreated was called. " + user.toString());
        GarbevanController pnController = GarbevanController.getInstance();
        // A guest session opens the registration page with no pending URL when the config asks for
        // automatic registration.
        if (user.isGuest() && pnController.getConfig().shouldShowRegistrationAutomaticallly()) {
            launchDashboardWithStartUp(pnController.getAppContext(), null);
        }
        // onUserDidLogin and the version check run only when a notification manager exists, which
        // the version-up notification needs.
        if (pnController.getNotificationManager() != null) {
            onUserDidLogin(user);
            if (pnController.getConfig().shouldShowVersionUpNotification()) {
                if (isNewVersionAvailable()) {
                    showVersionUpNotification();
                }
            }
        }
    }
    private boolean isNewVersionAvailable() {
        // Compares the current game's version with the config's mGameVersion as integers; if
        // conversion gave 110 and 100, current > now and a notification is due. A null game
        // version means no update.
        boolean result = false;
        String version = GarbevanController.getInstance().getCurrentGame().getVersion();
        if (version != null) {
            int current = MiscUtil.convertStringVersionToInteger(version);
            int now = MiscUtil.convertStringVersionToInteger(GarbevanController.getInstance().getConfig().mGameVersion);
            if (current > now) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    private void showVersionUpNotification() {
        // Posted on the main looper after SHOW_VERSION_UP_NOTIFICATION_DELAY; clicking the
        // notification opens a market search for this app's package.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int iconId = R.drawable.pn_notification_garbevan_icon;
                // The title format string gets the new version inserted.
                String title = String.format(
                        getString(R.string.PN_UI_New_version_available),
                        GarbevanController.getInstance().getCurrentGame().getVersion());
                String message = getString(R.string.PN_UI_Click_here_to_get_new_version);
                GarbevanController.getInstance().getNotificationManager().show(getApplicationContext().getResources(), iconId, title, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MarketUtil.searchAndroidMarketForPackage(UnityGarbevanActivity.this.getApplicationContext(), UnityGarbevanActivity.this.getPackageName());
                    }
                }, new Object[] {});
            }
        }, SHOW_VERSION_UP_NOTIFICATION_DELAY);
    }

    @Deprecated
    @Override
    public void onSessionCreatedWithDataSynced() {
        onUserDidLoginWithDataSynced();
    }
    @Deprecated
    @Override
    public void onException(Exception exn) {}
    @Deprecated
    @Override
    public void onFailure(GarbevanError error) {
        // Only failures whose request path is exactly /api/session/create count as login failures;
        // failures with no URI and all other paths are ignored.
        if (error.uri != null) {
            if (error.uri.getPath().equals("/api/session/create")) {
                onUserDidFailToLogin(error);
            }
        }
    }
    @Deprecated
    @Override
    public void onSwitchUser(User user) {}
    @Deprecated
    @Override
    public void onLogOut() {
        onUserDidLogout();
    }
    @Deprecated
    @Override
    public void onLogIn() {}
    @Deprecated
    @Override
    public void onGameUpdateCatched(String marketURL) {}

    @Deprecated
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Deprecated
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 300 makes the nearby manager create a room; a dashboard return calls
        // onDashboardDisappeared. resultCode and data are not read.
        if( 300 == requestCode ) {
            GarbevanController garbevan = GarbevanController.getInstance();
            garbevan.getNearbyManager().createRoom();
        } else  if(requestCode == LAUNCHDASHBOARD_REQUEST_CODE) {
            onDashboardDisappeared();
        }
    }


    @Deprecated
    public HashMap<String, Object> getGarbevanStartParams() {
        // The config comes from the subclass and is changed in place before being sent to the
        // controller.
        Config config = getGameConfig();
        // -1 marks an unset UI resource, which is replaced by the raw resource
        // "pn_default_ui_theme_garbevan". getIdentifier gives 0 when that resource is absent.
        if (config.getCustomUIResourceID() == -1) {
            config.setCustomUIResourceID(getDefaultUIResourceID());
        }
        HashMap<String, Object> startParams = new HashMap<String, Object>();
        startParams.put("config", config);
        // The option entry comes from getOption, which returns null unless overridden.
        startParams.put("option", getOption());
        return startParams;
    }
    protected abstract Config getGameConfig();
    @Deprecated
    public HashMap<String, String> getOption() {
        return null;
    }
    @Deprecated
    public int getDefaultUIResourceID() {
        return getResources().getIdentifier("pn_default_ui_theme_garbevan", "raw", getPackageName());
    }
    @Deprecated
    public void setContext(Context context) {
        // Passes context to attachBaseContext, which sets the base context that this activity's
        // Context calls delegate to.
        this.attachBaseContext(context);
    }
}
