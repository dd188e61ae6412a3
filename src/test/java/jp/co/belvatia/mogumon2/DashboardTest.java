package jp.co.belvatia.mogumon2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import com.garbevan.*;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.*;
import com.garbevan.ui.*;
import com.garbevan.ui.parts.GarbevanAlertDialog;
import java.net.URLEncoder;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class DashboardTest extends SdkTest {

    /**
     * Two parameters check encoding of the pended URL: URLEncoder turns it into
     * http%3A%2F%2Fh%2Fp%3Fa%3D1%26b%3D2.
     */
    static final String URL = "http://h/p?a=1&b=2";
    Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the full activity lifecycle, then the helper blocks until the core has an
     * active session.
     */
    MainActivity main() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> GarbevanCore.getInstance().hasActiveSession());
        return a;
    }

    /**
     * Registers user 1 on the server, restarts login on the main looper and waits until the
     * controller no longer sees a guest.
     */
    void register() throws Exception {
        server.register(1);
        GarbevanCore.getInstance().startLoginSystem(Looper.getMainLooper());
        waitFor(() -> !GarbevanController.getInstance().isGuest());
    }

    /**
     * Asserts that the next activity started for a result is a dashboard with code 444 and the
     * given URL, and returns its intent.
     */
    static Intent next(Activity a, String url) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(444, r.requestCode);
        assertEquals(DashboardActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(url, r.intent.getStringExtra("com.garbevan.Garbevan.url"));
        return r.intent;
    }

    @Test
    public void privacyFirstThenPollOpensHome() throws Exception {
        MainActivity a = main();
        String pp = ScreenURLs.getPrivacyPolicyScreenURL();
        // With no agreement saved, startup opens the privacy policy first.
        Intent i = next(a, pp);
        Activity d = Robolectric.buildActivity(DashboardActivity.class, i).setup().get();
        assertEquals(android.view.View.GONE, d.findViewById(R.id.Dashboard_LinearLayout02).getVisibility());
        // The policy page is a file: page that is not yet up to date, so the dashboard sends it to
        // the update screen as the stack URI.
        assertEquals(pp, shadowOf(d).getNextStartedActivityForResult().intent.getStringExtra(UpdateDashboardActivity.INTENT_EXTRA_STACK_URI));
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        // Returning OK from the dashboard sends Unity the close message.
        assertEquals("NativeMsgReceiver.ReceiveMessage(closeGarbevanDashboard)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        register();
        a.launchDashboardDelegate(URL);
        // Even after registering, a launch without the agreement reopens the privacy page with the
        // header hidden.
        assertTrue(next(a, pp).getBooleanExtra("com.garbevan.Dashboard.hideHeader", false));
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        l.idleFor(Duration.ofSeconds(5));
        // Five seconds of idling start nothing while the agreement is still missing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Preferences.setStateOfAgreement(app, InternalSettings.mAgreementVersion);
        l.idleFor(Duration.ofSeconds(2));
        // Once the agreement is saved, the next poll within two seconds opens the home screen.
        next(a, GarbevanController.getInstance().getWebUiResourceUpdateManager().getHomeScreenUrl());
    }

    @Test
    public void offlineDuringAgreementWaitClosesLoading() throws Exception {
        // Background tasks handed to this executor never run.
        ShadowPausedAsyncTask.overrideExecutor(r -> {});
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.launchDashboardDelegate(URL);
        Preferences.setStateOfAgreement(app, InternalSettings.mAgreementVersion);
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        l.idleFor(Duration.ofSeconds(2));
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // After the agreement is saved, the launch shows a loading dialog.
        assertTrue(loading.isShowing());
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        l.idleFor(Duration.ofSeconds(2));
        // Removing the active network closes the loading dialog.
        assertFalse(loading.isShowing());
    }

    @Test
    public void agreedGuestGetsRegistrationThenRegisteredGetsUrl() throws Exception {
        Preferences.setStateOfAgreement(app, InternalSettings.mAgreementVersion);
        MainActivity a = main();
        // With the agreement already saved, startup opens no dashboard.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        a.launchDashboardDelegate(URL);
        // A guest is sent to registration, with the requested URL as an encoded
        // dashboard_pended_url.
        next(a, ScreenURLs.getRegistrationScreenURL() + "?dashboard_pended_url=" + URLEncoder.encode(URL, "UTF-8"));
        register();
        a.launchDashboardDelegate(URL);
        // Once registered, the same launch opens the URL unchanged.
        next(a, URL);
    }

    @Test
    public void noControllerShowsNotSignedIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Field f = GarbevanController.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        // Clears the controller singleton by reflection so the launch finds no controller.
        f.set(null, null);
        a.launchDashboardDelegate(URL);
        GarbevanAlertDialog d = (GarbevanAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The alert shows the not-signed-in message.
        assertEquals(a.getString(R.string.PN_UI_SERVERERROR_not_signed_in_message), ((TextView) d.findViewById(R.id.TextViewMessage)).getText().toString());
    }

    /**
     * Opens a DashboardActivity directly with the URL extra and returns its web view.
     */
    WebView dash(String url) {
        Intent i = new Intent(app, DashboardActivity.class).putExtra("com.garbevan.Garbevan.url", url);
        return Robolectric.buildActivity(DashboardActivity.class, i).setup().get().findViewById(R.id.WebView01);
    }

    static Activity act(WebView w) {
        return (Activity) w.getContext();
    }

    static String call(WebView w, String req) {
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "garbevan://" + req));
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    static GarbevanAlertDialog dialog() {
        return (GarbevanAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bridge() throws Exception {
        main();
        GarbevanController c = GarbevanController.getInstance();
        WebUiResourceUpdateManager m = c.getWebUiResourceUpdateManager();
        String reg = ScreenURLs.getRegistrationScreenURL() + "?dashboard_pended_url=" + URLEncoder.encode(URL, "UTF-8");
        WebView w = dash(reg);
        // Before the manager is up to date, the registration page is not loaded but sent to the
        // update screen.
        assertNull(shadowOf(w).getLastLoadedUrl());
        ShadowActivity.IntentForResult r = shadowOf(act(w)).getNextStartedActivityForResult();
        assertEquals(UpdateDashboardActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(reg, r.intent.getStringExtra(UpdateDashboardActivity.INTENT_EXTRA_STACK_URI));
        // The extract-only flag is the opposite of the network state.
        assertEquals(!c.isConnectedToNetwork(), r.intent.getBooleanExtra(UpdateDashboardActivity.INTENT_EXTRA_EXTRACT_ONLY, true));
        shadowOf(act(w)).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(UpdateDashboardActivity.RESULT_INTENT_EXTRA_STACK_URI, URL));
        // RESULT_OK with a stack URI loads that URL.
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        assertFalse(act(w).isFinishing());
        shadowOf(act(w)).receiveResult(r.intent, 2, null);
        // Result code 2 finishes the dashboard.
        assertTrue(act(w).isFinishing());

        m.automaticUpdateWithManifestUrl(true);
        waitFor(m::isUpToDate);
        w = dash(reg);
        // After the manifest update the same page loads directly.
        assertEquals(reg, shadowOf(w).getLastLoadedUrl());
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, URL));
        String ok = "garbevanCallback({\"status\":\"ok\"})";
        assertEquals(ok, call(w, "Dashboard/go_to_pended_page"));
        // go_to_pended_page loads the URL taken from dashboard_pended_url.
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        assertEquals(ok, call(w, "Dashboard/show_home"));
        assertEquals(m.getHomeScreenUrl(), shadowOf(w).getLastLoadedUrl());
        assertTrue(call(w, "Dashboard/nope").contains("\"error\""));
        String err = call(w, "Nope/close");
        assertTrue(err.contains("\"error\""));
        // An alert waits for a tap, so no new script runs and the last one is still the error from
        // the unknown controller.
        assertEquals(err, call(w, "Dashboard/alert?title=T&message=M&buttons=Yes"));
        assertTrue(call(w, "Dashboard/alert?title=T").contains("NullPointerException"));
        // Without a message the action throws NullPointerException, which is answered as an error
        // and logged as failed.
        assertTrue(ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.startsWith("Dashboard/alert failed: java.lang.NullPointerException")));
        assertEquals("Yes", dialog().getOkButton().getText().toString());
        dialog().getOkButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping OK answers ok once the main looper has run.
        assertEquals(ok, shadowOf(w).getLastEvaluatedJavascript());
        call(w, "Dashboard/alert?title=T&message=M&buttons=Go,No");
        assertEquals("No", dialog().getCancelButton().getText().toString());
        dialog().getCancelButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With two buttons, Cancel answers an error with the message "tap cancel button.".
        assertEquals("garbevanCallback({\"status\":\"error\",\"message\":\"tap cancel button.\"})", shadowOf(w).getLastEvaluatedJavascript());

        Preferences.saveUserKey(app, "key-1", c.getCurrentUser().getStringUserId());
        call(w, "Dashboard/open_inquiry_about_garbevan");
        Intent mail = shadowOf(act(w)).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
        assertTrue(to, to.startsWith("support+") && to.endsWith("@mail.example"));
        // The 8 characters of "support+" are skipped, and the rest up to '@' decrypts with the
        // game secret to the saved key.
        assertEquals("key-1", Aes256.decryptString("mogumon2-secret", to.substring(8, to.indexOf('@'))));
        assertFalse(act(w).isFinishing());
        assertEquals(ok, call(w, "Dashboard/close"));
        // Sending mail leaves the dashboard open; close finishes it.
        assertTrue(act(w).isFinishing());

        w = dash(ScreenURLs.getPrivacyPolicyScreenURL());
        assertEquals(ok, call(w, "Dashboard/agree_privacy_policy"));
        assertTrue(Preferences.getStateOfAgreement(app, InternalSettings.mAgreementVersion));
        // agree_privacy_policy saves the agreement for the current version and closes.
        assertTrue(act(w).isFinishing());
        w = dash(m.getHomeScreenUrl());
        assertEquals(ok, call(w, "Dashboard/register_later"));
        assertTrue(c.isUnRegisterUser());
        // register_later marks the user as unregistered and closes.
        assertTrue(act(w).isFinishing());
    }
}
