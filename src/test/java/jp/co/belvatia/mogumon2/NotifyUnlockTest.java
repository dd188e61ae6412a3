/*
 * Checks the in-activity notification overlay and the local achievement store. login builds a
 * visible MainActivity and waits for the data sync; after that, text and icon read the overlay's
 * views straight from that activity. SdkTest gives the achievement master ids 1 to 3, worth 10, 20
 * and 30 points, so ids outside that range drop out wherever the master is consulted.
 */
package jp.co.belvatia.mogumon2;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullAchievementManagerListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class NotifyUnlockTest extends SdkTest {

    private ActivityController<MainActivity> ac;

    private GarbevanController login() throws Exception {
        ac = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        waitFor(() -> ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.contains("Data synchronization finished")));
        return GarbevanController.getInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) ac.get().findViewById(id)).getText().toString();
    }

    private Bitmap icon() {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) ac.get().findViewById(R.id.ImageViewGarbevanIcon)).getDrawable();
        // Null when the overlay has no icon, as for a notification shown without a drawable.
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void notificationsQueueAndShowOneAtATimeInTheOverlay() throws Exception {
        NotificationManager nm = login().getNotificationManager();
        Activity a = ac.get();
        // The trailing 5 fills the detail format, so "got %d%%" becomes "got 5%"; the second
        // notification waits in the queue.
        nm.show(new BitmapDrawable(a.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)), "First", "10", "got %d%%", null, 5);
        nm.show(null, "Second", "20", "done", null);
        idle(200);
        assertEquals("First", text(R.id.TextViewTitle));
        assertEquals("10", text(R.id.TextViewScore));
        assertEquals("got 5%", text(R.id.TextViewDetail));
        // The 100x50 bitmap is displayed at 43 by 43.
        assertEquals(43, icon().getWidth());
        assertEquals(43, icon().getHeight());
        // About 4 s later the first gives way to the second, which has no icon.
        idle(4000);
        assertEquals("Second", text(R.id.TextViewTitle));
        assertEquals("20", text(R.id.TextViewScore));
        assertNull(icon());
        idle(4000);
        ac.pause();
        // Shown while paused, it is displayed once the activity resumes.
        nm.show(null, "Third", null, "x", null);
        ac.resume();
        assertEquals("Third", text(R.id.TextViewTitle));
    }

    @Test
    public void localUnlockQueriesAndPoints() throws Exception {
        GarbevanController c = login();
        User user = c.getCurrentUser();
        int u = user.getUserId();
        LocalAchievementDB db = LocalAchievementDB.getInstance();
        assertThrows(IllegalArgumentException.class, () -> db.unlockAchievements(null, u));
        // 0 and -1 are ignored and the repeated 3 is kept once, so the store reads back sorted as
        // 1, 3, 9.
        db.unlockAchievements(asList(3, 0, -1, 3, 9, 1), u);
        assertEquals(asList(1, 3, 9), db.getUnlockedAchievements(u));
        assertTrue(db.isAchievementUnlocked(3, u));
        assertFalse(db.isAchievementUnlocked(2, u));
        // Unlocks are kept per user.
        assertFalse(db.isAchievementUnlocked(3, u + 1));
        AchievementManager am = c.getAchievementManager();
        assertTrue(am.isUnlockedAchievement(1));
        assertFalse(am.isUnlockedAchievement(0));
        // isUnlockedAchievement answers false for 0 but rejects negative ids.
        assertThrows(IllegalArgumentException.class, () -> am.isUnlockedAchievement(-1));
        assertEquals(asList(2, 4), am.getLockedIDs(asList(1, 2, 3, 4)));
        // Unlocked achievements follow master order, and 9 is not in the master, so the reversed
        // list gives 3, 1, whose points sum to 30 plus 10.
        Collections.reverse(MasterManager.getInstance().getAchievements());
        List<Integer> ids = AchievementManager.getUnlockedAchievements(user).stream().map(Achievement::getAchievementId).collect(Collectors.toList());
        assertEquals(asList(3, 1), ids);
        assertEquals(40, AchievementManager.calculateSumOfUnlockedAchievementPoints(user));
        // Moving unlocks to the same owner is rejected and changes nothing.
        assertThrows(IllegalArgumentException.class, () -> db.changeUnlockOwner(u, u));
        assertEquals(asList(1, 3, 9), db.getUnlockedAchievements(u));
        db.unlockAchievement(3, 77);
        // User 77 already had 3; after the move it holds the union 1, 3, 9, and the old owner has
        // none.
        db.changeUnlockOwner(u, 77);
        assertEquals(asList(1, 3, 9), db.getUnlockedAchievements(77));
        assertTrue(db.getUnlockedAchievements(u).isEmpty());
    }

    @Test
    public void guestUnlockStaysLocalAndFailsNotSignedIn() throws Exception {
        GarbevanController c = login();
        User user = c.getCurrentUser();
        assertTrue(user.isGuest());
        GarbevanError[] err = new GarbevanError[1];
        // The repeated 2 is stored once, and the guest still gets the local unlock and its 30
        // points, but the call fails with not_signed_in and returns null.
        assertNull(c.getAchievementManager().unlock(user, c.getHttpService(), asList(1, 2, 2), new NullAchievementManagerListener() {
            @Override
            public void onFailure(GarbevanError e) {
                err[0] = e;
            }
        }));
        assertEquals("not_signed_in", err[0].code);
        assertEquals(asList(1, 2), LocalAchievementDB.getInstance().getUnlockedAchievements(user.getUserId()));
        assertTrue(user.toString(), user.toString().contains("achievementPoint=30"));
        // Idling 1 s shows that no delayed request goes out.
        idle(1000);
        assertEquals(0, server.getRequestCount("/api/achievement/unlock"));
    }

    @Test
    public void unlockNotificationCountsOnlyNewMasterIds() throws Exception {
        GarbevanController c = login();
        LocalAchievementDB.getInstance().unlockAchievement(1, c.getCurrentUser().getUserId());
        // Achievement 1 was already unlocked and 9 is not in the master, so the notification is
        // for achievement 2 alone.
        assertEquals(40, AchievementManager.showUnlockNotification(c, asList(1, 2, 2, 9)));
        // Each poll advances the clock 100 ms until the overlay shows an icon.
        waitFor(() -> { idle(100); return icon() != null; });
        assertEquals("Achievement 2", text(R.id.TextViewTitle));
        assertEquals("20", text(R.id.TextViewScore));
        assertEquals(ac.get().getString(com.garbevan.R.string.pn_achievement_unlock), text(R.id.TextViewDetail));
        assertEquals(43, icon().getWidth());
    }
}
