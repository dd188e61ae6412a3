package jp.co.belvatia.mogumon2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garbevan.GarbevanController;
import com.garbevan.InternalSettings;
import com.garbevan.R;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.ui.UpdateDashboardActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebUiUpdateTest extends SdkTest {

    private static final String URI = "file:///ui/index.html", REG = "registration.html";
    private static final String[] FILES = {"index.html", REG, "privacy_policy.html"};
    private static final Path THEME = Paths.get("src/main/theme");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startSdk() {
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    private UpdateDashboardActivity open(boolean extractOnly) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UpdateDashboardActivity.class)
                .putExtra(UpdateDashboardActivity.INTENT_EXTRA_STACK_URI, URI)
                .putExtra(UpdateDashboardActivity.INTENT_EXTRA_EXTRACT_ONLY, extractOnly);
        return Robolectric.buildActivity(UpdateDashboardActivity.class, i).create().start().resume().get();
    }

    /**
     * Waits until the activity has called finish, then checks the result code. The stack URI must
     * come back in the result extra for success, failure and cancel alike; the failing and
     * cancelled cases here all expect code 2.
     */
    private void assertResult(UpdateDashboardActivity a, int code) throws Exception {
        waitFor(a::isFinishing);
        assertEquals(code, shadowOf(a).getResultCode());
        assertEquals(URI, shadowOf(a).getResultIntent().getStringExtra(UpdateDashboardActivity.RESULT_INTENT_EXTRA_STACK_URI));
    }

    private static byte[] local(Path dir, String f) throws Exception {
        // A null folder means the manager's root directory, where the activity unpacks and copies
        // files; any other folder is read as given.
        return Files.readAllBytes((dir == null ? WebUiResourceUpdateManager.getRootDirectory().toPath() : dir).resolve(f));
    }

    private Path serveWithChanged() throws Exception {
        Path dir = tmp.newFolder().toPath();
        for (String f : FILES) Files.copy(THEME.resolve(f), dir.resolve(f));
        // Written after the copy, so the manifest built next lists a new SHA-1 for this file while
        // the other two keep the theme's hashes.
        Files.writeString(dir.resolve(REG), "<p>new</p>");
        server.setWebUiFolder(dir.toFile());
        return dir;
    }

    @Test
    public void extractOnlyUnpacksTheThemeAndRecordsTheVersion() throws Exception {
        UpdateDashboardActivity a = open(true);
        assertResult(a, Activity.RESULT_OK);
        for (String f : FILES) assertArrayEquals(f, local(THEME, f), local(null, f));
        // The version file must hold InternalSettings.mUiResourceVersion as UTF-8 text, and
        // extract-only must never request the manifest.
        assertEquals(InternalSettings.mUiResourceVersion, new String(local(null, "version"), "UTF-8"));
        assertEquals(0, server.getRequestCount("/api/webui/manifest"));
    }

    @Test
    public void onlineDownloadsVerifiesAndCopiesOnlyTheChangedFile() throws Exception {
        serveWithChanged();
        UpdateDashboardActivity a = open(false);
        // The activity's own listener is read by reflection and wrapped in a proxy that forwards
        // every call to it, so the screen still updates while the test records phases.
        Field f = UpdateDashboardActivity.class.getDeclaredField("webUIResourceUpdateManagerListener");
        f.setAccessible(true);
        Object l = f.get(a);
        List<Object> phases = new ArrayList<>();
        GarbevanController.getInstance().getWebUiResourceUpdateManager().setUpdateResourceListener((WebUiResourceUpdateManagerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebUiResourceUpdateManagerListener.class}, (p, m, args) -> {
                    // A phase is kept only if it differs from the last one recorded, so repeated
                    // reports of one phase count once; an empty list compares against null.
                    if (m.getName().equals("onProgressChanged") && !args[0].equals(phases.isEmpty() ? null : phases.get(phases.size() - 1))) phases.add(args[0]);
                    return m.invoke(l, args);
                }));
        assertResult(a, Activity.RESULT_OK);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), phases);
        int[] labels = {R.id.TextViewExtract, R.id.TextViewWaiting, R.id.TextViewDownload, R.id.TextViewVerify, R.id.TextViewCopy};
        // The labels follow the phase order, so once the copy phase is reached only TextViewCopy
        // stays visible.
        for (int i = 0; i < 5; i++) assertEquals(i == 4 ? View.VISIBLE : View.INVISIBLE, a.findViewById(labels[i]).getVisibility());
        assertEquals("<p>new</p>", new String(local(null, REG), "UTF-8"));
        // One download of the changed file and none of the unchanged index.html show that only
        // files with differing hashes are fetched.
        assertEquals(1, server.getRequestCount("/webui/" + REG));
        assertEquals(0, server.getRequestCount("/webui/index.html"));
    }

    @Test
    public void aBadOrMissingDownloadFailsWithoutCopying() throws Exception {
        Path dir = serveWithChanged();
        // The file is overwritten after the manifest was built, so the served body no longer
        // matches its listed SHA-1. The update must fail and leave the theme's registration.html
        // in place.
        Files.writeString(dir.resolve(REG), "<p>tampered</p>");
        assertResult(open(false), 2);
        assertArrayEquals(local(THEME, REG), local(null, REG));
        // With the file gone, the server answers 404 for it, and the update must fail the same
        // way.
        Files.delete(dir.resolve(REG));
        assertResult(open(false), 2);
    }

    @Test
    public void finishingMidUpdateCancelsIt() throws Exception {
        UpdateDashboardActivity a = open(true);
        // Finishing right after the extract-only update starts must end it with code 2 rather than
        // success.
        a.finish();
        assertResult(a, 2);
    }
}
