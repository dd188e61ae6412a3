package jp.co.belvatia.mogumon2;

import com.garbevan.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): MainActivity created as Android would, against the stand-in server, with
 * the SDK's log and the game's callbacks on standard output until login and data sync are done.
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
        Robolectric.buildActivity(Game.class).create().start().resume().visible();
        waitFor(() -> mSynced);
    }
}
