package jp.co.belvatia.mogumon2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.garbevan.InternalSettings;
import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.standin.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Base of the tests: a fresh SDK state, the stand-in server and a main looper to idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        List<JSONObject> achievements = new ArrayList<JSONObject>();
        for (int id = 1; id <= 3; id++) {
            achievements.add(new JSONObject().put("id", id).put("name", "Achievement " + id).put("value", id * 10));
        }
        server = new GameServer("mogumon2", "mogumon2-secret", "1.0.0", achievements);
        String url = server.start();
        InternalSettings.mServerURL = url;
        InternalSettings.mFacebookGraphURL = url + "/graph";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * Requests still queued are answered before the server stops: one left open would hold up
     * every later task.
     */
    @After
    public void stopServer() throws Exception {
        newProcess();
        FutureTask<Void> queued = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        server.stop();
    }

    /**
     * The SDK's state as in a new process; the app's storage stays. A data sync still waiting
     * would tell the next listener: it is stopped first.
     */
    protected static void newProcess() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DataSynchronizer.FeatureDataSynchronizationThread) {
                t.interrupt();
                t.join();
            }
        }
        reset("com.garbevan.GarbevanController", "mInstance", null);
        reset("com.garbevan.GarbevanController", "mMainActivity", null);
        reset("com.garbevan.api.db.LocalDB", "mInstance", null);
        reset("com.garbevan.GarbevanCore", "mInstance", construct("com.garbevan.GarbevanCore"));
        reset("com.garbevan.api.manager.MasterManager", "mInstance", construct("com.garbevan.api.manager.MasterManager"));
    }

    private static Object construct(String name) throws Exception {
        java.lang.reflect.Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void reset(String className, String field, Object value) throws Exception {
        java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
