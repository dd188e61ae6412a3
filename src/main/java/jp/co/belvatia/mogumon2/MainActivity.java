package jp.co.belvatia.mogumon2;

import com.garbevan.Config;

/**
 * The game's activity: the SDK runs through UnityGarbevanActivity.
 */
public class MainActivity extends UnityGarbevanActivity {

    @Override
    protected Config getGameConfig() {
        return new Config(this, "mogumon2", "mogumon2-secret", "1.0.0");
    }
}
