/*
 * Robolectric tests of the data sync at login against the inherited server field. Achievements
 * unlocked locally before login and on the server are merged, and the server's items are stored in
 * the local item history. A Game subclass unlocks achievement 1 on start and counts synced logins
 * in a static counter that login() resets and waits on. The second test drops the server sessions
 * so the item sync fails, and checks that completion is still reported and the failure logged.
 */
package jp.co.belvatia.mogumon2;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.db.LocalDB;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class DataSyncTest extends SdkTest {

    /**
     * Static so the activity callback, run by Robolectric, updates a value the test can poll.
     */
    static int synced;

    public static class Game extends MainActivity {
        @Override
        protected void onGarbevanStart() {
            // Local unlock that the later assertions expect to be merged with the server's unlock.
            LocalAchievementDB.getInstance().unlockAchievement(1, 0);
        }

        @Override
        protected void onUserDidLoginWithDataSynced() {
            synced++;
        }
    }

    private void login() throws Exception {
        synced = 0;
        Robolectric.buildActivity(Game.class).create().start().resume();
        waitFor(() -> synced == 1);
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.contains(msg));
    }

    @Test
    public void loginMergesUnlocksAndStoresItems() throws Exception {
        HTTPService http = new HTTPService();
        // Opens a server session for the same device so achievement 2 can be unlocked on the
        // server directly.
        String s = http.post("/api/session/create", List.of(new BasicNameValuePair("game_key", "mogumon2"),
                new BasicNameValuePair("udid", "device-1"))).getString("session");
        server.register(1);
        http.post("/api/achievement/unlock", List.of(new BasicNameValuePair("session", s), new BasicNameValuePair("achievements", "2")));
        server.setItems(1, new JSONArray("[{\"id\":7,\"quantity\":3}]"));
        login();
        // Expects the server total of 30 points once both unlocks are counted.
        assertEquals(30, server.getUser(1).getInt("achievement_point"));
        LocalAchievementDB db = LocalAchievementDB.getInstance();
        assertEquals(List.of(1, 2), db.getUnlockedAchievements(1));
        // User 1 ends with both achievements in id order, and nothing is left under 0.
        assertEquals(List.of(), db.getUnlockedAchievements(0));
        StringBuilder rows = new StringBuilder();
        LocalDB.getInstance().post(d -> {
            Cursor c = d.query("item_histories", new String[] {"item_id", "quantity", "user_id"}, null, null, null, null, null);
            while (c.moveToNext()) rows.append(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + ";");
            c.close();
        });
        // Rows read as item_id,quantity,user_id: item 7 with quantity 3 for user 1 gives "7,3,1;".
        assertEquals("7,3,1;", rows.toString());
    }

    @Test
    public void itemFailureStillFinishes() throws Exception {
        login();
        // The first login syncs items without logging a failure.
        assertFalse(logged("Failed to synchronize Items."));
        server.dropSessions();
        new DataSynchronizer.FeatureDataSynchronizationThread().start();
        waitFor(() -> synced == 2);
        // With the sessions dropped, a new sync thread still reports completion and logs the item
        // failure.
        assertTrue(logged("Failed to synchronize Items."));
    }
}
