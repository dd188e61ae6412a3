/*
 * Exercises the SDK's login, version notice, lifecycle and achievement paths through a game
 * activity. Play records each callback the SDK makes, and its static cfg hook edits the Config
 * before the SDK reads it; noConfig resets the hook so one test's settings don't leak into the
 * next. Rec records achievement results and failures. Tests move time forward with idle, which
 * advances the paused main looper's clock. They use post to reach the server directly when users
 * or keys must exist before the activity logs in.
 */
package jp.co.belvatia.mogumon2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.garbevan.*;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullAchievementManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.AchievementListener;
import com.garbevan.ui.DashboardActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class GameActivityTest extends SdkTest {

    public static class Play extends MainActivity {
        /**
         * Applied in getGameConfig to the config the superclass builds, so a test must set it
         * before building the activity.
         */
        static Consumer<Config> cfg;
        User user;
        GarbevanError error;
        boolean offline;
        /**
         * Counters let tests prove that each callback arrives exactly once.
         */
        int logins, synced;

        @Override
        protected Config getGameConfig() {
            Config c = super.getGameConfig();
            cfg.accept(c);
            return c;
        }

        @Override
        protected void onUserDidLogin(User u) { user = u; logins++; }

        @Override
        protected void onUserDidLoginWithDataSynced() { synced++; }

        @Override
        protected void onUserDidFailToLogin(GarbevanError e) { error = e; }

        @Override
        protected void onUserDidBecomeOffline() { offline = true; }
    }

    /**
     * Each of the three achievement calls reports through got, each by its own callback, while
     * onFailure keeps the error for the guest checks.
     */
    static class Rec extends NullAchievementManagerListener implements AchievementListener {
        List<Achievement> got;
        GarbevanError err;
        String game;
        int pos;

        @Override
        public void onAchievementUnlockSuccess(List<Achievement> l) { got = l; }

        @Override
        public void onAchievementUnlocksSuccess(List<Achievement> l) { got = l; }

        @Override
        public void onDidGetUnlockAchievements(String g, List<Achievement> l, int p) { game = g; got = l; pos = p; }

        @Override
        public void onFailure(GarbevanError e) { err = e; }

        /**
         * Joins ids in the order received, so achievements 1 and 2 give "12".
         */
        String ids() {
            StringBuilder s = new StringBuilder();
            for (Achievement a : got) s.append(a.getAchievementId());
            return s.toString();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noConfig() { Play.cfg = c -> {}; }

    static Play build() { return Robolectric.buildActivity(Play.class).create().start().resume().visible().get(); }

    Play login() throws Exception {
        Play g = build();
        // The log line marks the end of the data sync after login, so later assertions see synced
        // state.
        waitFor(() -> g.user != null && ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.contains("synchronization finished")));
        return g;
    }

    /**
     * kv holds alternating names and values and must have even length; ("udid", "device-1")
     * becomes one pair. The request goes through the SDK's own HTTPService.
     */
    JSONObject post(String path, String... kv) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return new HTTPService().post(path, p);
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due, which is how the
     * tests reach the SDK's timed work.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * True while a receiver for connectivity changes is registered with the application.
     */
    boolean watching() { return shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); }

    @Test
    public void deviceIdLogsInAsServersUser() throws Exception {
        User u = login().user;
        assertEquals(1, u.getUserId());
        assertEquals(server.getUser(1).getString("username"), u.getUsername());
        assertTrue(u.isGuest());
    }

    @Test
    public void loginCallbacksReachGameWhileDashboardShows() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Holds every AsyncTask, so login can't finish until the dashboard is up and the game is
        // stopped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Play> ac = Robolectric.buildActivity(Play.class).create().start().resume();
        Play g = ac.get();
        // Opens the dashboard from the intent the game launched for a result.
        Robolectric.buildActivity(DashboardActivity.class, shadowOf(g).getNextStartedActivityForResult().intent).setup();
        ac.pause().stop();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        // Releases the held tasks in their original order on the serial executor.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        waitFor(() -> g.synced > 0);
        // Extra time lets any repeated callback show up in the counts below.
        idle(3000);
        assertEquals(1, g.logins);
        assertEquals(1, g.synced);
        // The stopped game is still the SDK's listener here.
        assertSame(g, GarbevanController.getInstance().getGarbevanListener());
    }

    @Test
    public void refusedLoginReachesFailCallback() throws Exception {
        // A null device id makes session creation fail with missing_parameter.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Play g = build();
        waitFor(() -> g.error != null);
        assertEquals("/api/session/create", g.error.uri.getPath());
        assertEquals("missing_parameter", g.error.code);
        assertNull(g.user);
        // No session will come: the wait for the agreement ends with the not-signed-in message.
        g.launchDashboardDelegate("http://h/p");
        // Marks the current agreement version as accepted; the 2 s idle then lets the dashboard's
        // wait run out.
        Preferences.setStateOfAgreement(app, InternalSettings.mAgreementVersion);
        idle(2000);
        assertEquals(g.getString(R.string.PN_UI_SERVERERROR_not_signed_in_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewMessage)).getText().toString());

        // Second half: a fresh SDK state on a new device while the server is in maintenance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "new-device");
        server.setMaintenance(true);
        newProcess();
        Play m = build();
        waitFor(() -> m.error != null);
        assertEquals("/api/session/create", m.error.uri.getPath());
        assertEquals("maintenance", m.error.code);
        assertNull(m.user);
        assertFalse(GarbevanCore.getInstance().hasActiveSession());
    }

    @Test
    public void generatedKeyRetriedThenSavedAndUsed() throws Exception {
        // With device-id login off, the SDK must get a user key, and the bad game key makes the
        // first generate_user_key call fail.
        Play.cfg = c -> { c.mIsIMEILoginDisabled = true; c.mGameKey = "bad"; };
        Play g = build();
        waitFor(() -> ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.contains("generateUserKey is failed")));
        // Correcting the key in the live config lets the retry that comes during the 8 s idle
        // succeed.
        GarbevanController.getInstance().getConfig().mGameKey = "mogumon2";
        assertNull(g.user);
        idle(8000);
        waitFor(() -> g.user != null);
        // Two generate requests, the failure and the retry, but only one session create.
        assertEquals(2, server.getRequestCount("/api/session/generate_user_key"));
        assertEquals(1, server.getRequestCount("/api/session/create"));
        String key = Preferences.getUserKey(app, "1");
        assertNotNull(key);
        assertEquals(key, Preferences.getUserKey(app, "0"));
        assertEquals(1, g.user.getUserId());
    }

    @Test
    public void savedKeyLogsInAsItsUser() throws Exception {
        // Gets a user key the way the SDK does, decrypted with the secret the server was started
        // with in SdkTest.
        String key = Aes256.decryptString("mogumon2-secret", post("/api/session/generate_user_key", "game_key", "mogumon2", "time", "1").getString("user_key"));
        post("/api/session/create", "game_key", "mogumon2", "user_key", key);
        post("/api/session/create", "game_key", "mogumon2", "udid", "device-1");
        // Stored under "1", as the generated-key test shows the SDK does; the generate count
        // staying at the one request above proves login used it.
        Preferences.saveUserKey(app, key, "1");
        Play.cfg = c -> c.mIsIMEILoginDisabled = true;
        assertEquals(1, login().user.getUserId());
        assertEquals(1, server.getRequestCount("/api/session/generate_user_key"));
    }

    String title() {
        NotificationManager nm = GarbevanController.getInstance().getNotificationManager();
        return ((TextView) nm.mNotificationView.findViewById(R.id.TextViewTitle)).getText().toString();
    }

    @Test
    public void newerServerVersionShowsNoticeOpeningStore() throws Exception {
        // 1.10.0 must rank newer than 1.9.0, which a plain string comparison would not give.
        Play.cfg = c -> c.mGameVersion = "1.9.0";
        server.setGameVersion("1.10.0");
        login();
        // The notice is not up at 1.4 s but is by 1.7 s.
        idle(1400);
        assertEquals("", title());
        idle(300);
        assertTrue(title().contains("1.10.0"));
        shadowOf(app).clearNextStartedActivities();
        // Tapping the panel opens a store search for this package.
        GarbevanController.getInstance().getNotificationManager().mNotificationPanel.performClick();
        assertEquals("market://search?q=pname:jp.co.belvatia.mogumon2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameServerVersionShowsNoNotice() throws Exception {
        login();
        idle(3000);
        assertEquals("", title());
    }

    @Test
    public void lifecycleRegistersAndClears() throws Exception {
        ActivityController<Play> ac = Robolectric.buildActivity(Play.class).create().start();
        Play g = ac.get();
        // Create and start alone register the game as main activity and listener and start
        // watching connectivity.
        assertSame(g, GarbevanController.getMainActivity());
        assertSame(g, GarbevanController.getInstance().getGarbevanListener());
        assertTrue(watching());
        waitFor(() -> g.user != null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A broadcast with no active network reports the game offline.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> g.offline);
        NotificationManager nm = GarbevanController.getInstance().getNotificationManager();
        ac.resume();
        // The notification view exists only while the activity is resumed.
        assertNotNull(nm.mNotificationView);
        ac.pause().stop();
        assertNull(nm.mNotificationView);
        assertNull(GarbevanController.getMainActivity());
        assertNull(GarbevanController.getInstance().getGarbevanListener());
        // After a stop the connectivity receiver stays for 5 s: still there at 4.9 s, gone at 5 s.
        idle(4900);
        assertTrue(watching());
        idle(100);
        assertFalse(watching());
        // Back within 5 s: the pause due from the stop no longer runs.
        ac.restart();
        ac.stop();
        idle(1000);
        // Stopped again, then restarted after 1 s; 5 s after this restart the receiver must still
        // be registered.
        ac.restart();
        idle(5000);
        assertTrue(watching());
    }

    @Test
    public void registeredUserUnlocksInOneRequestAndReadsThemBack() throws Exception {
        // Creates device-1's server user before registering it, so login yields a registered user
        // 1.
        post("/api/session/create", "game_key", "mogumon2", "udid", "device-1");
        server.register(1);
        User u = login().user;
        GarbevanController gc = GarbevanController.getInstance();
        Rec r = new Rec();
        gc.getAchievementManager().unlock(u, gc.getHttpService(), Arrays.asList(1, 2), r);
        waitFor(() -> r.got != null);
        assertEquals("12", r.ids());
        assertEquals(1, server.getRequestCount("/api/achievement/unlock"));
        // 30 is the points of achievements 1 and 2 (10 and 20 in SdkTest's list), gained in a
        // single unlock request.
        assertEquals(30, server.getUser(1).getInt("achievement_point"));
        Rec s = new Rec();
        // unlocks reads the unlocked list back for game "1".
        gc.getAchievementManager().unlocks(u, gc.getHttpService(), "1", s);
        waitFor(() -> s.got != null);
        assertEquals("12", s.ids());
        Rec t = new Rec();
        // The game id and position 7 come back unchanged in onDidGetUnlockAchievements.
        gc.getUnlockedAchievements("1", t, 7);
        waitFor(() -> t.got != null);
        assertEquals("12", t.ids());
        assertEquals("1", t.game);
        assertEquals(7, t.pos);
    }

    @Test
    public void guestGetsNotLoggedInWithoutRequests() throws Exception {
        User u = login().user;
        GarbevanController gc = GarbevanController.getInstance();
        Rec r = new Rec(), s = new Rec(), t = new Rec();
        // A guest's unlock returns null, and all three calls fail with not_signed_in without any
        // request.
        assertNull(gc.getAchievementManager().unlock(u, gc.getHttpService(), Arrays.asList(1), r));
        gc.getAchievementManager().unlocks(u, gc.getHttpService(), null, s);
        gc.getUnlockedAchievements("1", t, 0);
        for (Rec x : Arrays.asList(r, s, t)) assertEquals("not_signed_in", x.err.code);
        assertEquals(0, server.getRequestCount("/api/achievement/unlock") + server.getRequestCount("/api/achievement/unlocks"));
    }
}
