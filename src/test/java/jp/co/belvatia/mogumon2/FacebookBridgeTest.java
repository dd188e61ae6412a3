package jp.co.belvatia.mogumon2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.ui.DashboardActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class FacebookBridgeTest extends SdkTest {

    /**
     * Static because the activity built in open is not kept; onSwitchUser stores the user here so
     * linkSwitchUnlink can check it.
     */
    static User switched;

    public static class Game extends MainActivity {
        @Override
        public void onSwitchUser(User user) {
            switched = user;
        }
    }

    WebView wv;

    static GarbevanController gc() {
        return GarbevanController.getInstance();
    }

    void device(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    void open(String udid) throws Exception {
        device(udid);
        Robolectric.buildActivity(Game.class).create().start().resume();
        // With no device id no session comes, so waiting for one would only time out, as
        // linkWithoutSession relies on.
        if (udid != null) waitFor(() -> GarbevanCore.getInstance().hasActiveSession());
        gc().getWebUiResourceUpdateManager().automaticUpdateWithManifestUrl(true);
        // The home screen URL below is read only after the update manager reports the web UI
        // resources up to date.
        waitFor(() -> gc().getWebUiResourceUpdateManager().isUpToDate());
        Intent i = new Intent().putExtra("com.garbevan.Garbevan.url", gc().getWebUiResourceUpdateManager().getHomeScreenUrl());
        wv = Robolectric.buildActivity(DashboardActivity.class, i).create().get().findViewById(R.id.WebView01);
    }

    /**
     * Restarts the login system under another device id and waits until the current user has the
     * expected server id; the dashboard WebView from open stays in use.
     */
    void loginAs(String udid, int id) throws Exception {
        device(udid);
        GarbevanCore.getInstance().startLoginSystem(Looper.getMainLooper());
        waitFor(() -> gc().getCurrentUser().getUserId() == id);
    }

    JSONObject call(String q) throws Exception {
        // Clears the last evaluated script, so the wait below sees only this call's reply and not
        // an earlier one.
        wv.evaluateJavascript("", null);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "garbevan://Facebook/" + q);
        waitFor(() -> !shadowOf(wv).getLastEvaluatedJavascript().isEmpty());
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("garbevanCallback("));
        // Strips the 17 characters of "garbevanCallback(" and the closing parenthesis, so
        // garbevanCallback({"status":"ok"}) yields {"status":"ok"}.
        return new JSONObject(js.substring(17, js.length() - 1));
    }

    void ok(JSONObject r) throws Exception {
        assertEquals(r.toString(), "ok", r.getString("status"));
    }

    void err(JSONObject r) throws Exception {
        assertEquals(r.toString(), "error", r.getString("status"));
    }

    @Test
    public void linkSwitchUnlink() throws Exception {
        server.signInFacebook("fb1", "Taro Yamada");
        open("device-1");
        ok(call("link"));
        assertFalse(gc().isGuest());
        assertFalse(server.getUser(1).getBoolean("guest"));
        // User 2 on a second device then switches to the Facebook-linked user 1 below.
        loginAs("device-2", 2);
        server.setMaintenance(true);
        assertEquals("Server maintenance.", call("switch_by_account").getString("message"));
        server.setMaintenance(false);
        ok(call("switch_by_account"));
        assertEquals(1, gc().getCurrentUser().getUserId());
        assertEquals(1, switched.getUserId());
        // With a stale key the Graph logout fails, yet unlink still clears the key and only logs
        // the failure.
        gc().getInternalSettings().setFacebookKeys("stale", null, null);
        ok(call("unlink"));
        assertNull(gc().getInternalSettings().getFacebookKey());
        waitFor(() -> ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.equals("Facebook logout failed. invalid token")));
        // Once unlinked, switching finds no account and leaves user 1 current.
        err(call("switch_by_account"));
        assertEquals(1, gc().getCurrentUser().getUserId());
    }

    @Test
    public void signupNamesFromProfileElsePlayerId() throws Exception {
        server.signInFacebook("fb1", "Hanako Sato");
        open("device-1");
        ok(call("signup_with_facebook"));
        waitFor(() -> "hanako.sato".equals(server.getUser(1).getString("username")));
        assertFalse(server.getUser(1).getBoolean("guest"));
        loginAs("device-2", 2);
        // The second account has the same profile name, so hanako.sato is taken and the username
        // falls back to Player plus the user id.
        server.signInFacebook("fb2", "Hanako Sato");
        ok(call("signup_with_facebook"));
        waitFor(() -> "Player2".equals(server.getUser(2).getString("username")));
        assertFalse(gc().isGuest());
        // Player3 taken as well: the fallback is tried once, and its failure answered.
        gc().getUserManager().update(List.of(new BasicNameValuePair("username", "Player3")), new NullUserManagerListener(null));
        waitFor(() -> "Player3".equals(server.getUser(2).getString("username")));
        loginAs("device-3", 3);
        server.signInFacebook("fb3", "Hanako Sato");
        ok(call("signup_with_facebook"));
        waitFor(() -> shadowOf(wv).getLastEvaluatedJavascript().contains("the username is taken"));
        // Six updates: one for user 1, two for user 2 (profile name, then Player2), the manual
        // rename, and two for user 3 (profile name, then Player3).
        assertEquals(6, server.getRequestCount("/api/user/update"));
    }

    @Test
    public void graphRequests() throws Exception {
        server.signInFacebook("fb2", "Jiro Suzuki");
        server.signInFacebook("fb1", "Taro Yamada");
        open("device-1");
        ok(call("link"));
        // The link has to survive a fresh SDK state, because the profile call after reopening
        // depends on it.
        newProcess();
        open("device-1");
        JSONObject r = call("profile");
        ok(r);
        assertEquals("Taro Yamada", r.getJSONObject("profile").getString("name"));
        // friend_profile needs a user_id that the Graph endpoint knows; post_to_wall needs a
        // message, and the failed post adds nothing to the wall.
        err(call("friend_profile"));
        err(call("friend_profile?user_id=nobody"));
        r = call("friend_profile?user_id=fb2");
        ok(r);
        assertEquals("Jiro Suzuki", r.getJSONObject("profile").getString("name"));
        ok(call("post_to_wall?message=Hello%20there"));
        err(call("post_to_wall"));
        assertEquals(List.of("Hello there"), server.getWallPosts("fb1"));
        ok(call("unlink"));
    }

    @Test
    public void closedSignInIsCanceled() throws Exception {
        open("device-1");
        // No sign-in was arranged on the server, so the Facebook login closes without an account.
        assertEquals("login has been canceled.", call("signup_with_facebook").getString("message"));
        shadowOf(wv).setCanGoBack(true);
        // For link and switch_by_account, a closed sign-in makes the WebView go back one page
        // instead of replying; back is read fresh each round.
        for (String q : List.of("link", "switch_by_account")) {
            int back = shadowOf(wv).getGoBackInvocations();
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "garbevan://Facebook/" + q);
            waitFor(() -> shadowOf(wv).getGoBackInvocations() == back + 1);
        }
    }

    @Test
    public void linkWithoutSession() throws Exception {
        server.signInFacebook("fb1", "Taro Yamada");
        open(null);
        JSONObject r = call("link");
        err(r);
        assertEquals("Garbevan doesn't have active session.", r.getString("message"));
        // The session check happens before any request reaches the server.
        assertEquals(0, server.getRequestCount("/api/facebook/link"));
    }
}
