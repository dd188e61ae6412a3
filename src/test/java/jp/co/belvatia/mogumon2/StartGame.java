package jp.co.belvatia.mogumon2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): MainActivity created as Android would, against the stand-in server, with
 * the SDK's log on standard output until login and data sync are done.
 */
public class StartGame extends SdkTest {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        waitFor(() -> ShadowLog.getLogsForTag("Garbevan").stream().anyMatch(l -> l.msg.contains("Data synchronization finished")));
    }
}
