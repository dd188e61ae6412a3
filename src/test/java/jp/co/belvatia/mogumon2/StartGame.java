package jp.co.belvatia.mogumon2;

import static org.robolectric.Shadows.shadowOf;

import com.garbevan.User;
import com.garbevan.ui.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): MainActivity created as Android would, with the dashboard it opens in front,
 * against the stand-in server, with the SDK's log and the game's callbacks on standard output
 * until login and data sync are done.
 */
public class StartGame extends SdkTest {

    private static boolean mSynced;

    public static class Game extends MainActivity {
        @Override
        protected void onUserDidLogin(User user) {
            System.out.println("Game: onUserDidLogin " + user);
        }

        @Override
        protected void onUserDidLoginWithDataSynced() {
            System.out.println("Game: onUserDidLoginWithDataSynced");
            mSynced = true;
        }

        @Override
        protected void onDashboardAppeared() {
            System.out.println("Game: onDashboardAppeared");
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).create().start().resume().visible();
        // As on a phone, the dashboard the game opened comes to the front and the game stops behind it.
        Robolectric.buildActivity(DashboardActivity.class, shadowOf(game.get()).getNextStartedActivityForResult().intent).setup();
        game.pause().stop();
        waitFor(() -> mSynced);
    }
}
